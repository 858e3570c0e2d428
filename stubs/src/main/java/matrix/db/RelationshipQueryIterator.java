/* Stand-in for the PLM kernel API (matrix.db): the pages of relationships a query found. */
package matrix.db;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import matrix.util.MatrixException;

public class RelationshipQueryIterator implements Iterator<RelationshipWithSelect>, Iterable<RelationshipWithSelect>,
        AutoCloseable {

    private final List<RelationshipWithSelect> relationships;
    private final int pageSize;
    private int position;
    private int pageEnd;

    public RelationshipQueryIterator(List<RelationshipWithSelect> relationships, int pageSize) {
        this.relationships = relationships;
        this.pageSize = Math.max(1, pageSize);
        this.pageEnd = Math.min(this.pageSize, relationships.size());
    }

    @Override
    public boolean hasNext() {
        return position < relationships.size();
    }

    @Override
    public RelationshipWithSelect next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        if (position == pageEnd) {
            advancePage();
        }
        return relationships.get(position++);
    }

    /** The relationships left in the current page; the page is then used up. */
    public RelationshipWithSelectList drainPage() throws MatrixException {
        RelationshipWithSelectList page = new RelationshipWithSelectList(relationships.subList(position, pageEnd));
        position = pageEnd;
        return page;
    }

    /** Moves to the next page once the current one is used up. */
    public void nextPage() throws MatrixException {
        advancePage();
    }

    private void advancePage() {
        if (position == pageEnd) {
            pageEnd = Math.min(pageEnd + pageSize, relationships.size());
        }
    }

    @Override
    public Iterator<RelationshipWithSelect> iterator() {
        return this;
    }

    @Override
    public void close() {
        position = relationships.size();
    }
}
