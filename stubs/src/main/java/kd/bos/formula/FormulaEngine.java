// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.formula;

import java.util.Map;

import kd.bos.standin.Expr;

public class FormulaEngine {

    /** Evaluates a formula over named values (a missing name reads null). */
    public static Object execExcelFormula(String expr, Map<String, Object> vars) {
        return Expr.eval(expr, vars::get);
    }
}
