/* Stand-in for the PLM kernel API (matrix.db): the parameters of a content id query, run by exec(). */
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class ContentIDQueryParams extends QueryParamsBase<ContentIDQueryParams> {

    private ContentIDQueryIterator.QueryKind kind = ContentIDQueryIterator.QueryKind.bocontent;
    private final StringList physicalIDs = new StringList();

    private ContentIDQueryParams() {
    }

    public static ContentIDQueryParams getParams() {
        return new ContentIDQueryParams();
    }

    @Override
    protected ContentIDQueryParams self() {
        return this;
    }

    public ContentIDQueryParams setKind(ContentIDQueryIterator.QueryKind kind) {
        this.kind = kind;
        return this;
    }

    /** Adds a physical id whose contents are queried. */
    public ContentIDQueryParams setPhysicalID(String physicalID) {
        physicalIDs.add(physicalID);
        return this;
    }

    /** The physical ids whose contents are queried (modifiable). */
    public StringList getPhysicalIDs() {
        return physicalIDs;
    }

    /**
     * Always throws here, whereas the kernel API runs the query.
     */
    public ContentIDQueryIterator exec(Context context) throws MatrixException {
        throw Kernel.unsupported("content id queries (" + kind + ")");
    }
}
