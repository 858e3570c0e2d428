package com.lanvebex.search.index.processor.clazz;

import java.time.format.DateTimeFormatter;

/**
 * String helpers shared by the indexer and the consolidation server rule processors.
 */
public final class RuleProcessorUtil {

    /**
     * Date format of the date metas in CloudView.
     */
    public static final DateTimeFormatter DATE_TIME_FORMATTER_CV = DateTimeFormatter.ofPattern("yyyy/MM/dd-HH:mm:ss");

    /**
     * The escape character is not a letter or digit, so escapeFieldName escapes it too ("_" gives
     * "_95_"). Every underscore in an escaped name is therefore a delimiter, which is what lets
     * unEscapeFieldName read it back.
     */
    private static final char ESCAPE = '_';

    /**
     * Replacement of a slash inside a category path element.
     */
    private static final String ESCAPED_SLASH = "_SLASH_";

    /**
     * Escapes a field name (a selectable such as <tt>attribute[Title]</tt> or a predicate such as
     * <tt>ds6w:label</tt>) into a CloudView meta name: letters and digits are kept, any other character
     * is written as <tt>_code_</tt> where code is its decimal character code (so <tt>ds6w:label</tt> gives
     * <tt>ds6w_58_label</tt>).
     */
    public static String escapeFieldName(String name) {
        if (name == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder(name.length() + 16);
        for (int i = 0; i < name.length(); i++) {
            final char c = name.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                // The code is the decimal UTF-16 unit, at most 65535, so it has at most five
                // digits. A character outside the BMP is written as two escapes, one for each
                // surrogate.
                sb.append(ESCAPE).append((int) c).append(ESCAPE);
            }
        }
        return sb.toString();
    }

    /**
     * Reverse of {@link #escapeFieldName(String)}: every <tt>_code_</tt> sequence is turned back into
     * its character, anything else is kept as is.
     */
    public static String unEscapeFieldName(String name) {
        if (name == null || name.indexOf(ESCAPE) < 0) {
            return name;
        }
        final StringBuilder sb = new StringBuilder(name.length());
        int i = 0;
        while (i < name.length()) {
            final char c = name.charAt(i);
            if (c == ESCAPE) {
                int j = i + 1;
                // At most five digits are read after the underscore (j runs up to i + 5), which is
                // enough for any code escapeFieldName writes.
                while (j < name.length() && j - i <= 5 && Character.isDigit(name.charAt(j))) {
                    j++;
                }
                // The digits must be closed by an underscore. Otherwise the underscore is copied
                // as a plain character and the scan goes on from the next one, so "a_b" and "_12"
                // come back unchanged.
                if (j > i + 1 && j < name.length() && name.charAt(j) == ESCAPE) {
                    sb.append((char) Integer.parseInt(name.substring(i + 1, j)));
                    i = j + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    /**
     * Replaces every occurrence of <tt>as</tt> by <tt>by</tt> in <tt>what</tt> (no regular expression).
     */
    public static String replaceAll(String what, String as, String by) {
        // An empty search string is rejected because String.replace would insert the replacement
        // between every pair of characters. Any null argument returns the input as it is.
        if (what == null || as == null || as.isEmpty() || by == null) {
            return what;
        }
        // The search string is matched literally and without overlap, from left to right.
        return what.replace(as, by);
    }

    /**
     * Escapes the slashes of a value that becomes one element of a category path.
     */
    public static String escapeSlash(String str) {
        return replaceAll(str, "/", ESCAPED_SLASH);
    }

    /**
     * Reverse of {@link #escapeSlash(String)}.
     */
    public static String unEscapeSlash(String str) {
        return replaceAll(str, ESCAPED_SLASH, "/");
    }

    private RuleProcessorUtil() {
    }
}
