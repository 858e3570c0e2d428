/* Stand-in for the PLM kernel API (matrix.db): the pages of relationships a query found. */
package matrix.db;

import java.util.List;

import matrix.db.kernel.PagedIterator;
import matrix.util.MatrixException;

public class RelationshipQueryIterator extends PagedIterator<RelationshipWithSelect> {

    public RelationshipQueryIterator(List<RelationshipWithSelect> relationships, int pageSize) {
        super(relationships, pageSize);
    }

    /** The relationships left in the current page; the page is then used up. */
    public RelationshipWithSelectList drainPage() throws MatrixException {
        return new RelationshipWithSelectList(takePage());
    }
}
