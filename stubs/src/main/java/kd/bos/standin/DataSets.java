// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.standin;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

/** Makes in-memory data sets. */
public final class DataSets {

    private DataSets() {
    }

    public static DataSet of(RowMeta meta, List<Object[]> rows) {
        return new MemDataSet(meta, new ArrayList<>(rows));
    }

    /** Column types are inferred from the values. */
    public static DataSet of(List<String> names, List<Object[]> rows) {
        return of(names, Collections.nCopies(names.size(), null), rows);
    }

    /**
     * A null type is inferred from the column's first non-null value; a column of nulls only keeps a null type,
     * which joins with any type (an empty query result must not look like a type mismatch).
     */
    public static DataSet of(List<String> names, List<DataType> types, List<Object[]> rows) {
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            DataType type = types.get(i);
            for (int r = 0; type == null && r < rows.size(); r++) {
                type = typeOf(rows.get(r)[i]);
            }
            fields[i] = new Field(names.get(i), type);
        }
        return of(new RowMeta(fields), rows);
    }

    static DataType typeOf(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Long || v instanceof BigInteger) {
            return DataType.LongType;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return DataType.IntegerType;
        }
        if (v instanceof BigDecimal || v instanceof Number) {
            return DataType.BigDecimalType;
        }
        if (v instanceof Boolean) {
            return DataType.BooleanType;
        }
        if (v instanceof Timestamp) {
            return DataType.TimestampType;
        }
        return v instanceof Date ? DataType.DateType : DataType.StringType;
    }
}
