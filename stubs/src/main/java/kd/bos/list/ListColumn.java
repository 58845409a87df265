// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.list;

/** A column of a list, by field key (a path such as material.number). */
public class ListColumn implements IListColumn {
    private final String listFieldKey;

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public String toString() {
        return listFieldKey;
    }
}
