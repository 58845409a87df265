// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.entity.formula;

import java.util.Collections;
import java.util.Set;

import kd.bos.standin.Expr;

/** A parsed formula: its text, the variables it reads, or the parse error. */
public class BOSExpression {
    private final String expr;
    private Set<String> vars = Collections.emptySet();
    private String errMessage;

    public BOSExpression(String expr) {
        this.expr = expr;
        try {
            vars = Expr.vars(expr == null ? "" : expr);
        } catch (RuntimeException e) {
            errMessage = e.getMessage();
        }
    }

    /** Null when the formula parsed. */
    public String getErrMessage() {
        return errMessage;
    }

    public Set<String> getVars() {
        return vars;
    }

    public String getExpr() {
        return expr;
    }
}
