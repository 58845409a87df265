// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.entity.validate;

/** What the validators of one operation share: the results so far. */
public class ValidateContext {
    private final ValidateResultCollection results = new ValidateResultCollection();

    public ValidateResultCollection getValidateResults() {
        return results;
    }
}
