/* Stand-in for the PLM kernel API (matrix.db): the content ids a content query found. */
package matrix.db;

import java.util.Iterator;
import java.util.List;

import matrix.util.MatrixException;

public class ContentIDQueryIterator implements Iterator<ContentID>, AutoCloseable {

    /** Contents of business objects or of relationships. */
    public enum QueryKind {
        bocontent, rocontent
    }

    private final Iterator<ContentID> ids;

    public ContentIDQueryIterator(List<ContentID> ids) {
        this.ids = ids.iterator();
    }

    @Override
    public boolean hasNext() {
        return ids.hasNext();
    }

    @Override
    public ContentID next() {
        return ids.next();
    }

    @Override
    public void close() throws MatrixException {
    }
}
