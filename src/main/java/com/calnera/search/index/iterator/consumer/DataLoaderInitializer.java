/*
 * Builds a DataLoader through the given factory from settings fixed at construction, timing the
 * factory call and recording the elapsed milliseconds through FTSUsageMonitor. Each initialize
 * call makes a new loader, so one initializer can produce several loaders with the same context,
 * select statements and flags.
 */
package com.calnera.search.index.iterator.consumer;

import com.calnera.search.Log;
import com.calnera.search.index.impl.DataLoader;
import com.calnera.search.monitoring.FTSUsageMonitor;

import java.util.Objects;
import java.util.Set;

import matrix.db.Context;

public class DataLoaderInitializer {
    private final DataLoader.Factory dataLoaderFactory;
    private final Context dataLoaderContext;
    private final Set<String> selectStmts;
    private final boolean substituteSelectsSquareBracketsContent;
    private final boolean loadBusinessObject;

    public DataLoaderInitializer(DataLoader.Factory dataLoaderFactory, Context dataLoaderContext, boolean loadBusinessObject,
                                 Set<String> selectStmts, boolean substituteSelectsSquareBracketsContent) {
        this.dataLoaderFactory = Objects.requireNonNull(dataLoaderFactory, "dataLoaderFactory");
        this.dataLoaderContext = Objects.requireNonNull(dataLoaderContext, "dataLoaderContext");
        this.selectStmts = Objects.requireNonNull(selectStmts, "baseSelectStatements");
        this.substituteSelectsSquareBracketsContent =
                Objects.requireNonNull(substituteSelectsSquareBracketsContent, "substitute");
        this.loadBusinessObject = loadBusinessObject;
    }

    public DataLoader initialize() throws Exception {
        // The elapsed time covers only makeDataLoader. The entry is always added to the monitoring
        // stats, but it is written to the tenant-marked log only when OLOGGER has debug enabled. A
        // factory exception propagates before any stats are recorded.
        long startTimeForCreation = System.currentTimeMillis();
        DataLoader dataLoader =
                dataLoaderFactory.makeDataLoader(dataLoaderContext, this.loadBusinessObject, selectStmts, substituteSelectsSquareBracketsContent);
        String logForCreation = FTSUsageMonitor.createInitDataLoaderLogEntry(System.currentTimeMillis() - startTimeForCreation);
        if(Log.OLOGGER.isDebugEnabled()) {
            Log.BLOGGER.info(Log.getTenantMarker(this.dataLoaderContext),logForCreation);
        }
        FTSUsageMonitor.addMonitoringStats(logForCreation);
       return  dataLoader;
    }
}
