package com.calnera.search.index.impl.parser;

import com.calnera.search.index.impl.Pattern;
import com.calnera.search.index.impl.Selectable;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;

/**
 * Parses a kernel select expression into a {@link Selectable}.
 * <p>
 * An expression is a list of steps separated by dots outside brackets, e.g. {@code from[Part Specification].to.attribute[Title]}.
 * {@code attribute[...]}, {@code from[...]} and {@code to[...]} steps match the names listed in their brackets
 * (comma separated, {@code *} for any name; no brackets means any name); other steps are literal.
 * An expression of several steps gives a compound selectable.
 */
public final class SelectablesParser {

    private static final String ATTRIBUTE = "attribute";
    private static final String FROM = "from";
    private static final String TO = "to";
    private static final String WILDCARD = "*";

    private SelectablesParser() {
    }

    /**
     * @param selector the select expression
     * @return the selectable matching the expression
     * @throws MatrixException if the expression is empty or its brackets are not balanced
     */
    public static Selectable parse(String selector) throws MatrixException {
        if (selector == null || selector.trim().isEmpty()) {
            throw new MatrixException("Empty selectable");
        }
        final String expression = selector.trim();
        final List<String> steps = splitSteps(expression);
        // A single step is returned directly rather than as a one-field compound.
        if (steps.size() == 1) {
            return parseStep(expression, steps.get(0));
        }
        final Selectable[] fields = new Selectable[steps.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = parseStep(expression, steps.get(i));
        }
        return new Selectable.compoundSelectable(expression, fields);
    }

    private static List<String> splitSteps(String expression) throws MatrixException {
        final List<String> steps = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < expression.length(); i++) {
            final char c = expression.charAt(i);
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                // A ']' with no open '[' fails at once, so depth never goes below zero.
                if (--depth < 0) {
                    throw new MatrixException("Unbalanced ']' in selectable: " + expression);
                }
            } else if (c == '.' && depth == 0) {
                steps.add(checkStep(expression, expression.substring(start, i)));
                start = i + 1;
            }
        }
        // An unclosed '[' can only be detected once the whole expression has been scanned.
        if (depth != 0) {
            throw new MatrixException("Unbalanced '[' in selectable: " + expression);
        }
        // The last step has no dot after it. A trailing dot yields an empty step, which checkStep
        // rejects.
        steps.add(checkStep(expression, expression.substring(start)));
        return steps;
    }

    private static String checkStep(String expression, String step) throws MatrixException {
        // This catches "a..b" and leading or trailing dots.
        if (step.trim().isEmpty()) {
            throw new MatrixException("Empty step in selectable: " + expression);
        }
        return step.trim();
    }

    private static Selectable parseStep(String expression, String step) throws MatrixException {
        final int open = step.indexOf('[');
        final String keyword = (open < 0 ? step : step.substring(0, open)).trim();
        Pattern pattern = Pattern.allPattern;
        if (open >= 0) {
            // The bracket must close the step, so "to[x]y" is rejected.
            if (!step.endsWith("]")) {
                throw new MatrixException("Unexpected text after ']' in selectable: " + expression);
            }
            pattern = parsePattern(step.substring(open + 1, step.length() - 1));
        }
        switch (keyword) {
            case ATTRIBUTE:
                return new Selectable.attributeSelectable(step, pattern);
            case FROM:
                return new Selectable.fromSelectable(pattern);
            case TO:
                return new Selectable.toSelectable(pattern);
            // Unknown keywords keep the whole step, brackets included.
            default:
                return new Selectable.literalSelectable(step);
        }
    }

    private static Pattern parsePattern(String names) {
        final String[] parts = names.split(",");
        final Pattern[] patterns = new Pattern[parts.length];
        for (int i = 0; i < parts.length; i++) {
            final String name = parts[i].trim();
            // Only a name that is exactly "*" after trimming is a wildcard; "a*" stays literal.
            patterns[i] = WILDCARD.equals(name) ? new Pattern.wildcardPattern(name) : new Pattern.literalPattern(name);
        }
        // A single name is returned unwrapped. "a, *" gives an alternation of literal "a" and the
        // wildcard.
        return patterns.length == 1 ? patterns[0] : new Pattern.alternationPattern(patterns);
    }
}
