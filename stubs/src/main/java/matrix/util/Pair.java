/* Stand-in for the PLM kernel API (matrix.util): an immutable pair of values. */
package matrix.util;

public final class Pair<A, B> {

    private final A first;
    private final B second;

    private Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> make(A first, B second) {
        return new Pair<>(first, second);
    }
}
