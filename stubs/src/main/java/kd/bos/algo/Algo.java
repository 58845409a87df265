// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.algo;

import java.util.Collections;

import kd.bos.standin.DataSets;

public class Algo {

    public static Algo create(String algoKey) {
        return new Algo();
    }

    /** The rows of all inputs, unioned by position. */
    public DataSet createDataSet(Input[] inputs) {
        DataSet result = null;
        for (Input input : inputs) {
            DataSet ds = input.read();
            result = result == null ? ds : result.union(ds);
        }
        return result != null ? result : DataSets.of(new RowMeta(new Field[0]), Collections.emptyList());
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new DataSetBuilder(meta);
    }
}
