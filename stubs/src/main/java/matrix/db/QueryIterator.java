/* Stand-in for the PLM kernel API (matrix.db): the pages of business objects a query found. */
package matrix.db;

import java.util.List;

import matrix.db.kernel.PagedIterator;
import matrix.util.MatrixException;

public class QueryIterator extends PagedIterator<BusinessObjectWithSelect> {

    public QueryIterator(List<BusinessObjectWithSelect> objects, int pageSize) {
        super(objects, pageSize);
    }

    /** The objects left in the current page; the page is then used up. */
    public BusinessObjectWithSelectList drainPage() throws MatrixException {
        return new BusinessObjectWithSelectList(takePage());
    }
}
