// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.standin;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.regex.Pattern;

/** The value rules shared by expressions, filters and data sets: comparison, equality, numbers. */
public final class Values {

    private Values() {
    }

    /** Orders two values: null first, numbers by value, dates by time, booleans, then strings. */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        BigDecimal da = tryDecimal(a);
        BigDecimal db = tryDecimal(b);
        if (da != null && db != null) {
            return da.compareTo(db);
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /** Value equality; null equals only null. */
    public static boolean eq(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.equals(b) || compare(a, b) == 0;
    }

    /** Null stays null; a number, numeric string or boolean becomes a BigDecimal. */
    public static BigDecimal toDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        BigDecimal d = tryDecimal(v);
        if (d == null) {
            throw new IllegalArgumentException("not a number: " + v);
        }
        return d;
    }

    /**
     * A filter condition. A null on either side fails every positive test (=, >, in, like ...) and so passes
     * its negation (!=, <>, not in, not like): the code filters "status != 'X'" over rows whose field may be empty.
     * Except that an empty value equals 0: an empty number or reference holds 0 in the host's tables.
     */
    public static boolean test(Object left, String cp, Object right) {
        String op = cp.trim().toLowerCase();
        if (op.indexOf(' ') > 0) {
            op = op.replaceAll("\\s+", " ");
        }
        switch (op) {
            case "is null":
                return left == null;
            case "is not null":
                return left != null;
            case "=":
            case "==":
                if (left == null && right instanceof Number && toDecimal(right).signum() == 0) {
                    return true;
                }
                return left != null && right != null && eq(left, right);
            case "!=":
            case "<>":
                return !test(left, "=", right);
            case ">":
                return left != null && right != null && compare(left, right) > 0;
            case "<":
                return left != null && right != null && compare(left, right) < 0;
            case ">=":
                return left != null && right != null && compare(left, right) >= 0;
            case "<=":
                return left != null && right != null && compare(left, right) <= 0;
            case "in":
                if (left == null) {
                    return false;
                }
                for (Object o : asCollection(right)) {
                    if (o != null && eq(left, o)) {
                        return true;
                    }
                }
                return false;
            case "not in":
                return !test(left, "in", right);
            case "like":
                return left != null && right != null && likePattern(String.valueOf(right)).matcher(String.valueOf(left)).matches();
            case "not like":
                return !test(left, "like", right);
            default:
                throw new IllegalArgumentException("unsupported compare operator: " + cp);
        }
    }

    /** A key for hashing join and group values: numbers equal by value, dates by time, others by equals(). */
    public static Object key(Object v) {
        if (v instanceof Number) {
            BigDecimal d = toDecimal(v);
            return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v;
    }

    static Collection<?> asCollection(Object v) {
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        if (v != null && v.getClass().isArray()) {
            Object[] a = new Object[java.lang.reflect.Array.getLength(v)];
            for (int i = 0; i < a.length; i++) {
                a[i] = java.lang.reflect.Array.get(v, i);
            }
            return Arrays.asList(a);
        }
        return Collections.singletonList(v);
    }

    static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return toDecimal(v).signum() != 0;
        }
        String s = String.valueOf(v).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    private static BigDecimal tryDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof BigInteger) {
            return new BigDecimal((BigInteger) v);
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static Pattern likePattern(String like) {
        StringBuilder re = new StringBuilder();
        StringBuilder lit = new StringBuilder();
        for (char c : like.toCharArray()) {
            if (c == '%' || c == '_') {
                re.append(Pattern.quote(lit.toString())).append(c == '%' ? ".*" : ".");
                lit.setLength(0);
            } else {
                lit.append(c);
            }
        }
        re.append(Pattern.quote(lit.toString()));
        return Pattern.compile(re.toString(), Pattern.DOTALL);
    }
}
