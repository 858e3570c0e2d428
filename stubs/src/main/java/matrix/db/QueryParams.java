/* Stand-in for the PLM kernel API (matrix.db): the parameters of a business object query, run by exec(). */
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class QueryParams extends QueryParamsBase<QueryParams> {

    private QueryParams() {
    }

    public static QueryParams getParams() {
        return new QueryParams();
    }

    @Override
    protected QueryParams self() {
        return this;
    }

    /**
     * Runs the query; scope, substitution and transaction settings do not change the stand-in kernel's answer (the
     * revision patterns scope:mib and scope:ALL do, see Mql).
     */
    public QueryIterator exec(Context context) throws MatrixException {
        return new QueryIterator(Query.find(context, typePattern, "*", revisionPattern, vaultPattern, "*",
                whereExpression, whereParams, false, orderbys, selectStatements), pageSize);
    }
}
