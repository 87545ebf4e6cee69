// Stand-in for the Kingdee Cosmic platform class of this name: parses a formula (numbers, strings, field names,
// @-variables, function calls, + - * / & comparison operators and parentheses; a bad one throws) into an expression
// that is evaluated over a row's fields: numbers as decimals, a date plus or minus a number of days, a date less a date
// giving days, and the functions that msplan's formula pickers offer (NOW, TO_DATE, DATE, YMDDATE, YEAR, MONTH, DAY,
// QUARTER, DATEDIFF/DATEDIF, DATEADD, TO_CHAR, ROUND, ABS, INT, STRING, LEFT, RIGHT, LOWER, UPPER, CONCAT, REPLACE, LEN;
// not the org functions GetInwareOrgByOrg and GetPurChaseOrgByOrg). An operand that is null makes the result null.
package kd.bos.formula.excel;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.standin.Query;

public class ExprParser {
    /** A parsed formula: its value for the fields that the function gives (a field name → its value). */
    public interface Expr {
        Object eval(Function<String, Object> fields);
    }

    private final String text;
    private int pos;

    private ExprParser(String text) {
        this.text = text;
    }

    public static Expr parse(String formula) {
        if (formula == null || formula.trim().isEmpty()) {
            throw new IllegalArgumentException("The formula is empty");
        }
        ExprParser p = new ExprParser(formula);
        Expr e = p.comparison();
        p.skip();
        if (p.pos < p.text.length()) {
            throw p.error();
        }
        return e;
    }

    /** The field names that a formula reads: every operand is evaluated, and with all fields null the result is null. */
    public static Set<String> fields(String formula) {
        Set<String> names = new LinkedHashSet<>();
        parse(formula).eval(name -> {
            names.add(name);
            return null;
        });
        return names;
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

    private Expr comparison() {
        Expr e = sum();
        for (String op : new String[]{"<=", ">=", "<>", "==", "!=", "<", ">", "="}) {
            if (eat(op)) {
                Expr l = e;
                Expr r = sum();
                String cp = "==".equals(op) ? "=" : op;
                e = f -> {
                    Object a = l.eval(f);
                    Object b = r.eval(f);
                    return a == null || b == null ? null : Query.compare(a, cp, b);
                };
                break;
            }
        }
        return e;
    }

    private Expr sum() {
        Expr e = product();
        while (true) {
            String op = eat("+") ? "+" : eat("-") ? "-" : eat("&") ? "&" : null;
            if (op == null) {
                return e;
            }
            e = binary(e, product(), op);
        }
    }

    private Expr product() {
        Expr e = operand();
        while (true) {
            String op = eat("*") ? "*" : eat("/") ? "/" : null;
            if (op == null) {
                return e;
            }
            e = binary(e, operand(), op);
        }
    }

    private static Expr binary(Expr l, Expr r, String op) {
        return f -> {
            Object a = l.eval(f);
            Object b = r.eval(f);
            if (a == null || b == null) {
                return null;
            }
            if ("&".equals(op)) {
                return a.toString() + b;
            }
            if (a instanceof Date && b instanceof Date && "-".equals(op)) {
                return BigDecimal.valueOf(ChronoUnit.DAYS.between(day(b), day(a)));
            }
            if (a instanceof Date) {
                long days = number(b).multiply(BigDecimal.valueOf("-".equals(op) ? -86400000L : 86400000L)).longValue();
                return new Date(((Date) a).getTime() + days);
            }
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            return "+".equals(op) ? x.add(y) : "-".equals(op) ? x.subtract(y) : "*".equals(op) ? x.multiply(y) : x.divide(y, MathContext.DECIMAL64);
        };
    }

    private Expr operand() {
        skip();
        if (eat("-")) {
            return binary(f -> BigDecimal.ZERO, operand(), "-");
        } else if (eat("+")) {
            return operand();
        } else if (eat("(")) {
            Expr e = comparison();
            if (!eat(")")) {
                throw error();
            }
            return e;
        } else if (pos < text.length() && (text.charAt(pos) == '"' || text.charAt(pos) == '\'')) {
            int end = text.indexOf(text.charAt(pos), pos + 1);
            if (end < 0) {
                throw error();
            }
            String s = text.substring(pos + 1, end);
            pos = end + 1;
            return f -> s;
        }
        int start = pos;
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_.@#".indexOf(text.charAt(pos)) >= 0)) {
            pos++;
        }
        if (start == pos) {
            throw error();
        }
        String name = text.substring(start, pos);
        if (!eat("(")) {
            return name.matches("\\d+(\\.\\d+)?") ? f -> new BigDecimal(name) : f -> f.apply(name);
        }
        List<Expr> args = new ArrayList<>();
        if (!eat(")")) {
            do {
                args.add(comparison());
            } while (eat(","));
            if (!eat(")")) {
                throw error();
            }
        }
        return f -> {
            List<Object> a = new ArrayList<>();
            for (Expr arg : args) {
                a.add(arg.eval(f));
            }
            return a.contains(null) ? null : call(name.toUpperCase(), a);
        };
    }

    private static Object call(String name, List<Object> a) {
        switch (name) {
            case "NOW":
                return new Date();
            case "TO_DATE":
                try {
                    return new SimpleDateFormat(a.size() > 1 ? a.get(1).toString() : "yyyy-MM-dd").parse(a.get(0).toString());
                } catch (java.text.ParseException e) {
                    throw new IllegalArgumentException(e.getMessage(), e);
                }
            case "DATE":
                return date(day(a.get(0)));
            case "YMDDATE":
                return date(LocalDate.of(number(a.get(0)).intValue(), number(a.get(1)).intValue(), number(a.get(2)).intValue()));
            case "YEAR":
                return day(a.get(0)).getYear();
            case "MONTH":
                return day(a.get(0)).getMonthValue();
            case "DAY":
                return day(a.get(0)).getDayOfMonth();
            case "QUARTER":
                return (day(a.get(0)).getMonthValue() + 2) / 3;
            case "DATEDIFF":
            case "DATEDIF":
                return BigDecimal.valueOf(ChronoUnit.DAYS.between(day(a.get(0)), day(a.get(1))));
            case "DATEADD":
                return date(day(a.get(0)).plusDays(number(a.get(1)).longValue()));
            case "TO_CHAR":
                return new SimpleDateFormat(a.size() > 1 ? a.get(1).toString() : "yyyy-MM-dd").format((Date) a.get(0));
            case "ROUND":
                return number(a.get(0)).setScale(a.size() > 1 ? number(a.get(1)).intValue() : 0, java.math.RoundingMode.HALF_UP);
            case "ABS":
                return number(a.get(0)).abs();
            case "INT":
                return number(a.get(0)).setScale(0, java.math.RoundingMode.FLOOR);
            case "STRING":
                return a.get(0) instanceof BigDecimal ? ((BigDecimal) a.get(0)).toPlainString() : a.get(0).toString();
            case "LEFT":
                return a.get(0).toString().substring(0, Math.min(number(a.get(1)).intValue(), a.get(0).toString().length()));
            case "RIGHT":
                return a.get(0).toString().substring(Math.max(0, a.get(0).toString().length() - number(a.get(1)).intValue()));
            case "LOWER":
                return a.get(0).toString().toLowerCase();
            case "UPPER":
                return a.get(0).toString().toUpperCase();
            case "CONCAT":
                return String.join("", a.stream().map(Object::toString).toArray(String[]::new));
            case "REPLACE":
                return a.get(0).toString().replace(a.get(1).toString(), a.get(2).toString());
            case "LEN":
                return BigDecimal.valueOf(a.get(0).toString().length());
            default:
                throw new IllegalArgumentException("Unknown function " + name);
        }
    }

    private static LocalDate day(Object v) {
        if (!(v instanceof Date)) {
            throw new IllegalArgumentException(v + " is not a date");
        }
        return new Date(((Date) v).getTime()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date date(LocalDate d) {
        return Date.from(d.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static BigDecimal number(Object v) {
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }
}
