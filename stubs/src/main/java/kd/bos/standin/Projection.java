// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;

/** A select list ("f", "f alias", "f as alias", "expr as alias", "null as f") compiled over one RowMeta. */
public final class Projection {
    private final RowMeta meta;
    private final List<String> names = new ArrayList<>();
    private final List<DataType> types = new ArrayList<>();
    private final String[] exprs;
    private final int[] direct;

    public Projection(RowMeta meta, String[] items) {
        this.meta = meta;
        exprs = new String[items.length];
        direct = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            String[] split = Expr.splitAlias(items[i]);
            exprs[i] = split[0];
            Set<String> vars = Expr.vars(split[0]);
            direct[i] = vars.size() == 1 && vars.contains(split[0]) ? meta.getFieldIndex(split[0]) : -1;
            names.add(split[1] != null ? split[1] : split[0]);
            // a plain column keeps its type; a computed one is inferred from its values
            types.add(direct[i] >= 0 ? meta.getFields()[direct[i]].getDataType() : null);
        }
    }

    public int size() {
        return exprs.length;
    }

    public List<String> names() {
        return names;
    }

    public List<DataType> types() {
        return types;
    }

    /** Writes the projected values of src (null: a missing row, all nulls) into out from offset. */
    public void apply(Object[] src, Object[] out, int offset) {
        for (int i = 0; i < exprs.length; i++) {
            out[offset + i] = src == null ? null : direct[i] >= 0 ? src[direct[i]] : Expr.eval(exprs[i], vars(meta, src));
        }
    }

    /** Column values of one row by name; an unknown name reads null. */
    static java.util.function.Function<String, Object> vars(RowMeta meta, Object[] row) {
        return name -> {
            int k = meta.getFieldIndex(name);
            return k < 0 ? null : row[k];
        };
    }
}
