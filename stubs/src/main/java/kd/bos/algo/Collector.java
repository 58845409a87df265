// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.algo;

/** Receives the rows a reduce function emits. */
public interface Collector {

    void collect(Object[] values);
}
