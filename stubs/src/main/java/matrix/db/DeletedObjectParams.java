/* Stand-in for the PLM kernel API (matrix.db): the parameters of a query of deleted objects, run by exec(). */
package matrix.db;

import matrix.util.MatrixException;

public class DeletedObjectParams extends QueryParamsBase<DeletedObjectParams> {

    private String fromDate;
    private String toDate;
    private DeletedObjectIterator.Kind kind = DeletedObjectIterator.Kind.businessobject;
    private boolean includeTenant;

    private DeletedObjectParams() {
    }

    public static DeletedObjectParams getParams() {
        return new DeletedObjectParams();
    }

    @Override
    protected DeletedObjectParams self() {
        return this;
    }

    /** Objects deleted between the dates (kernel date strings, null for open ends). */
    public DeletedObjectParams setFromToDate(String fromDate, String toDate) {
        this.fromDate = fromDate;
        this.toDate = toDate;
        return this;
    }

    public DeletedObjectParams setKind(DeletedObjectIterator.Kind kind) {
        this.kind = kind;
        return this;
    }

    public DeletedObjectParams setIncludeTenant(boolean includeTenant) {
        this.includeTenant = includeTenant;
        return this;
    }

    public DeletedObjectIterator exec(Context context) throws MatrixException {
        throw Kernel.unsupported("queries of deleted objects (" + kind + " from " + fromDate + " to " + toDate
                + (includeTenant ? ", tenant included" : "") + ")");
    }
}
