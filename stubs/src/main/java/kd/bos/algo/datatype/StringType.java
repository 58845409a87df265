// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

/** The string type; a Field built with any instance of it carries DataType.StringType. */
public class StringType extends DataType {

    public StringType() {
        super("String");
    }
}
