// Stand-in for the Kingdee Cosmic platform class of this name: checks the syntax of a formula (numbers, strings,
// field names, @-variables, function calls, + - * / & comparison operators and parentheses); a bad one throws. It also
// evaluates a formula over the values of a row (numbers as BigDecimal, a blank as 0 or "", a few number and text
// functions of the formula designer) and names the fields that a formula reads.
package kd.bos.formula.excel;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public class ExprParser {
    /** Binary operators by level, the loosest first; at one level the longer before the shorter. */
    private static final String[][] LEVELS = { { "<=", ">=", "<>", "==", "!=", "<", ">", "=" }, { "&" }, { "+", "-" }, { "*", "/" } };
    private final String text;
    private final Function<String, Object> values;
    private final Set<String> fields = new LinkedHashSet<>();
    private int pos;

    private ExprParser(String text, Function<String, Object> values) {
        this.text = text;
        this.values = values;
    }

    public static Object parse(String formula) {
        new ExprParser(formula, null).run();
        return formula;
    }

    /** The value of the formula, each field name read through values (e.g. from a row of a bill). */
    public static Object eval(String formula, Function<String, Object> values) {
        return new ExprParser(formula, values).run();
    }

    /** The field names that the formula reads. */
    public static Set<String> fields(String formula) {
        ExprParser p = new ExprParser(formula, null);
        p.run();
        return p.fields;
    }

    private Object run() {
        if (text == null || text.trim().isEmpty()) {
            throw new IllegalArgumentException("The formula is empty");
        }
        Object value = expression(0);
        skip();
        if (pos < text.length()) {
            throw error();
        }
        return value;
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException("Syntax error at " + (pos + 1) + " in " + text);
    }

    private void skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private boolean eat(String s) {
        skip();
        if (text.startsWith(s, pos)) {
            pos += s.length();
            return true;
        }
        return false;
    }

    private Object expression(int level) {
        if (level == LEVELS.length) {
            return operand();
        }
        Object value = expression(level + 1);
        for (String op = eatAny(LEVELS[level]); op != null; op = eatAny(LEVELS[level])) {
            value = apply(op, value, expression(level + 1));
        }
        return value;
    }

    private String eatAny(String[] ops) {
        for (String op : ops) {
            if (eat(op)) {
                return op;
            }
        }
        return null;
    }

    private Object operand() {
        skip();
        if (eat("-")) {
            return apply("-", BigDecimal.ZERO, operand());
        } else if (eat("+")) {
            return operand();
        } else if (eat("(")) {
            Object value = expression(0);
            if (!eat(")")) {
                throw error();
            }
            return value;
        } else if (pos < text.length() && (text.charAt(pos) == '"' || text.charAt(pos) == '\'')) {
            int end = text.indexOf(text.charAt(pos), pos + 1);
            if (end < 0) {
                throw error();
            }
            String value = text.substring(pos + 1, end);
            pos = end + 1;
            return value;
        }
        int start = pos;
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_.@#".indexOf(text.charAt(pos)) >= 0)) {
            pos++;
        }
        if (start == pos) {
            throw error();
        }
        String name = text.substring(start, pos);
        if (eat("(")) {
            List<Object> args = new ArrayList<>();
            if (!eat(")")) {
                do {
                    args.add(expression(0));
                } while (eat(","));
                if (!eat(")")) {
                    throw error();
                }
            }
            return values == null ? null : call(name.toUpperCase(), args);
        }
        if (Character.isDigit(name.charAt(0))) {
            return new BigDecimal(name);
        }
        if ("@#".indexOf(name.charAt(0)) < 0) {
            fields.add(name);
        }
        return values == null ? null : values.apply(name);
    }

    private Object apply(String op, Object a, Object b) {
        if (values == null) {
            return null;
        }
        if ("&".equals(op) || "+".equals(op) && (a instanceof String || b instanceof String)) {
            return text(a) + text(b);
        }
        switch (op) {
            case "+":
                return number(a).add(number(b));
            case "-":
                return number(a).subtract(number(b));
            case "*":
                return number(a).multiply(number(b));
            case "/":
                return number(a).divide(number(b), MathContext.DECIMAL64);
            case "=":
            case "==":
                return compare(a, b) == 0;
            case "<>":
            case "!=":
                return compare(a, b) != 0;
            case "<":
                return compare(a, b) < 0;
            case "<=":
                return compare(a, b) <= 0;
            case ">":
                return compare(a, b) > 0;
            default:
                return compare(a, b) >= 0;
        }
    }

    private static Object call(String function, List<Object> args) {
        Object a = args.isEmpty() ? null : args.get(0);
        int n = args.size() > 1 ? number(args.get(1)).intValue() : 0;
        switch (function) {
            case "ROUND":
                return number(a).setScale(n, RoundingMode.HALF_UP);
            case "ABS":
                return number(a).abs();
            case "INT":
                return number(a).setScale(0, RoundingMode.FLOOR);
            case "STRING":
                return text(a);
            case "LEFT":
                return text(a).substring(0, Math.min(n, text(a).length()));
            case "RIGHT":
                return text(a).substring(Math.max(0, text(a).length() - n));
            case "LOWER":
                return text(a).toLowerCase();
            case "UPPER":
                return text(a).toUpperCase();
            case "CONCAT":
                StringBuilder sb = new StringBuilder();
                args.forEach(o -> sb.append(text(o)));
                return sb.toString();
            case "LEN":
                return BigDecimal.valueOf(text(a).length());
            case "NOW":
                return new Date();
            default:
                throw new IllegalArgumentException("Unsupported function " + function);
        }
    }

    private static BigDecimal number(Object v) {
        return v == null || "".equals(v) ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    private static String text(Object v) {
        return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v == null ? "" : v.toString();
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if ((a == null || a instanceof Number) && (b == null || b instanceof Number)) {
            return number(a).compareTo(number(b));
        }
        return text(a).compareTo(text(b));
    }
}
