// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.standin.DataSets;

/** Builds an in-memory data set row by row. */
public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public DataSetBuilder append(Object[] values) {
        rows.add(values.clone());
        return this;
    }

    public DataSet build() {
        return DataSets.of(meta, rows);
    }
}
