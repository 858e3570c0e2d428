/* Stand-in for the PLM kernel API (matrix.db): the common settings of the kernel's query parameter objects (fluent setters). */
package matrix.db;

import matrix.util.StringList;

public abstract class QueryParamsBase<T extends QueryParamsBase<T>> {

    /** Which objects a query sees beyond the context's own scope: MIB branches, or all. */
    public enum QueryScope {
        MIB, ALL
    }

    String typePattern = "*";
    String revisionPattern = "*";
    String vaultPattern = "*";
    String whereExpression = "";
    StringList whereParams = new StringList();
    int pageSize = 1000;
    boolean substitute;
    StringList selectStatements = new StringList();
    StringList orderbys = new StringList();
    QueryScope queryScope;
    TransactionParameters transactionParams;

    protected abstract T self();

    public String getTypePattern() {
        return typePattern;
    }

    public T setTypePattern(String typePattern) {
        this.typePattern = typePattern;
        return self();
    }

    public T setRevisionPattern(String revisionPattern) {
        this.revisionPattern = revisionPattern;
        return self();
    }

    public T setVaultPattern(String vaultPattern) {
        this.vaultPattern = vaultPattern;
        return self();
    }

    public T setWhereExpression(String whereExpression) {
        this.whereExpression = whereExpression;
        return self();
    }

    /** The values of $1, $2, ... in the where expression. */
    public T setWhereParams(StringList whereParams) {
        this.whereParams = whereParams;
        return self();
    }

    public T setPageSize(int pageSize) {
        this.pageSize = pageSize;
        return self();
    }

    /** Whether the content of square brackets in the selects is substituted (symbolic names). */
    public T setSubstitute(boolean substitute) {
        this.substitute = substitute;
        return self();
    }

    public T setSelectStatements(StringList selectStatements) {
        this.selectStatements = selectStatements;
        return self();
    }

    public T setSelectStatements(String[] selectStatements) {
        return setSelectStatements(StringList.create(selectStatements));
    }

    public T setOrderbys(StringList orderbys) {
        this.orderbys = orderbys;
        return self();
    }

    public T setQueryScope(QueryScope queryScope) {
        this.queryScope = queryScope;
        return self();
    }

    public T setTransactionParams(TransactionParameters transactionParams) {
        this.transactionParams = transactionParams;
        return self();
    }
}
