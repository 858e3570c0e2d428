/* Stand-in for the PLM kernel API (matrix.db): the pages of business objects a query found. */
package matrix.db;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import matrix.util.MatrixException;

public class QueryIterator implements Iterator<BusinessObjectWithSelect>, Iterable<BusinessObjectWithSelect>,
        AutoCloseable {

    private final List<BusinessObjectWithSelect> objects;
    private final int pageSize;
    private int position;
    private int pageEnd;

    public QueryIterator(List<BusinessObjectWithSelect> objects, int pageSize) {
        this.objects = objects;
        this.pageSize = Math.max(1, pageSize);
        this.pageEnd = Math.min(this.pageSize, objects.size());
    }

    @Override
    public boolean hasNext() {
        return position < objects.size();
    }

    @Override
    public BusinessObjectWithSelect next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        if (position == pageEnd) {
            advancePage();
        }
        return objects.get(position++);
    }

    /** The objects left in the current page; the page is then used up. */
    public BusinessObjectWithSelectList drainPage() throws MatrixException {
        BusinessObjectWithSelectList page = new BusinessObjectWithSelectList(objects.subList(position, pageEnd));
        position = pageEnd;
        return page;
    }

    /** Moves to the next page once the current one is used up. */
    public void nextPage() throws MatrixException {
        advancePage();
    }

    private void advancePage() {
        if (position == pageEnd) {
            pageEnd = Math.min(pageEnd + pageSize, objects.size());
        }
    }

    @Override
    public Iterator<BusinessObjectWithSelect> iterator() {
        return this;
    }

    @Override
    public void close() {
        position = objects.size();
    }
}
