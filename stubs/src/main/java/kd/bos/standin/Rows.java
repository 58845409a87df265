// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;

/** Flat query rows: column names and one value array a row. */
public class Rows {
    public final List<String> names;
    public final List<Object[]> rows = new ArrayList<>();

    public Rows(List<String> names) {
        this.names = names;
    }
}
