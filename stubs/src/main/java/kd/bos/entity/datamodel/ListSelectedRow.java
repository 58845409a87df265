// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.entity.datamodel;

/** A row selected in a list: its primary key and number. */
public class ListSelectedRow {
    private final Object primaryKeyValue;
    private final String number;

    public ListSelectedRow(Object primaryKeyValue, String number) {
        this.primaryKeyValue = primaryKeyValue;
        this.number = number;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public String toString() {
        return String.valueOf(number != null ? number : primaryKeyValue);
    }
}
