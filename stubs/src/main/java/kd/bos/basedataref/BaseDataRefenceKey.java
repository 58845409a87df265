// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.basedataref;

/** Where a reference stands: the referring entity and its field. */
public class BaseDataRefenceKey {
    private final String refEntityKey;
    private final String refPropKey;

    public BaseDataRefenceKey(String refEntityKey, String refPropKey) {
        this.refEntityKey = refEntityKey;
        this.refPropKey = refPropKey;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }

    public String getRefPropKey() {
        return refPropKey;
    }
}
