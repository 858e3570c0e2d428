/* Stand-in for the PLM kernel API (matrix.db): the parameters of a relationship query, run by exec(). */
package matrix.db;

import matrix.util.MatrixException;

public class RelationshipQueryParams extends QueryParamsBase<RelationshipQueryParams> {

    private RelationshipQueryParams() {
    }

    public static RelationshipQueryParams getParams() {
        return new RelationshipQueryParams();
    }

    @Override
    protected RelationshipQueryParams self() {
        return this;
    }

    /** Runs the query; scope, substitution and transaction settings do not change the stand-in kernel's answer. */
    public RelationshipQueryIterator exec(Context context) throws MatrixException {
        return new RelationshipQueryIterator(RelationshipQuery.find(context, typePattern, vaultPattern,
                whereExpression, whereParams, orderbys, selectStatements), pageSize);
    }
}
