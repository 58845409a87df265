// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import kd.bos.standin.Expr;
import kd.bos.standin.Values;

/**
 * A filter condition (property, compare operator, value) with and/or nests, kept as a tree. The stand-in evaluates
 * it in Java over loaded data: a path that reaches several values (entry rows) matches when any value does.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final String expr;
    private final Object[] params;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, null, null);
    }

    private QFilter(String property, String cp, Object value, String expr, Object[] params) {
        this.property = property;
        this.cp = cp;
        this.value = value instanceof kd.bos.dataentity.entity.DynamicObject
                ? ((kd.bos.dataentity.entity.DynamicObject) value).getPkValue() : value;
        this.expr = expr;
        this.params = params;
    }

    /** A filter given as an expression, with ? bound to params in order. */
    public static QFilter of(String expr, Object... params) {
        return new QFilter(expr, "", null, expr, params == null ? new Object[0] : params);
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("and", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("or", filter));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** True for a filter given as an expression rather than property, operator and value. */
    public boolean isExpressValue() {
        return expr != null;
    }

    public List<QFilterNest> getNests(boolean recursive) {
        if (!recursive) {
            return Collections.unmodifiableList(nests);
        }
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest n : nests) {
            all.add(n);
            all.addAll(n.getFilter().getNests(true));
        }
        return all;
    }

    /** Evaluates the filter; paths resolves a property path to the values it reaches. */
    public boolean test(Function<String, List<Object>> paths) {
        boolean result;
        if (expr != null) {
            result = Boolean.TRUE.equals(Expr.eval(expr, name -> {
                List<Object> vs = paths.apply(name);
                return vs.isEmpty() ? null : vs.get(0);
            }, params));
        } else {
            result = false;
            List<Object> vs = paths.apply(property);
            for (Object v : vs.isEmpty() ? Collections.singletonList(null) : vs) {
                if (Values.test(v, cp, value)) {
                    result = true;
                    break;
                }
            }
        }
        for (QFilterNest n : nests) {
            result = "or".equals(n.op) ? result || n.filter.test(paths) : result && n.filter.test(paths);
        }
        return result;
    }

    /** Every property path this filter and its nests name (expressions left out). */
    public List<String> paths() {
        List<String> all = new ArrayList<>();
        if (expr == null) {
            all.add(property);
        }
        for (QFilterNest n : nests) {
            all.addAll(n.filter.paths());
        }
        return all;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(expr != null ? expr : property + " " + cp + " " + (value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value));
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.op).append(" (").append(n.filter).append(')');
        }
        return sb.toString();
    }

    public static class QFilterNest {
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
