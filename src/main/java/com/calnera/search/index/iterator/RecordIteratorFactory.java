package com.calnera.search.index.iterator;

import com.ds.apollo.er.crawler.dataset.CrawlDataSet;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.helper.QueryHelper;
import com.calnera.search.index.impl.DataLoader;
import com.calnera.search.index.impl.IndexingContext;
import com.calnera.search.index.iterator.interfaces.IRecordIterator;
import com.calnera.search.index.iterator.partition.PartitionListener;

import java.util.List;

import matrix.util.MatrixException;

/**
 * Default factory for all the Record iterators
 */
public final class RecordIteratorFactory {

    /**
     * Partition based record iterator
     * A partition based record iterator does not process: lattice enrichment, filtering, where clause, orderBys
     *
     * @param crawlerCfg
     * @param indexingCtx the indexing context
     * @param dataLoaderFactory
     * @param partitionListener the partition lister
     * @param partitionType the type of the partition for which the records need to be processed
     * @return a {@link PartitionRecordIterator}
     */
    public static final IRecordIterator makePartitionBasedIterator(CrawlerConfig crawlerCfg, IndexingContext indexingCtx,
            DataLoader.Factory dataLoaderFactory,
            PartitionListener partitionListener, CrawlDataSet.PartitionType partitionType) throws MatrixException, InterruptedException {
        // The partition listener and partition type decide which records this iterator yields. No
        // where clause or type exclusion is applied here.
        return new PartitionRecordIterator.Builder(crawlerCfg, indexingCtx,
                dataLoaderFactory, partitionListener, partitionType).build();
    }

    /**
     * Unlike the partition-based iterators, this one does apply a where clause: it limits the
     * records to the given physical ids and skips the excluded types.
     */
    public static final IRecordIterator makeEventMonitorBasedIterator(CrawlerConfig crawlerCfg, IndexingContext indexingCtx,
            DataLoader.Factory dataLoaderFactory, List<String> physicalIds, List<String> excludedTypes) throws MatrixException, InterruptedException {
        RecordIterator.Builder builder = new RecordIterator.Builder(crawlerCfg,
                indexingCtx, dataLoaderFactory);
        // The where clause is built from the physical ids before the excluded types are set. Both
        // must be set on the builder before build() is called.
        builder.withWhereClause(QueryHelper.generateWhereExpressionWithMatchListForPhysicalIDs(physicalIds));
        builder.withExcludedTypes(excludedTypes);
        return builder.build();
    }

    /**
     * MIB partition based record iterator
     *
     * @param crawlerCfg
     * @param indexingCtx the indexing context
     * @param dataLoaderFactory
     * @param partitionListener the partition lister
     * @param partitionType the type of the partition for which the records need to be processed
     * @return a {@link MIBPartitionRecordIterator}
     */
    public static final IRecordIterator makeMIBPartitionBasedIterator(CrawlerConfig crawlerCfg, IndexingContext indexingCtx,
            DataLoader.Factory dataLoaderFactory,
            PartitionListener partitionListener, CrawlDataSet.PartitionType partitionType) throws MatrixException, InterruptedException {
        return new MIBPartitionRecordIterator.Builder(crawlerCfg, indexingCtx,
                dataLoaderFactory, partitionListener, partitionType).build();
    }

    /**
     * Default private constructor
     */
    private RecordIteratorFactory() {
        // Never instantiated; only the static factory methods are meant to be used.
        super();
    }
}
