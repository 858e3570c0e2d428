/*
 * Declares the two steps applied to each result page: filterBORel keeps the items of page R that
 * pass the filter, and loadSelectData turns those kept items into RecentObject entries.
 */
package com.calnera.search.recentcontent;

import com.calnera.search.index.config.IndexedVault;
import com.calnera.search.recentcontent.filter.IDFilter;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

public interface IDataProcessor<R, S>
{
    public List<S> filterBORel(Context ctx, IndexedVault indexedVaultDetails, R idList, IDFilter filter , 
               Map<String, String> mandatoryFields, boolean useSearchable);
           
    /**
     * The field maps are keyed by field name, and mandatoryFields gives the select expression used
     * to read each name.
     */
    public List<RecentObject> loadSelectData(Context ctx, IndexedVault indexedVaultDetails, 
            SimpleDateFormat smf, List<S> boWithSelectList,
            Map<String, String> mandatoryFields, Map<String, String> basicFields, 
            Map<String, String> supportedFields,
            Map<String, String> ds6wPredicate);

}
