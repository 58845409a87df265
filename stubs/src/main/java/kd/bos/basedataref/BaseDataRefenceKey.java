// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.basedataref;

/** Where a reference stands: the referring entity. */
public class BaseDataRefenceKey {
    private final String refEntityKey;

    public BaseDataRefenceKey(String refEntityKey) {
        this.refEntityKey = refEntityKey;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }
}
