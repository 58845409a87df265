// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.algo;

/** An error of the data-set engine or of an expression; unchecked. */
public class AlgoException extends RuntimeException {

    public AlgoException(String message) {
        super(message);
    }
}
