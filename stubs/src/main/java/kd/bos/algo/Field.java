// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.algo;

import kd.bos.algo.datatype.StringType;

/** A column: its name and type (null when the stand-in could not tell it, e.g. a column of nulls only). */
public class Field {
    private final String name;
    private final DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType instanceof StringType ? DataType.StringType : dataType;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }
}
