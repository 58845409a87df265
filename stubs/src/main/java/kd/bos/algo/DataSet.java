// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.algo;

/**
 * Rows with a RowMeta. Single pass: the rows can be iterated once (iterator(), or hasNext()/next()); every other
 * operation returns a new data set and leaves this one readable, so scans that repeat go through copy().
 */
public interface DataSet extends Iterable<Row>, AutoCloseable {

    RowMeta getRowMeta();

    boolean hasNext();

    Row next();

    DataSet copy();

    DataSet select(String[] fields);

    DataSet where(String expr);

    DataSet filter(String expr);

    DataSet addField(String expr, String name);

    DataSet addNullField(String name);

    DataSet updateField(String name, String expr);

    DataSet union(DataSet other);

    DataSet orderBy(String[] fields);

    JoinDataSet join(DataSet other, JoinType type);

    GroupbyDataSet groupBy(String[] fields);

    @Override
    void close();
}
