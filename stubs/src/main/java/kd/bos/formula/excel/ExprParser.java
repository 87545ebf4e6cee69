// Stand-in for the Kingdee Cosmic platform class of this name: checks the syntax of a formula (numbers, strings,
// field names, @-variables, function calls, + - * / comparison operators and parentheses); a bad one throws.
package kd.bos.formula.excel;

public class ExprParser {
    private final String text;
    private int pos;

    private ExprParser(String text) {
        this.text = text;
    }

    public static Object parse(String formula) {
        if (formula == null || formula.trim().isEmpty()) {
            throw new IllegalArgumentException("The formula is empty");
        }
        ExprParser p = new ExprParser(formula);
        p.expression();
        p.skip();
        if (p.pos < p.text.length()) {
            throw p.error();
        }
        return formula;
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

    private void expression() {
        operand();
        while (eat("<=") || eat(">=") || eat("<>") || eat("==") || eat("!=") || eat("+") || eat("-") || eat("*") || eat("/")
                || eat("<") || eat(">") || eat("=") || eat("&")) {
            operand();
        }
    }

    private void operand() {
        skip();
        if (eat("-") || eat("+")) {
            operand();
        } else if (eat("(")) {
            expression();
            if (!eat(")")) {
                throw error();
            }
        } else if (pos < text.length() && (text.charAt(pos) == '"' || text.charAt(pos) == '\'')) {
            int end = text.indexOf(text.charAt(pos), pos + 1);
            if (end < 0) {
                throw error();
            }
            pos = end + 1;
        } else {
            int start = pos;
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_.@#".indexOf(text.charAt(pos)) >= 0)) {
                pos++;
            }
            if (start == pos) {
                throw error();
            }
            if (eat("(")) {
                if (!eat(")")) {
                    do {
                        expression();
                    } while (eat(","));
                    if (!eat(")")) {
                        throw error();
                    }
                }
            }
        }
    }
}
