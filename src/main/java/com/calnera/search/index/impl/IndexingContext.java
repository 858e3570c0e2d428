/*
 * Holds the settings shared by one indexing run: a frame context derived from the caller's, the
 * tenant, vault, lattice type, the full/update/resume flags, the crawler configuration and an
 * optional MQL process pool. The constructor resolves all of these once, including the number of
 * select threads chosen from the mode flags, the MIB flag and whether the context is a tenant.
 * Subclasses implement runIndexing and close, since the class declares AutoCloseable without
 * implementing close. The nested IndexType maps mode flags or a dataset-id prefix to FULL, PARTIAL
 * or UPDATE.
 */
package com.calnera.search.index.impl;

import com.calnera.search.Log;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.helper.ProgressMonitor;
import com.calnera.search.index.iterator.interfaces.IRecordIterator;
import com.calnera.search.index.iterator.partition.PartitionListener;
import com.calnera.search.index.multimql.MQLProcessPool;

import java.time.format.DateTimeFormatter;
import java.util.Objects;

import matrix.db.Context;
import matrix.util.MatrixException;

public abstract class IndexingContext implements AutoCloseable {

    /**
     * Label passed to getFrameContext when this run's context is derived from the caller's.
     */
    private static final String INDEXING_CONTEXT_PREFIX = "IndexingContext-";
    protected final Context context;

    protected final String tenant;

    protected final DateTimeFormatter matrixDateFormatter;

    protected final LatticeType latticeType;

    protected final boolean isFullIndex;

    protected final boolean isUpdateIndex;

    protected final boolean isResumeIndex;

    protected final int numberOfSelectThreads;

    protected final String vault;

    protected final CrawlerConfig crawlerCfg;

    /**
     * Not final; it stays null unless the requested pool size is greater than 1.
     */
    protected MQLProcessPool mqlProcessPool;

    protected final boolean isMIB;

    public IndexingContext(Context context, String vault, LatticeType latticeType, boolean isFullIndex,
                              boolean isUpdateIndex, boolean isResumeIndex, int mqlProcessPoolSize, boolean isMIB) throws MatrixException {

        // The null checks fail fast with the parameter name as the message. Tenant and date format
        // are read from the derived frame context, while crawlerCfg below uses the caller's
        // context.
        this.context = Objects.requireNonNull(context, "context").getFrameContext(INDEXING_CONTEXT_PREFIX);
        this.tenant = Config.getTenant(this.context);
        this.vault = Objects.requireNonNull(vault, "vault");
        this.latticeType = Objects.requireNonNull(latticeType, "latticeType");
        this.isMIB = isMIB;
        // Copies the pattern of the matrix normal date format into a java.time formatter.
        this.matrixDateFormatter = DateTimeFormatter.ofPattern(IndexingUtils.initMxNormalDateFormat(this.context).toPattern());
        this.isFullIndex = isFullIndex;
        this.isUpdateIndex = isUpdateIndex;
        this.isResumeIndex = isResumeIndex;

        // MIB runs use the MIB setting for full or resume and 2 otherwise. Non-MIB runs use the
        // normal setting for full, update or resume and 2 otherwise. Update does not count for
        // MIB, so an MIB update run gets 2.
        final int numberOfSelectThreads;
        if (this.isMIB) {
            numberOfSelectThreads = (this.isFullIndex || this.isResumeIndex) ? getNumOfMIBSelectThreads(this.context) : 2;
        } else {
            numberOfSelectThreads = (this.isFullIndex || this.isUpdateIndex || this.isResumeIndex) ? getNumOfSelectThreads(this.context) : 2;
        }
        // adding more threads for partial(non-update) indexing on supervisor level
        if (!this.isFullIndex && !this.isUpdateIndex && !this.isResumeIndex && !this.context.isTenant()) {
            // Example: a partial run with no mode flags on a non-tenant context uses the
            // configured count instead of 2, while the same run on a tenant context keeps 2.
            this.numberOfSelectThreads = this.isMIB ? getNumOfMIBSelectThreads(this.context) : getNumOfSelectThreads(this.context);
        } else {
            this.numberOfSelectThreads = numberOfSelectThreads;
        }
        Log.BLOGGER.debug(Log.getTenantMarker(this.tenant), "Number of Select Threads responsible for data loader context creation: {}", this.numberOfSelectThreads);

        // Uses the caller's context rather than the frame context.
        this.crawlerCfg = Config.getInstance(context).getCrawlerConfig();

        // A pool size of 0 or 1 creates no pool, and getMQLProcessPool then returns null.
        if (mqlProcessPoolSize > 1) {
            this.mqlProcessPool = MQLProcessPool.loadMQLProcessPool(this.tenant, mqlProcessPoolSize);
        }
    }

    public Context getContext() {
        return context;
    }

    public String getTenant() {
        return tenant;
    }

    public String getVault() {
        return vault;
    }

    public LatticeType getLatticeType() {
        return latticeType;
    }

    public boolean isFullIndex() {
        return isFullIndex;
    }

    public boolean isResumeIndex() {
        return isResumeIndex;
    }

    public boolean isUpdateIndex() {
        return isUpdateIndex;
    }

    public int getNumberOfSelectThreads() {
        return numberOfSelectThreads;
    }

    /**
     * Reads the count from the crawler configuration of the given context; the config object is
     * passed to its own getter.
     */
    protected final int getNumOfSelectThreads(Context context) throws MatrixException {
        CrawlerConfig cc = Config.getInstance(context).getCrawlerConfig();
        return cc.getNumberOfSelectThreads(cc);
    }

    protected final int getNumOfMIBSelectThreads(Context context) throws MatrixException {
        CrawlerConfig cc = Config.getInstance(context).getCrawlerConfig();
        return cc.getNumberOfMIBSelectThreads(cc);
    }

    /**
     * Implemented by subclasses to carry out one run with the settings held here. The iterator,
     * monitor and partition listener are supplied on each call.
     */
    public abstract IndexingResult runIndexing(String indexName, String datasetId,
                                                IRecordIterator rtIterator, ProgressMonitor monitor, PartitionListener partitionListener)
            throws MatrixException;

    public MQLProcessPool getMQLProcessPool() {
        return mqlProcessPool;
    }

    public boolean isMIB() {
        return isMIB;
    }

    public enum IndexType {
        FULL("FULL"),
        PARTIAL("PARTIAL"),
        UPDATE("UPDATE");

        private final String type;
        /**
         * Caches values() so that lookups do not copy the array each time.
         */
        private static final IndexType[] definedIndexTypes = IndexType.values();

        IndexType(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return type;
        }

        /**
         * Exact, case-sensitive match on the type string. Unknown names and null return null,
         * because equals on null is false.
         */
        public static IndexType getIndexType(String typeName) {
            IndexType indexType = null;
            for (IndexType definedType : IndexType.definedIndexTypes) {
                if (definedType.type.equals(typeName)) {
                    indexType = definedType;
                    break;
                }
            }
            return indexType;
        }

        /**
         * Full takes precedence over update. Resume alone, or no flag at all, yields PARTIAL,
         * since isResumeIndex is not consulted.
         */
        public static IndexType getIndexType(boolean isFullIndex, boolean isUpdateIndex, boolean isResumeIndex)
                throws MatrixException {
            IndexType type = null;
            if (isFullIndex) {
                type = IndexType.FULL;
            } else if (isUpdateIndex) {
                type = IndexType.UPDATE;
            } else {
                type = IndexType.PARTIAL;
            }
            return type;
        }

        /**
         * Matches the text before the first underscore, ignoring case: "full_123" gives FULL and
         * "Update" gives UPDATE. A null, empty or unknown prefix is logged and thrown as
         * MatrixException.
         */
        public static IndexType getIndexTypeFromDataSetId(String tenant, String dataSetId) throws MatrixException {
            IndexType indexType = null;
            if (dataSetId != null && !dataSetId.isEmpty()) {
                String[] memberObj = dataSetId.split("_");
                // split drops trailing empty strings, so an id made only of underscores such as
                // "__" gives an empty array and reaches the error branch.
                if (memberObj != null && memberObj.length > 0) {
                    String name = memberObj[0];
                    if (IndexType.FULL.toString().equalsIgnoreCase(name)) {
                        indexType = IndexType.FULL;
                    } else if (IndexType.PARTIAL.toString().equalsIgnoreCase(name)) {
                        indexType = IndexType.PARTIAL;
                    } else if (IndexType.UPDATE.toString().equalsIgnoreCase(name)) {
                        indexType = IndexType.UPDATE;
                    } else {
                        Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to identify index type of datasetId: '{}' for crawling. Input index type: '{}'", dataSetId, name);
                        throw new MatrixException("Unable to identify index type of datasetId: '" + dataSetId + "'" + "for crawling. Input index type: '" + name + "'");
                    }
                } else {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to identify index type of datasetId: '{}' for crawling", dataSetId);
                    throw new MatrixException("Unable to identify index type of datasetId: '" + dataSetId + "'" + "for crawling");
                }
            } else {
                Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to identify index type of datasetId: '{}' for crawling", dataSetId);
                throw new MatrixException("Unable to identify index type of datasetId: '" + dataSetId + "'" +
                        "for crawling");
            }
            return indexType;
        }
    }
}
