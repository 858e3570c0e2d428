/*
 * Stand-in for the PLM kernel server: evaluates MQL where clauses on an object. Grammar: OR (||), AND (&&),
 * NOT (!), parentheses, and comparisons "SELECT OP VALUE" with OP one of == != < > <= >= ~= (match,
 * case-sensitive wildcard * ?) !~= (nmatch) ~~ (smatch, case-insensitive) !~~ (nsmatch), matchlist and
 * smatchlist ("SELECT matchlist 'a,b' ','"), and the word forms (eq, neq, match, smatchlong, ...; "const 'V'" a
 * literal). A select alone is true when its value is TRUE. Values that
 * are dates of the kernel format are compared as dates, numbers as numbers, the rest as strings.
 */
package matrix.db.kernel;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import matrix.util.MatrixException;

final class Where {

    /** The values of a select expression on the object the clause is evaluated on. */
    interface Selectable {
        List<String> select(String expression) throws MatrixException;
    }

    private static final String[] DATE_PATTERNS = { "M/d/yyyy h:mm:ss a", "M/d/yyyy", "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd@HH:mm:ss" };

    private final List<String> tokens;
    /** Whether each token was quoted (a literal). */
    private final List<Boolean> quoted = new ArrayList<>();
    private final String text;
    private int position;
    private Selectable object;

    private Where(String text) throws MatrixException {
        this.text = text;
        this.tokens = tokenize(text);
    }

    /** Whether the clause holds on the object (an empty clause always does). */
    static boolean test(String clause, Selectable object) throws MatrixException {
        if (clause == null || clause.trim().isEmpty()) {
            return true;
        }
        Where where = new Where(clause.trim());
        where.object = object;
        boolean result = where.or();
        if (where.position < where.tokens.size()) {
            throw new MatrixException("PLM kernel stand-in: unexpected '" + where.tokens.get(where.position)
                    + "' in where clause: " + clause);
        }
        return result;
    }

    private List<String> tokenize(String input) throws MatrixException {
        List<String> list = new ArrayList<>();
        int i = 0;
        while (i < input.length()) {
            char c = input.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                int end = input.indexOf(c, i + 1);
                if (end < 0) {
                    throw new MatrixException("PLM kernel stand-in: unclosed quote in where clause: " + input);
                }
                list.add(input.substring(i + 1, end));
                quoted.add(true);
                i = end + 1;
            } else if (c == '(' || c == ')') {
                list.add(String.valueOf(c));
                quoted.add(false);
                i++;
            } else if ("=!~<>&|".indexOf(c) >= 0) {
                int start = i;
                while (i < input.length() && "=!~<>&|".indexOf(input.charAt(i)) >= 0) {
                    i++;
                }
                String op = input.substring(start, i);
                // "!" followed by an operator-less operand, e.g. "!(a)" or "!!~="
                if (op.length() > 1 && op.startsWith("!") && !isOperator(op)) {
                    list.add("!");
                    quoted.add(false);
                    i = start + 1;
                    continue;
                }
                list.add(op);
                quoted.add(false);
            } else {
                int start = i;
                int depth = 0;
                while (i < input.length()) {
                    char d = input.charAt(i);
                    if (d == '[') {
                        depth++;
                    } else if (d == ']') {
                        depth--;
                    } else if (depth == 0 && (Character.isWhitespace(d) || "()'\"=!~<>&|".indexOf(d) >= 0)) {
                        break;
                    }
                    i++;
                }
                list.add(input.substring(start, i));
                quoted.add(false);
            }
        }
        return list;
    }

    private static boolean isOperator(String op) {
        switch (op) {
        case "==": case "!=": case "<": case ">": case "<=": case ">=": case "~=": case "!~=": case "~~":
        case "!~~": case "&&": case "||": case "!":
            return true;
        default:
            return false;
        }
    }

    private String peek() {
        return position < tokens.size() ? tokens.get(position) : null;
    }

    private boolean peekWord(String... words) {
        String token = peek();
        if (token == null || quoted.get(position)) {
            return false;
        }
        for (String word : words) {
            if (token.equalsIgnoreCase(word)) {
                return true;
            }
        }
        return false;
    }

    private String next() throws MatrixException {
        if (position >= tokens.size()) {
            throw new MatrixException("PLM kernel stand-in: where clause ends too early: " + text);
        }
        return tokens.get(position++);
    }

    private boolean or() throws MatrixException {
        boolean result = and();
        while (peekWord("||", "or")) {
            position++;
            boolean right = and();
            result = result || right;
        }
        return result;
    }

    private boolean and() throws MatrixException {
        boolean result = not();
        while (peekWord("&&", "and")) {
            position++;
            boolean right = not();
            result = result && right;
        }
        return result;
    }

    private boolean not() throws MatrixException {
        if (peekWord("!", "not")) {
            position++;
            return !not();
        }
        return primary();
    }

    private boolean primary() throws MatrixException {
        if (peekWord("(")) {
            position++;
            boolean result = or();
            if (!")".equals(next())) {
                throw new MatrixException("PLM kernel stand-in: missing ')' in where clause: " + text);
            }
            return result;
        }
        if (peekWord("const")) { // "const 'VALUE'": a literal
            position++;
        }
        boolean literal = quoted.get(position);
        String left = next();
        List<String> values = new ArrayList<>();
        if (literal || left.equalsIgnoreCase("true") || left.equalsIgnoreCase("false")) {
            values.add(left);
        } else {
            values.addAll(object.select(left));
        }
        if (!peekWord("==", "!=", "<", ">", "<=", ">=", "~=", "!~=", "~~", "!~~", "match", "nmatch", "smatch",
                "nsmatch", "matchlist", "smatchlist", "eq", "ne", "neq", "lt", "gt", "le", "ge", "matchlong", "nmatchlong",
                "smatchlong", "nsmatchlong")) {
            return !values.isEmpty() && values.get(0).equalsIgnoreCase("true");
        }
        String op = next().toLowerCase(Locale.ROOT);
        if (peekWord("const")) {
            position++;
        }
        String right = next();
        if (op.equals("matchlist") || op.equals("smatchlist")) {
            String separator = next();
            for (String item : right.split(Pattern.quote(separator), -1)) {
                for (String value : values) {
                    if (glob(item.trim(), value, op.equals("smatchlist"))) {
                        return true;
                    }
                }
            }
            return false;
        }
        boolean negative = op.equals("!=") || op.equals("ne") || op.startsWith("!") || op.startsWith("n");
        for (String value : values) {
            if (compare(value, op, right)) {
                return !negative;
            }
        }
        return negative;
    }

    /** The comparison; negative operators answer whether the positive one holds (the caller negates). */
    private static boolean compare(String value, String op, String right) {
        switch (op) {
        case "~=": case "!~=": case "match": case "nmatch": case "matchlong": case "nmatchlong":
            return glob(right, value, false);
        case "~~": case "!~~": case "smatch": case "nsmatch": case "smatchlong": case "nsmatchlong":
            return glob(right, value, true);
        default:
            break;
        }
        int order = order(value, right);
        switch (op) {
        case "==": case "eq": case "!=": case "ne": case "neq":
            return order == 0;
        case "<": case "lt":
            return order < 0;
        case ">": case "gt":
            return order > 0;
        case "<=": case "le":
            return order <= 0;
        default:
            return order >= 0;
        }
    }

    private static int order(String value, String right) {
        Date leftDate = date(value);
        Date rightDate = date(right);
        if (leftDate != null && rightDate != null) {
            return leftDate.compareTo(rightDate);
        }
        try {
            return Double.compare(Double.parseDouble(value.trim()), Double.parseDouble(right.trim()));
        } catch (NumberFormatException e) {
            // not numbers
        }
        if (isBoolean(value) && isBoolean(right)) {
            return value.compareToIgnoreCase(right);
        }
        return value.compareTo(right);
    }

    private static boolean isBoolean(String value) {
        return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false");
    }

    /** The date the value stands for in one of the kernel's formats, or null. */
    static Date date(String value) {
        String trimmed = value.trim();
        if (trimmed.isEmpty() || !Character.isDigit(trimmed.charAt(0))) {
            return null;
        }
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition where = new ParsePosition(0);
            Date date = format.parse(trimmed, where);
            if (date != null && where.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }

    /** Whether the value matches the wildcard pattern (* any text, ? one character). */
    static boolean glob(String pattern, String value, boolean ignoreCase) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        int flags = Pattern.DOTALL | (ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
        return Pattern.compile(regex.toString(), flags).matcher(value).matches();
    }

    /** Whether the name matches one of the comma separated wildcard patterns. */
    static boolean matchesAny(String patterns, String name) {
        if (patterns == null || patterns.isEmpty()) {
            return true;
        }
        for (String pattern : patterns.split(",")) {
            if (glob(pattern.trim(), name, false)) {
                return true;
            }
        }
        return false;
    }
}
