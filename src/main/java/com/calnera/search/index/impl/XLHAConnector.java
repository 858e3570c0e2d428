package com.calnera.search.index.impl;

import com.calnera.search.Log;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.CrawlerConfig;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Connects the synchronization engine to the XL index servers: gives the vaults to crawl, the crawler
 * configuration, the synchronizers and the checkpoints bounding each crawl.
 */
public class XLHAConnector implements HAConnector {

    final Context ctx;

    final Config config;

    final IndexerImplXL.IndexingState state;

    private final String tenant;

    /** One synchronizer per crawling thread, it keeps the checkpoint stats of its thread */
    private final ThreadLocal<Synchronizer> localSynchronizer = new ThreadLocal<>();

    /**
     * The tenant is read once here and only used as a log marker.
     */
    public XLHAConnector(Context context, Config config, IndexerImplXL.IndexingState state) {
        this.ctx = context;
        this.config = config;
        this.state = state;
        this.tenant = Config.getTenant(context);
    }

    @Override
    public void fillVaultList(List<IndexerImplXL.VaultWithStats> list) {
        // Appends the shared vaults; entries already in the list are kept.
        list.addAll(state.vaults);
    }

    @Override
    public CrawlerConfig getConfig() {
        return config.getCrawlerConfig();
    }

    /**
     * The vault is only logged. Every call returns a new synchronizer over the same context,
     * config and indexing state.
     */
    @Override
    public Synchronizer createSynchronizer(String vault) throws MatrixException {
        if (Log.BLOGGER.isDebugEnabled()) {
            Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Creating synchronizer for vault: {}", vault);
        }
        return new XLSynchronizer(ctx, config, state);
    }

    /**
     * The first call on a thread creates the synchronizer; later calls on that thread return it
     * whatever vault they pass.
     */
    @Override
    public Synchronizer createSynchronizerLocalThread(String vault) throws MatrixException {
        Synchronizer synchronizer = localSynchronizer.get();
        if (synchronizer == null) {
            synchronizer = createSynchronizer(vault);
            localSynchronizer.set(synchronizer);
        }
        return synchronizer;
    }

    /**
     * The crawl covers what was modified up to now: the upper bound is the current database time, in GMT.
     */
    @Override
    public String computeMaxCheckpoint(String synckey) {
        // Stays empty when the database time cannot be read; the error is logged, not thrown.
        String maxCheckpoint = "";
        try {
            maxCheckpoint = IndexingUtils.mxNormalToGMT(ctx, IndexingUtils.now(ctx));
        } catch (MatrixException e) {
            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to compute the max checkpoint for: '{}'", synckey, e);
        }
        if (Log.BLOGGER.isDebugEnabled()) {
            Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Max checkpoint for: '{}' is: {}", synckey, maxCheckpoint);
        }
        return maxCheckpoint;
    }

    /**
     * Turns the earliest checkpoint (GMT) found on the index servers into the date, in the database time zone,
     * the crawl starts from. An empty checkpoint means nothing was indexed yet: the crawl starts from the beginning.
     */
    @Override
    public synchronized String computeThreadSafeCheckpoint(String synckey) {
        // A checkpoint that fails to convert is treated like an empty one, so the crawl restarts
        // from the beginning instead of failing.
        if (synckey == null || synckey.isEmpty()) {
            return "";
        }
        try {
            return IndexingUtils.gmtToLocal(ctx, synckey);
        } catch (Exception e) {
            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to convert checkpoint: '{}' from GMT to local date", synckey, e);
            return "";
        }
    }

    @Override
    public String computeCheckpointPrefix() {
        return IndexingUtils.computeCheckpointPrefix(ctx);
    }
}
