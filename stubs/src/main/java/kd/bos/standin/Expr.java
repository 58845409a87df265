// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.standin;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.algo.AlgoException;

/**
 * The one SQL-like expression evaluator of the stand-in: data-set select/where/addField/updateField expressions,
 * QFilter.of and price formulas. Parsed expressions are cached by their text.
 */
public final class Expr {

    private interface Node {
        Object eval(Function<String, Object> vars, Object[] params);
    }

    private static final class Parsed {
        Node node;
        final Set<String> vars = new LinkedHashSet<>();
        int params;
    }

    private static final Map<String, Parsed> CACHE = new ConcurrentHashMap<>();

    private Expr() {
    }

    /** Evaluates expr; vars gives a name's value (null when unknown), params bind the ? placeholders in order. */
    public static Object eval(String expr, Function<String, Object> vars, Object... params) {
        return parse(expr).node.eval(vars, params == null ? new Object[0] : params);
    }

    /** The variable names expr reads, in order of appearance; throws AlgoException on a syntax error. */
    public static Set<String> vars(String expr) {
        return Collections.unmodifiableSet(parse(expr).vars);
    }

    /** Splits a select item "expr", "expr as alias" or "expr alias" into {expr, alias or null}. */
    public static String[] splitAlias(String item) {
        Parser p = new Parser(item);
        p.parseExpr();
        if (p.peekWord("as")) {
            p.next();
        }
        if (p.tok.type == T.EOF) {
            return new String[] {item.trim(), null};
        }
        int at = p.tok.pos;
        String alias = p.expect(T.ID).text;
        p.expect(T.EOF);
        return new String[] {item.substring(0, at).trim().replaceAll("(?i)\\s+as$", ""), alias};
    }

    private static Parsed parse(String expr) {
        Parsed parsed = CACHE.get(expr);
        if (parsed == null) {
            Parser p = new Parser(expr);
            parsed = p.result;
            parsed.node = p.parseExpr();
            p.expect(T.EOF);
            CACHE.put(expr, parsed);
        }
        return parsed;
    }

    // ---- tokens

    private enum T { NUM, STR, ID, OP, PARAM, EOF }

    private static final class Tok {
        final T type;
        final String text;
        final int pos;

        Tok(T type, String text, int pos) {
            this.type = type;
            this.text = text;
            this.pos = pos;
        }
    }

    private static final class Parser {
        final String src;
        final List<Tok> toks = new ArrayList<>();
        final Parsed result = new Parsed();
        int i;
        Tok tok;

        Parser(String src) {
            this.src = src;
            lex();
            tok = toks.get(0);
        }

        AlgoException error(String msg) {
            return new AlgoException("syntax error in expression \"" + src + "\" at " + (tok.pos + 1) + ": " + msg);
        }

        void lex() {
            int n = src.length();
            int p = 0;
            while (p < n) {
                char c = src.charAt(p);
                if (Character.isWhitespace(c)) {
                    p++;
                } else if (Character.isDigit(c) || (c == '.' && p + 1 < n && Character.isDigit(src.charAt(p + 1)))) {
                    int s = p;
                    while (p < n && (Character.isDigit(src.charAt(p)) || src.charAt(p) == '.')) {
                        p++;
                    }
                    toks.add(new Tok(T.NUM, src.substring(s, p), s));
                } else if (Character.isLetter(c) || c == '_' || c == '$') {
                    int s = p;
                    while (p < n && (Character.isLetterOrDigit(src.charAt(p)) || "_.$".indexOf(src.charAt(p)) >= 0)) {
                        p++;
                    }
                    toks.add(new Tok(T.ID, src.substring(s, p), s));
                } else if (c == '\'' || c == '"') {
                    int s = p++;
                    StringBuilder sb = new StringBuilder();
                    while (true) {
                        if (p >= n) {
                            tok = new Tok(T.EOF, "", s);
                            throw error("unterminated string");
                        }
                        char d = src.charAt(p++);
                        if (d == c) {
                            if (p < n && src.charAt(p) == c) {
                                sb.append(c);
                                p++;
                            } else {
                                break;
                            }
                        } else {
                            sb.append(d);
                        }
                    }
                    toks.add(new Tok(T.STR, sb.toString(), s));
                } else if (c == '?') {
                    toks.add(new Tok(T.PARAM, "?", p++));
                } else {
                    String two = p + 1 < n ? src.substring(p, p + 2) : "";
                    if (two.equals("==") || two.equals("!=") || two.equals("<>") || two.equals(">=") || two.equals("<=")) {
                        toks.add(new Tok(T.OP, two, p));
                        p += 2;
                    } else if ("+-*/%()=<>,".indexOf(c) >= 0) {
                        toks.add(new Tok(T.OP, String.valueOf(c), p++));
                    } else {
                        tok = new Tok(T.EOF, "", p);
                        throw error("unexpected character '" + c + "'");
                    }
                }
            }
            toks.add(new Tok(T.EOF, "", n));
        }

        Tok next() {
            Tok t = tok;
            tok = toks.get(Math.min(++i, toks.size() - 1));
            return t;
        }

        boolean peekWord(String w) {
            return tok.type == T.ID && tok.text.equalsIgnoreCase(w);
        }

        boolean peekWordAt(int ahead, String w) {
            Tok t = toks.get(Math.min(i + ahead, toks.size() - 1));
            return t.type == T.ID && t.text.equalsIgnoreCase(w);
        }

        boolean peekOp(String op) {
            return tok.type == T.OP && tok.text.equals(op);
        }

        boolean acceptWord(String w) {
            if (peekWord(w)) {
                next();
                return true;
            }
            return false;
        }

        boolean acceptOp(String op) {
            if (peekOp(op)) {
                next();
                return true;
            }
            return false;
        }

        Tok expect(T type) {
            if (tok.type != type) {
                throw error(type == T.EOF ? "unexpected '" + tok.text + "'" : "expected " + type + " but found '" + tok.text + "'");
            }
            return next();
        }

        void expectOp(String op) {
            if (!acceptOp(op)) {
                throw error("expected '" + op + "' but found '" + tok.text + "'");
            }
        }

        void expectWord(String w) {
            if (!acceptWord(w)) {
                throw error("expected " + w + " but found '" + tok.text + "'");
            }
        }

        Node parseExpr() {
            Node l = parseAnd();
            while (acceptWord("or")) {
                Node a = l;
                Node b = parseAnd();
                l = (v, p) -> truthy(a.eval(v, p)) || truthy(b.eval(v, p));
            }
            return l;
        }

        Node parseAnd() {
            Node l = parseNot();
            while (acceptWord("and")) {
                Node a = l;
                Node b = parseNot();
                l = (v, p) -> truthy(a.eval(v, p)) && truthy(b.eval(v, p));
            }
            return l;
        }

        Node parseNot() {
            if (peekWord("not") && !peekWordAt(1, "in") && !peekWordAt(1, "like")) {
                next();
                Node a = parseNot();
                return (v, p) -> !truthy(a.eval(v, p));
            }
            return parseCompare();
        }

        Node parseCompare() {
            Node l = parseAdd();
            if (tok.type == T.OP && ("=".equals(tok.text) || "==".equals(tok.text) || "!=".equals(tok.text) || "<>".equals(tok.text)
                    || "<".equals(tok.text) || ">".equals(tok.text) || "<=".equals(tok.text) || ">=".equals(tok.text))) {
                String op = next().text;
                Node r = parseAdd();
                return (v, p) -> Values.test(l.eval(v, p), op, r.eval(v, p));
            }
            if (acceptWord("is")) {
                boolean not = acceptWord("not");
                expectWord("null");
                return (v, p) -> (l.eval(v, p) == null) != not;
            }
            boolean not = false;
            if (peekWord("not") && (peekWordAt(1, "in") || peekWordAt(1, "like"))) {
                next();
                not = true;
            }
            String neg = not ? "not " : "";
            if (acceptWord("in")) {
                List<Node> items = new ArrayList<>();
                if (acceptOp("(")) {
                    do {
                        items.add(parseExpr());
                    } while (acceptOp(","));
                    expectOp(")");
                } else {
                    items.add(parsePrimary());
                }
                return (v, p) -> {
                    List<Object> vals = new ArrayList<>();
                    for (Node n : items) {
                        vals.addAll(Values.asCollection(n.eval(v, p)));
                    }
                    return Values.test(l.eval(v, p), neg + "in", vals);
                };
            }
            if (acceptWord("like")) {
                Node r = parseAdd();
                return (v, p) -> Values.test(l.eval(v, p), neg + "like", r.eval(v, p));
            }
            if (not) {
                throw error("expected in or like");
            }
            return l;
        }

        Node parseAdd() {
            Node l = parseMul();
            while (peekOp("+") || peekOp("-")) {
                String op = next().text;
                Node a = l;
                Node b = parseMul();
                l = (v, p) -> arith(op, a.eval(v, p), b.eval(v, p));
            }
            return l;
        }

        Node parseMul() {
            Node l = parseUnary();
            while (peekOp("*") || peekOp("/") || peekOp("%")) {
                String op = next().text;
                Node a = l;
                Node b = parseUnary();
                l = (v, p) -> arith(op, a.eval(v, p), b.eval(v, p));
            }
            return l;
        }

        Node parseUnary() {
            if (acceptOp("-")) {
                Node a = parseUnary();
                return (v, p) -> arith("-", 0L, a.eval(v, p));
            }
            if (acceptOp("+")) {
                return parseUnary();
            }
            return parsePrimary();
        }

        Node parsePrimary() {
            Tok t = tok;
            switch (t.type) {
                case NUM: {
                    next();
                    Object num;
                    try {
                        num = t.text.contains(".") ? new BigDecimal(t.text) : parseInteger(t.text);
                    } catch (NumberFormatException e) {
                        throw error("bad number " + t.text);
                    }
                    return (v, p) -> num;
                }
                case STR:
                    next();
                    return (v, p) -> t.text;
                case PARAM: {
                    next();
                    int idx = result.params++;
                    return (v, p) -> {
                        if (idx >= p.length) {
                            throw new AlgoException("no value for parameter " + (idx + 1) + " of \"" + src + "\"");
                        }
                        return p[idx];
                    };
                }
                case OP:
                    if (acceptOp("(")) {
                        Node e = parseExpr();
                        expectOp(")");
                        return e;
                    }
                    throw error("unexpected '" + t.text + "'");
                case ID:
                    break;
                default:
                    throw error("unexpected end");
            }
            String word = t.text.toLowerCase();
            next();
            if (peekOp("(")) {
                return "cast".equals(word) ? parseCast() : parseCall(word, t.text);
            }
            switch (word) {
                case "null":
                    return (v, p) -> null;
                case "true":
                    return (v, p) -> Boolean.TRUE;
                case "false":
                    return (v, p) -> Boolean.FALSE;
                case "case":
                    return parseCase();
                default:
                    if (KEYWORDS.contains(word)) {
                        throw error("unexpected " + t.text);
                    }
                    result.vars.add(t.text);
                    return (v, p) -> v.apply(t.text);
            }
        }

        Node parseCase() {
            Node subject = peekWord("when") ? null : parseExpr();
            List<Node[]> whens = new ArrayList<>();
            while (acceptWord("when")) {
                Node c = parseExpr();
                expectWord("then");
                whens.add(new Node[] {c, parseExpr()});
            }
            if (whens.isEmpty()) {
                throw error("case without when");
            }
            Node other = acceptWord("else") ? parseExpr() : (v, p) -> null;
            expectWord("end");
            return (v, p) -> {
                Object s = subject == null ? null : subject.eval(v, p);
                for (Node[] w : whens) {
                    Object c = w[0].eval(v, p);
                    if (subject == null ? truthy(c) : Values.test(s, "=", c)) {
                        return w[1].eval(v, p);
                    }
                }
                return other.eval(v, p);
            };
        }

        Node parseCast() {
            expectOp("(");
            Node a = parseExpr();
            expectWord("as");
            String type = expect(T.ID).text.toLowerCase();
            if (acceptOp("(")) {
                while (!acceptOp(")")) {
                    next();
                    if (tok.type == T.EOF) {
                        throw error("expected ')'");
                    }
                }
            }
            expectOp(")");
            if (!CAST_TYPES.contains(type)) {
                throw error("unknown type " + type);
            }
            return (v, p) -> cast(a.eval(v, p), type);
        }

        Node parseCall(String name, String shown) {
            expectOp("(");
            List<Node> args = new ArrayList<>();
            if (!acceptOp(")")) {
                do {
                    args.add(parseExpr());
                } while (acceptOp(","));
                expectOp(")");
            }
            int n = args.size();
            switch (name) {
                case "if":
                    arity(shown, n == 3);
                    return (v, p) -> truthy(args.get(0).eval(v, p)) ? args.get(1).eval(v, p) : args.get(2).eval(v, p);
                case "round":
                case "roundup":
                case "rounddown": {
                    arity(shown, n == 1 || n == 2);
                    RoundingMode mode = "round".equals(name) ? RoundingMode.HALF_UP : "roundup".equals(name) ? RoundingMode.UP : RoundingMode.DOWN;
                    return (v, p) -> {
                        BigDecimal x = Values.toDecimal(args.get(0).eval(v, p));
                        Object digits = n == 2 ? args.get(1).eval(v, p) : 0L;
                        return x == null || digits == null ? null : x.setScale(Values.toDecimal(digits).intValue(), mode);
                    };
                }
                case "abs":
                    arity(shown, n == 1);
                    return (v, p) -> {
                        Object x = args.get(0).eval(v, p);
                        return x == null ? null : Values.compare(x, 0L) < 0 ? arith("-", 0L, x) : x;
                    };
                case "max":
                case "min": {
                    arity(shown, n >= 1);
                    int sign = "max".equals(name) ? 1 : -1;
                    return (v, p) -> {
                        Object best = null;
                        for (Node a : args) {
                            Object x = a.eval(v, p);
                            if (x != null && (best == null || sign * Values.compare(x, best) > 0)) {
                                best = x;
                            }
                        }
                        return best;
                    };
                }
                default:
                    throw error("unknown function " + shown);
            }
        }

        void arity(String name, boolean ok) {
            if (!ok) {
                throw error("wrong number of arguments for " + name);
            }
        }
    }

    private static final Set<String> KEYWORDS = Set.of("and", "or", "not", "is", "in", "like", "as", "when", "then", "else", "end");
    private static final Set<String> CAST_TYPES = Set.of("long", "bigint", "int", "integer", "string", "varchar", "char",
            "decimal", "bigdecimal", "numeric", "double", "date", "timestamp", "boolean");

    private static Object parseInteger(String text) {
        BigDecimal d = new BigDecimal(text);
        return d.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0 ? (Object) d.longValueExact() : d;
    }

    static boolean truthy(Object v) {
        return v != null && Values.toBoolean(v);
    }

    private static boolean integral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    private static Object arith(String op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if ("+".equals(op) && (a instanceof String || b instanceof String) && !(a instanceof Number && b instanceof Number)) {
            return String.valueOf(a) + b;
        }
        try {
            if (integral(a) && integral(b) && !"/".equals(op)) {
                long x = ((Number) a).longValue();
                long y = ((Number) b).longValue();
                switch (op) {
                    case "+":
                        return Math.addExact(x, y);
                    case "-":
                        return Math.subtractExact(x, y);
                    case "*":
                        return Math.multiplyExact(x, y);
                    default:
                        return x % y;
                }
            }
            BigDecimal x = Values.toDecimal(a);
            BigDecimal y = Values.toDecimal(b);
            switch (op) {
                case "+":
                    return x.add(y);
                case "-":
                    return x.subtract(y);
                case "*":
                    return x.multiply(y);
                case "/":
                    return x.divide(y, MathContext.DECIMAL128);
                default:
                    return x.remainder(y);
            }
        } catch (ArithmeticException | IllegalArgumentException e) {
            throw new AlgoException("cannot compute " + a + " " + op + " " + b + ": " + e.getMessage());
        }
    }

    private static Object cast(Object v, String type) {
        if (v == null) {
            return null;
        }
        try {
            switch (type) {
                case "long":
                case "bigint":
                    return v instanceof Date ? ((Date) v).getTime() : Values.toDecimal(v).longValue();
                case "int":
                case "integer":
                    return Values.toDecimal(v).intValue();
                case "string":
                case "varchar":
                case "char":
                    return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
                case "decimal":
                case "bigdecimal":
                case "numeric":
                    return Values.toDecimal(v);
                case "double":
                    return Values.toDecimal(v).doubleValue();
                case "boolean":
                    return Values.toBoolean(v);
                default:
                    Date d = v instanceof Date ? (Date) v : parseDate(String.valueOf(v).trim());
                    return "timestamp".equals(type) ? new Timestamp(d.getTime()) : d;
            }
        } catch (IllegalArgumentException | ParseException e) {
            throw new AlgoException("cannot cast " + v + " as " + type);
        }
    }

    private static Date parseDate(String s) throws ParseException {
        return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
    }
}
