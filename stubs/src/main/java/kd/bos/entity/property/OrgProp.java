// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
    private final String orgFunc = "01";

    public String getOrgFunc() {
        return orgFunc;
    }
}
