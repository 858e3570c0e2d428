/* Stand-in for the PLM kernel API (matrix.db): the parameters of a query of content infos, run by exec(). */
package matrix.db;

import matrix.util.MatrixException;

public class ContentIDInfoQueryParams extends QueryParamsBase<ContentIDInfoQueryParams> {

    private ContentIDInfoQueryIterator.QueryKind kind = ContentIDInfoQueryIterator.QueryKind.bocontent;
    private String uuid;

    private ContentIDInfoQueryParams() {
    }

    public static ContentIDInfoQueryParams getParams() {
        return new ContentIDInfoQueryParams();
    }

    @Override
    protected ContentIDInfoQueryParams self() {
        return this;
    }

    public ContentIDInfoQueryParams setKind(ContentIDInfoQueryIterator.QueryKind kind) {
        this.kind = kind;
        return this;
    }

    /** The id of the content whose infos are queried. */
    public ContentIDInfoQueryParams setUUID(String uuid) {
        this.uuid = uuid;
        return this;
    }

    /**
     * Always throws here, whereas the kernel API runs the query.
     */
    public ContentIDInfoQueryIterator exec(Context context) throws MatrixException {
        throw Kernel.unsupported("content info queries (" + kind + " " + uuid + ")");
    }
}
