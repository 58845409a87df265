// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Map;

/** The columns of a data set; names are looked up case-insensitively. */
public class RowMeta {
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = fields.length - 1; i >= 0; i--) {
            index.put(fields[i].getName().toLowerCase(), i);
        }
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public Field getField(String name) {
        return fields[indexOf(name)];
    }

    /** The column's position, or -1. */
    public int getFieldIndex(String name) {
        Integer i = name == null ? null : index.get(name.toLowerCase());
        return i == null ? -1 : i;
    }

    int indexOf(String name) {
        int i = getFieldIndex(name);
        if (i < 0) {
            throw new AlgoException("field not found: " + name);
        }
        return i;
    }
}
