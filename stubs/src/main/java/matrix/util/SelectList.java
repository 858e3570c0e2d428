/* Stand-in for the PLM kernel API (matrix.util): a list of select expressions. */
package matrix.util;

public class SelectList extends StringList {

    private static final long serialVersionUID = 1L;

    public SelectList() {
    }

    public SelectList(int initialCapacity) {
        super(initialCapacity);
    }
}
