// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;

/**
 * The stand-in's DataSet: a list of rows. Operations are computed at once and never change the rows they read.
 * Once iterated (or closed) it cannot be read again: a second iteration or a later operation throws AlgoException
 * instead of re-yielding rows the host would not give twice.
 */
class MemDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;
    private boolean consumed;
    private boolean closed;

    MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    private List<Object[]> rows() {
        if (consumed) {
            throw new AlgoException(closed ? "DataSet is closed" : "DataSet already iterated; copy() it before reading it twice");
        }
        return rows;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        if (closed) {
            throw new AlgoException("DataSet is closed");
        }
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        consumed = true;
        return new Row(meta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        rows();
        consumed = true;
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return MemDataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return MemDataSet.this.next();
            }
        };
    }

    @Override
    public void close() {
        closed = true;
        consumed = true;
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(meta, rows());
    }

    @Override
    public DataSet select(String[] fields) {
        Projection p = new Projection(meta, fields);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows()) {
            Object[] values = new Object[p.size()];
            p.apply(r, values, 0);
            out.add(values);
        }
        return DataSets.of(p.names(), p.types(), out);
    }

    @Override
    public DataSet where(String expr) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows()) {
            if (Boolean.TRUE.equals(Expr.eval(expr, Projection.vars(meta, r)))) {
                out.add(r);
            }
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet filter(String expr) {
        return where(expr);
    }

    @Override
    public DataSet addField(String expr, String name) {
        return withColumn(meta.getFields().length, name, expr);
    }

    @Override
    public DataSet addNullField(String name) {
        return withColumn(meta.getFields().length, name, null);
    }

    @Override
    public DataSet updateField(String name, String expr) {
        int i = meta.getFieldIndex(name);
        if (i < 0) {
            throw new AlgoException("field not found: " + name);
        }
        return withColumn(i, name, expr);
    }

    /** Sets column i (appending when i is the column count) to expr, or to null when expr is null. */
    private DataSet withColumn(int i, String name, String expr) {
        Field[] fields = meta.getFields();
        List<String> names = new ArrayList<>(Arrays.asList(meta.getFieldNames()));
        List<DataType> types = new ArrayList<>();
        for (Field f : fields) {
            types.add(f.getDataType());
        }
        if (i == fields.length) {
            names.add(name);
            types.add(null);
        } else {
            types.set(i, null);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows()) {
            Object[] values = Arrays.copyOf(r, names.size());
            values[i] = expr == null ? null : Expr.eval(expr, Projection.vars(meta, r));
            out.add(values);
        }
        return DataSets.of(names, types, out);
    }

    /** Appends other's rows column by column by position. */
    @Override
    public DataSet union(DataSet other) {
        Field[] mine = meta.getFields();
        Field[] theirs = other.getRowMeta().getFields();
        if (mine.length != theirs.length) {
            throw new AlgoException("union of data sets with " + mine.length + " and " + theirs.length + " columns");
        }
        List<Object[]> out = new ArrayList<>(rows());
        try (DataSet copy = other.copy()) {
            for (Row row : copy) {
                out.add(RowUtil.toArray(row));
            }
        }
        List<String> names = new ArrayList<>();
        List<DataType> types = new ArrayList<>();
        for (int i = 0; i < mine.length; i++) {
            names.add(mine[i].getName());
            types.add(mine[i].getDataType() != null ? mine[i].getDataType() : theirs[i].getDataType());
        }
        return DataSets.of(names, types, out);
    }

    /** Sorts by "field" or "field desc"; nulls come first in ascending order. */
    @Override
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String item : fields) {
            String[] parts = item.trim().split("\\s+");
            int i = meta.getFieldIndex(parts[0]);
            if (i < 0) {
                throw new AlgoException("field not found: " + parts[0]);
            }
            Comparator<Object[]> c = (a, b) -> Values.compare(a[i], b[i]);
            order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? c.reversed() : c);
        }
        List<Object[]> out = new ArrayList<>(rows());
        out.sort(order);
        return new MemDataSet(meta, out);
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        rows();
        return new JoinDataSet(this, other, type);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        rows();
        return new GroupbyDataSet(this, fields);
    }
}
