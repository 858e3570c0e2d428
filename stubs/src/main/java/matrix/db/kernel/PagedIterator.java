/* Stand-in for the PLM kernel API (matrix.db): what the query iterators share, the pages of the records a query found. */
package matrix.db.kernel;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import matrix.util.MatrixException;

public abstract class PagedIterator<T> implements Iterator<T>, Iterable<T>, AutoCloseable {

    private final List<T> records;
    private final int pageSize;
    private int position;
    private int pageEnd;
    /** Whether the current page was drained: no more records until nextPage(), as in the kernel. */
    private boolean drained;

    protected PagedIterator(List<T> records, int pageSize) {
        this.records = records;
        this.pageSize = Math.max(1, pageSize);
        this.pageEnd = Math.min(this.pageSize, records.size());
    }

    @Override
    public boolean hasNext() {
        return !drained && position < records.size();
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        if (position == pageEnd) {
            advancePage();
        }
        return records.get(position++);
    }

    /** The records left in the current page; the page is then used up. */
    protected List<T> takePage() {
        List<T> page = records.subList(position, pageEnd);
        position = pageEnd;
        drained = true;
        return page;
    }

    /** Moves to the next page once the current one is used up. */
    public void nextPage() throws MatrixException {
        drained = false;
        advancePage();
    }

    private void advancePage() {
        if (position == pageEnd) {
            pageEnd = Math.min(pageEnd + pageSize, records.size());
        }
    }

    @Override
    public Iterator<T> iterator() {
        return this;
    }

    @Override
    public void close() {
        position = records.size();
    }
}
