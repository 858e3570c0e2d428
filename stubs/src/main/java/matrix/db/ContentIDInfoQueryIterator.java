/* Stand-in for the PLM kernel API (matrix.db): what a content query found of each content. */
package matrix.db;

import java.util.Iterator;
import java.util.List;

import matrix.util.MatrixException;

public class ContentIDInfoQueryIterator implements Iterator<ContentIDInfo>, AutoCloseable {

    /** Contents of business objects or of relationships. */
    public enum QueryKind {
        bocontent, rocontent
    }

    private final Iterator<ContentIDInfo> infos;

    public ContentIDInfoQueryIterator(List<ContentIDInfo> infos) {
        this.infos = infos.iterator();
    }

    @Override
    public boolean hasNext() {
        return infos.hasNext();
    }

    @Override
    public ContentIDInfo next() {
        return infos.next();
    }

    @Override
    public void close() throws MatrixException {
    }
}
