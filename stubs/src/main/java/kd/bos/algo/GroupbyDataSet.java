// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.standin.DataSets;
import kd.bos.standin.Values;

/** A data set grouped by key fields; groups keep the order of their first row. */
public class GroupbyDataSet {
    private final DataSet source;
    private final String[] fields;

    public GroupbyDataSet(DataSet source, String[] fields) {
        this.source = source;
        this.fields = fields;
    }

    public DataSet reduceGroup(ReduceGroupFunctionWithCollector function) {
        int[] idx = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            idx[i] = source.getRowMeta().indexOf(fields[i]);
        }
        Map<List<Object>, List<Row>> groups = new LinkedHashMap<>();
        try (DataSet rows = source.copy()) {
            for (Row row : rows) {
                List<Object> key = new ArrayList<>(idx.length);
                for (int i : idx) {
                    key.add(Values.key(row.get(i)));
                }
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Row> group : groups.values()) {
            function.reduce(group.iterator(), values -> out.add(values.clone()));
        }
        return DataSets.of(function.getResultRowMeta(), out);
    }
}
