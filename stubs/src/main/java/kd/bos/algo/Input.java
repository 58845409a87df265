// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.algo;

/** A source of rows for Algo.createDataSet. */
public interface Input {

    /** Reads the rows (stand-in plumbing). */
    DataSet read();
}
