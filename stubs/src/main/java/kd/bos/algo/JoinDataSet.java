// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.standin.DataSets;
import kd.bos.standin.Projection;
import kd.bos.standin.Values;

/** A join being built: on(...) keys, an optional hint and select(left, right), computed by finish(). */
public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<int[]> keys = new ArrayList<>();
    private boolean nullAsZero;
    private String[] leftFields;
    private String[] rightFields;

    public JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    /** Adds a key pair; throws AlgoException when a field is missing or the two types cannot be compared. */
    public JoinDataSet on(String leftField, String rightField) {
        int l = left.getRowMeta().indexOf(leftField);
        int r = right.getRowMeta().indexOf(rightField);
        DataType lt = left.getRowMeta().getFields()[l].getDataType();
        DataType rt = right.getRowMeta().getFields()[r].getDataType();
        if (lt != null && rt != null && kind(lt) != kind(rt)) {
            throw new AlgoException("join fields of different types: " + leftField + " (" + lt + "), " + rightField + " (" + rt + ")");
        }
        keys.add(new int[] {l, r});
        return this;
    }

    public JoinDataSet hint(JoinHint hint) {
        this.nullAsZero = hint.nullAsZero;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        Projection lp = new Projection(left.getRowMeta(), leftFields != null ? leftFields : left.getRowMeta().getFieldNames());
        Projection rp = new Projection(right.getRowMeta(), rightFields != null ? rightFields : right.getRowMeta().getFieldNames());
        Map<List<Object>, List<Object[]>> index = new HashMap<>();
        for (Object[] r : rows(right)) {
            List<Object> key = key(r, 1);
            if (key != null) {
                index.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : rows(left)) {
            List<Object> key = key(l, 0);
            List<Object[]> matches = key == null ? Collections.emptyList() : index.getOrDefault(key, Collections.emptyList());
            if (matches.isEmpty() && type == JoinType.LEFT) {
                matches = Collections.singletonList(null);
            }
            for (Object[] r : matches) {
                Object[] values = new Object[lp.size() + rp.size()];
                lp.apply(l, values, 0);
                rp.apply(r, values, lp.size());
                out.add(values);
            }
        }
        List<String> names = new ArrayList<>(lp.names());
        names.addAll(rp.names());
        List<DataType> types = new ArrayList<>(lp.types());
        types.addAll(rp.types());
        return DataSets.of(names, types, out);
    }

    private List<Object> key(Object[] row, int side) {
        List<Object> key = new ArrayList<>(keys.size());
        for (int[] k : keys) {
            Object v = row[k[side]];
            if (v == null) {
                if (!nullAsZero) {
                    return null;
                }
                v = 0L;
            }
            key.add(Values.key(v));
        }
        return key;
    }

    private static List<Object[]> rows(DataSet ds) {
        List<Object[]> rows = new ArrayList<>();
        try (DataSet copy = ds.copy()) {
            for (Row row : copy) {
                rows.add(RowUtil.toArray(row));
            }
        }
        return rows;
    }

    private static Object kind(DataType t) {
        if (t == DataType.BigDecimalType || t == DataType.LongType || t == DataType.IntegerType) {
            return DataType.BigDecimalType;
        }
        return t == DataType.TimestampType ? DataType.DateType : t;
    }
}
