/*
 * Stand-in for the PLM kernel server: evaluates the expression of an "evaluate[EXPR]" select on an object.
 * Grammar: if COND then EXPR else EXPR, string concatenation with '+', parentheses, quoted literals, the
 * literals true/false, selects on the object (their values joined by ','), and conditions made of
 * comparisons (== != < > <= >=) joined by && / and, || / or, ! / not. A condition's value is TRUE or FALSE.
 */
package matrix.db.kernel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import matrix.util.MatrixException;

/**
 * Recursive-descent evaluator: the text is split into tokens once, then expr, or, and, comparison,
 * concat and primary consume them through the shared position, and each lower level binds tighter
 * than the one above it.
 */
final class Expression {

    private final List<String> tokens = new ArrayList<>();
    private final List<Boolean> literal = new ArrayList<>();
    private final Where.Selectable object;
    private final String text;
    private int position;

    private Expression(String text, Where.Selectable object) throws MatrixException {
        this.text = text;
        this.object = object;
        tokenize(text);
    }

    /** The value of the expression on the object. */
    static String evaluate(String text, Where.Selectable object) throws MatrixException {
        Expression expression = new Expression(text, object);
        String value = expression.expr();
        if (expression.position < expression.tokens.size()) {
            throw new MatrixException("PLM kernel stand-in: unexpected '" + expression.tokens.get(expression.position)
                    + "' in expression: " + text);
        }
        return value;
    }

    private void tokenize(String input) throws MatrixException {
        int i = 0;
        while (i < input.length()) {
            char c = input.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                int end = input.indexOf(c, i + 1);
                if (end < 0) {
                    throw new MatrixException("PLM kernel stand-in: unclosed quote in expression: " + input);
                }
                add(input.substring(i + 1, end), true);
                i = end + 1;
            } else if (c == '(' || c == ')' || c == '+') {
                add(String.valueOf(c), false);
                i++;
            } else if ("=!<>&|".indexOf(c) >= 0) {
                int start = i;
                while (i < input.length() && "=!<>&|".indexOf(input.charAt(i)) >= 0) {
                    i++;
                }
                add(input.substring(start, i), false);
            } else {
                int start = i;
                int depth = 0;
                while (i < input.length()) {
                    char d = input.charAt(i);
                    if (d == '[') {
                        depth++;
                    } else if (d == ']') {
                        depth--;
                    } else if (depth <= 0 && (Character.isWhitespace(d) || "()+=!<>&|'\"".indexOf(d) >= 0)) {
                        break;
                    }
                    i++;
                }
                add(input.substring(start, i), false);
            }
        }
    }

    private void add(String token, boolean quoted) {
        tokens.add(token);
        literal.add(quoted);
    }

    private boolean word(String... words) {
        if (position >= tokens.size() || literal.get(position)) {
            return false;
        }
        for (String w : words) {
            if (tokens.get(position).equalsIgnoreCase(w)) {
                return true;
            }
        }
        return false;
    }

    private void expect(String word) throws MatrixException {
        if (!word(word)) {
            throw new MatrixException("PLM kernel stand-in: '" + word + "' expected in expression: " + text);
        }
        position++;
    }

    private String expr() throws MatrixException {
        if (word("if")) {
            position++;
            boolean condition = truth(or());
            expect("then");
            String whenTrue = expr();
            expect("else");
            String whenFalse = expr();
            return condition ? whenTrue : whenFalse;
        }
        return or();
    }

    private static boolean truth(String value) {
        return value.equalsIgnoreCase("TRUE");
    }

    private String or() throws MatrixException {
        String left = and();
        while (word("||", "or")) {
            position++;
            String right = and();
            // Both sides are evaluated before they are combined, so every select on the right runs
            // even when the left side already decides the result.
            left = truth(left) || truth(right) ? "TRUE" : "FALSE";
        }
        return left;
    }

    private String and() throws MatrixException {
        String left = comparison();
        while (word("&&", "and")) {
            position++;
            String right = comparison();
            left = truth(left) && truth(right) ? "TRUE" : "FALSE";
        }
        return left;
    }

    private String comparison() throws MatrixException {
        if (word("!", "not")) {
            position++;
            return truth(comparison()) ? "FALSE" : "TRUE";
        }
        String left = concat();
        if (word("==", "!=", "<", ">", "<=", ">=")) {
            String op = tokens.get(position++);
            String right = concat();
            int order = compare(left, right);
            boolean result;
            switch (op) {
            case "==": result = order == 0; break;
            case "!=": result = order != 0; break;
            case "<": result = order < 0; break;
            case ">": result = order > 0; break;
            case "<=": result = order <= 0; break;
            default: result = order >= 0; break;
            }
            return result ? "TRUE" : "FALSE";
        }
        return left;
    }

    private static int compare(String left, String right) {
        if ((left.equalsIgnoreCase("true") || left.equalsIgnoreCase("false"))
                && (right.equalsIgnoreCase("true") || right.equalsIgnoreCase("false"))) {
            return left.compareToIgnoreCase(right);
        }
        try {
            // Numbers compare by value, so 10 > 9 is TRUE; if either side fails to parse, plain
            // case-sensitive string order is used instead.
            return Double.compare(Double.parseDouble(left), Double.parseDouble(right));
        } catch (NumberFormatException e) {
            return left.compareTo(right);
        }
    }

    private String concat() throws MatrixException {
        StringBuilder value = new StringBuilder(primary());
        while (word("+")) {
            position++;
            value.append(primary());
        }
        return value.toString();
    }

    private String primary() throws MatrixException {
        if (position >= tokens.size()) {
            throw new MatrixException("PLM kernel stand-in: expression ends too early: " + text);
        }
        if (word("(")) {
            position++;
            String value = expr();
            expect(")");
            return value;
        }
        String token = tokens.get(position);
        boolean quoted = literal.get(position);
        position++;
        if (quoted) {
            return token;
        }
        if (token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false")) {
            return token.toUpperCase(Locale.ROOT);
        }
        // Any unquoted token other than true or false is taken as a select, and several values
        // come back joined, so the values a and b give "a,b".
        return String.join(",", object.select(token));
    }
}
