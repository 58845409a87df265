// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataSets;
import kd.bos.standin.Rows;
import kd.bos.standin.Store;

/** Rows of an entity read through the ORM: the selected paths of the objects matching the filters. */
public class OrmInput implements Input {
    private final String entity;
    private final String selector;
    private final QFilter[] filters;

    public OrmInput(String algoKey, String entity, String selector, QFilter[] filters) {
        this.entity = entity;
        this.selector = selector;
        this.filters = filters;
    }

    @Override
    public DataSet read() {
        Rows rows = Store.get().query(entity, selector, filters, null);
        return DataSets.of(rows.names, rows.rows);
    }
}
