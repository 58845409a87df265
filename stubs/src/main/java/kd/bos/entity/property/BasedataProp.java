// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.entity.property;

/** A reference to a record of another entity; stored as that record's id. */
public class BasedataProp extends FieldProp {
    protected String baseEntityId;

    public BasedataProp() {
        propertyType = kd.bos.dataentity.entity.DynamicObject.class;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
