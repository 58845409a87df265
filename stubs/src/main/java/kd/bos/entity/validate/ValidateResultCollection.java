// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
    private final List<ValidationErrorInfo> errors = new ArrayList<>();

    public List<ValidationErrorInfo> getValidateErrors() {
        return errors;
    }

    /** The number of messages at error level. */
    public int errorSize() {
        int n = 0;
        for (ValidationErrorInfo e : errors) {
            if (e.getLevel() != ErrorLevel.Warning) {
                n++;
            }
        }
        return n;
    }
}
