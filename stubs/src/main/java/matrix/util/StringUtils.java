/* Stand-in for the PLM kernel API (matrix.util): string helpers. */
package matrix.util;

public final class StringUtils {

    private StringUtils() {
    }

    /** Replaces every occurrence of {@code target} in {@code text} by {@code replacement}. */
    public static String replace(String text, String target, String replacement) {
        if (text == null || target == null || target.isEmpty()) {
            return text;
        }
        return text.replace(target, replacement == null ? "" : replacement);
    }
}
