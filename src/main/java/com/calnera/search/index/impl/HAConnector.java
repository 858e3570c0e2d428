package com.calnera.search.index.impl;

import com.calnera.search.index.config.CrawlerConfig;

import java.util.List;

import matrix.util.MatrixException;

/**
 * Implementations supply the vault list, the crawler configuration, a Synchronizer per vault name,
 * and the latest checkpoint across slaves for a sync key; the two Synchronizer factories and the
 * two checkpoint methods each come as a pair.
 */
public interface HAConnector {

    /**
     * Append to the list all serials required to access the vaults
     * @param list the list to fill
     */
    void fillVaultList(List<IndexerImplXL.VaultWithStats> list);

    /**
     * Returns crawler configuration
     * @return CrawlerConfig
     */
    CrawlerConfig getConfig();

    /**
     * Returns a Synchronizer
     * @param vault the vault name
     * @return Synchronizer
     * @throws MatrixException
     */
    Synchronizer createSynchronizer(String vault) throws MatrixException;

    /** Synchronizer local thread, used to store checkpoint stats and deltacrawl thanks to a CV query, in a LT for performance optimization */
    Synchronizer createSynchronizerLocalThread(String vault) throws MatrixException;

    /**
     * computes the "latest" checkpoint across slaves for the given synckey.
     * @param synckey the sync key
     * @return the latest checkpoint
     */
    String computeMaxCheckpoint(String synckey);

    /**
     * computes the "latest" checkpoint across slaves for the given synckey with a critical GET that updates the checkpoint cache.
     * @param synckey the sync key
     * @return the latest checkpoint
     */
    String computeThreadSafeCheckpoint(String synckey);

    /**
     * Unlike the checkpoint methods above, this takes no sync key, so the prefix cannot vary by
     * key.
     */
    public String computeCheckpointPrefix();

}
