/*
 * Builds per-vault queries in two steps: getWhereClause produces the filter expression, which
 * buildIdQuery then puts into a query of type R.
 */
package com.calnera.search.recentcontent;

import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.IndexedVault;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IQueryBuilder<R>
{
    public String getWhereClause(Context ctx, Config config, String timeStamp, String vaultName);
    
    public R buildIdQuery(Context ctx, Config config, IndexedVault indexedVaultDetails, 
            String vaultName, List<String> interfaceType, String whereClause, boolean useSearchable) throws MatrixException;
}
