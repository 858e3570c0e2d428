package com.calnera.search.index.impl;

import com.ds.apollo.er.crawler.dataset.CrawlDataSet;
import com.ds.apollo.er.crawler.dataset.CrawlDataSet.PartitionType;
import com.exalead.papi.helper.PushAPI;
import com.exalead.papi.helper.PushAPIException;

import java.util.EnumSet;
import java.util.List;

import matrix.util.MatrixException;

/**
 * Synchronizes the objects, relationships and access lists of the database with the index.
 * One synchronizer is created by a {@link HAConnector} and driven by the {@link SynchronizationEngine}.
 */
public interface Synchronizer {

    /**
     * Releases the resources held by this synchronizer.
     */
    void close();

    /**
     * @return true if the synchronizer runs an "update searchindex" operation
     */
    boolean update();

    /**
     * Synchronizes one vault for one lattice type.
     *
     * @param papi the push API to post to
     * @param vinfo the checkpoints and event monitor information of the vault
     * @param latticeTypeProcessor the lattice type to synchronize
     * @param types the partition types to process
     * @return the last indexed date
     * @throws PushAPIException if the synchronization fails
     */
    String synchronizeVault(PushAPI papi, SXICrawlVaultInfo vinfo, LatticeTypeProcessor latticeTypeProcessor,
            EnumSet<CrawlDataSet.PartitionType> types) throws PushAPIException;

    /**
     * Synchronizes all access lists modified since the given checkpoint.
     *
     * @param papi the push API to post to
     * @param startTime the current access checkpoint
     * @param nextAccessCheckPoint the checkpoint query (local date) to crawl from
     * @param newCheckpoint the checkpoint to set once done
     * @param serialCheckPoint the serial checkpoint to set once done
     * @param checkPointPrefix the tenant prefix of the checkpoints
     */
    void synchronizeAccess(PushAPI papi, String startTime, String nextAccessCheckPoint, String newCheckpoint,
            String serialCheckPoint, String checkPointPrefix);

    /**
     * Synchronizes the access lists as a vault-like crawl.
     *
     * @param papi the push API to post to
     * @param vinfo the checkpoints and event monitor information of the access lists
     * @param latticeTypeProcessor the lattice type to synchronize
     * @throws PushAPIException if the synchronization fails
     */
    void synchronizeAccess(PushAPI papi, SXICrawlVaultInfo vinfo, LatticeTypeProcessor latticeTypeProcessor)
            throws PushAPIException;

    /**
     * Builds, in the background, the content data sets of the MIB vault.
     *
     * @param executor the executor running the data set creation
     * @param papi the push API to post to
     * @param allSXICrawlVaultInfo the vaults being crawled
     * @param checkPointPrefixes the checkpoint prefixes of the lattice types to build
     * @throws MatrixException if the data set creation cannot be started
     */
    void synchronizeMIBDataSets(SXIThreadPoolExecutor executor, PushAPI papi, List<SXICrawlVaultInfo> allSXICrawlVaultInfo,
            List<String> checkPointPrefixes) throws MatrixException;

    /**
     * Builds, in the background, the data sets of the vaults.
     *
     * @param executor the executor running the data set creation
     * @param papi the push API to post to
     * @param allSXICrawlVaultInfo the vaults being crawled
     * @param checkPointPrefixes the checkpoint prefixes of the lattice types to build
     * @throws MatrixException if the data set creation cannot be started
     */
    void synchronizeDataSets(SXIThreadPoolExecutor executor, PushAPI papi, List<SXICrawlVaultInfo> allSXICrawlVaultInfo,
            List<String> checkPointPrefixes) throws MatrixException;

    /**
     * Indexes one partition of a data set.
     *
     * @param papi the push API to post to
     * @param vault the vault of the data set
     * @param previousCheckPointValue the checkpoint value the data set was built from
     * @param dataSetId the data set id
     * @param partitionId the partition id
     * @param type the partition type
     * @param checkPointPrefix the name of the parent process
     * @param latticeTypeProcessor the lattice type of the data set
     * @return the indexing result
     * @throws MatrixException if the partition cannot be indexed
     */
    IndexingResult synchronizePartition(PushAPI papi, String vault, String previousCheckPointValue, String dataSetId,
            String partitionId, PartitionType type, String checkPointPrefix, LatticeTypeProcessor latticeTypeProcessor)
            throws MatrixException;

    /**
     * Records that the crawl runs from a start date given by the user.
     */
    void setStartDateOverride();

    /**
     * Records that errors were found during the synchronization.
     */
    void setErrorsFound();
}
