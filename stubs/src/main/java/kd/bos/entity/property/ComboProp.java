// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.entity.property;

public class ComboProp extends TextProp {
    /** The value a new data entity starts with, from the metadata's "default". */
    private String defaultValue;

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public Object getDefaultValue() {
        return defaultValue != null ? defaultValue : super.getDefaultValue();
    }
}
