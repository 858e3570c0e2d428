/*
 * Shared base for the ID producers. It holds the contexts, worker pool, filter and outbound queue
 * that a subclass's producer loop uses, and supplies the helpers that loop calls for each page. A
 * subclass reads a page of rows selected with idSelectStatements and passes their physical ids to
 * computeOwnershipVectors in batches. It then turns the allowed rows into LatticeBeans, splits
 * them with createChunks and hands each chunk to addObjectToQueue. END_OF_STREAM_MARKER is the
 * single object queued to end the stream, and the chunk counter is static, so every producer in
 * the JVM shares it.
 */
package com.calnera.search.index.iterator.producer;

import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.impl.IndexingContext;
import com.calnera.search.index.impl.IndexingUtils;
import com.calnera.search.index.iterator.bean.Chunk;
import com.calnera.search.index.iterator.bean.LatticeBean;
import com.calnera.search.index.iterator.bean.NamedThreadFactory;
import com.calnera.search.index.iterator.filter.IDFilter;
import com.calnera.search.index.iterator.interfaces.IProducer;
import com.calnera.search.monitoring.FTSUsageMonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements pre-get of the ids.
 */
public abstract class ProducerImpl implements IProducer {

    protected final CrawlerConfig crawlerCfg;
    protected final Context ctxOV;
    protected final IndexingContext ic;
    protected final int numOfSelectWorkers;
    protected final int numOfIdThreads;
    /**
     * May be null; the subclasses' filter methods then keep every row.
     */
    protected IDFilter filter;
    /**
     * Fixed pool of numOfIdThreads threads named with threadNamePrefix, created in the
     * constructor; subclasses submit their producer task to it and stop it on shutdown.
     */
    protected ExecutorService executor;
    /**
     * Receives both Chunk objects and END_OF_STREAM_MARKER, hence the Object element type.
     */
    protected BlockingQueue<Object> idsQueue;

    /**
     * Field initializers run before any subclass constructor body, so an override of
     * makeIdSelectStatements must not depend on subclass fields; the OV selects cannot be
     * overridden because their factory is final.
     */
    protected final StringList idSelectStatements = makeIdSelectStatements();
    protected final StringList ovSelectStatements = makeOVSelectStatements();

    private static final Logger logger = LoggerFactory.getLogger(ProducerImpl.class);

    public static final String IOV = "iov";
    public static final String DOV = "dov";

    public static final String ID = "id";
    public static final String PHYSICALID = "physicalid";
    public static final String CURRENT = "current";
    public static final String POLICY = "policy";
    public static final String TYPE = "type";

    /**
     * Static and incremented before use, so the first chunk gets 1 and numbering continues across
     * every producer instance instead of restarting per page or per producer.
     */
    private static int chunkId = 0;

    /**
     * Single shared instance put on idsQueue after the last page, or when a failure ends a
     * producer loop.
     */
    public static final Object END_OF_STREAM_MARKER = new Object();

    private final String MONITORING_SEPARATOR = "; ";

    protected String tenant;
    protected String vault;

    /**
     * Constructor
     * @param ctxOV Ownership vector context
     * @param ic - IndexingContext
     * @param crawlerCfg Crawler configuration
     * @param tenant Crawler tenant
     * @param vault Crawler vault
     * @param filter Crawler filter
     * @param idsQueue ID queue
     * @param numOfIdThreads Number of threads used for BO info pre-get
     * @param numOfSelectWorkers Number of workers for parsing of query ID list of pre-get info
     * @param threadNamePrefix Prefix for thread names
     * @throws matrix.util.MatrixException Can throw matrix exception
     */
    public ProducerImpl(Context ctxOV, IndexingContext ic, CrawlerConfig crawlerCfg, String tenant, String vault, IDFilter filter,
                        BlockingQueue<Object> idsQueue, int numOfIdThreads, int numOfSelectWorkers, String threadNamePrefix) throws MatrixException {
        this.numOfIdThreads = numOfIdThreads;
        this.numOfSelectWorkers = numOfSelectWorkers;
        this.crawlerCfg = crawlerCfg;
        this.ctxOV = ctxOV;
        this.ic = ic;
        this.filter = filter;
        this.idsQueue = idsQueue;
        executor = Executors.newFixedThreadPool(numOfIdThreads, new NamedThreadFactory(threadNamePrefix));
        this.tenant = tenant;
        this.vault = vault;
    }

    @Override
    public StringList makeIdSelectStatements() {
        final StringList strings = new StringList(ID);
        strings.add(PHYSICALID);
        strings.add(TYPE);
        strings.add(POLICY);
        strings.add(CURRENT);
        return strings;
    }

    @Override
    public final StringList makeOVSelectStatements() {
        final StringList strings = new StringList();
        strings.add(DOV);
        strings.add(IOV);
        return strings;
    }

    @Override
    public void addObjectToQueue(Object object){
        // put blocks while the queue is full, so a slow taker throttles the producer loop. On
        // interrupt the object is not queued, and the flag is set again so the caller's loop can
        // see it and stop.
        try {
            idsQueue.put(object);
        } catch (InterruptedException iex) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public List<Chunk> createChunks(List<LatticeBean> ids, int numberOfChunks) {
        List<Chunk> listOfChunks = new ArrayList<>();

        // Chunk sizes differ by at most one, because the remainder adds one element to each of the
        // first chunks. For 10 ids and 3 chunks, bulkCount is 3 and remainer is 1, giving [0,4),
        // [4,7) and [7,10). numberOfChunks must be positive; zero throws ArithmeticException here.
        int bulkCount = ids.size() / numberOfChunks;
        int remainer = ids.size() % numberOfChunks;
        int fromIndex = 0;
        int toIndex = 0;
        for (int i = 0; i < numberOfChunks; i++) {
            toIndex = toIndex + bulkCount;
            if (remainer > 0) {
                toIndex++;
                remainer--;
            }
            // subList returns a view backed by ids, so ids must not be structurally changed while
            // the chunks are still in use.
            List<LatticeBean> chunkIds = ids.subList(fromIndex, toIndex);
            fromIndex = toIndex;
            // With fewer ids than chunks the tail ranges are empty: 2 ids in 4 chunks gives sizes
            // 1,1,0,0 and only two Chunk objects. An empty ids list yields an empty result.
            if(!chunkIds.isEmpty()) {
                listOfChunks.add(new Chunk(chunkIds, ++chunkId));
            }
        }
        return listOfChunks;
    }

    @Override
    public void computeOwnershipVectors(Context ctx, List<String> physicalids, String vaultPattern, boolean isBO) {

        // Does nothing unless indexed security is on and there is at least one id; timing and
        // stats are recorded only when it runs.
        if (crawlerCfg.isUseIndexedSecurity() && !physicalids.isEmpty()) {
            long startTime = System.currentTimeMillis();

            if (isBO) {
                Query ownQuery = new Query();
                ownQuery.setVaultPattern(vaultPattern);
                // Restricts the query to the given physical ids; the producers in this package
                // pass at most 300 per call.
                ownQuery.setWhereExpression(IndexingUtils.generateMatchListForPhysicalIDs(physicalids));

                QueryIterator ovIterator = null;
                try {
                    // Selects dov and iov in pages of 1000 rows. Every row is stepped through and
                    // discarded, and the method returns nothing.
                    ovIterator = ownQuery.getIterator(ctx, ovSelectStatements, (short) 1000);
                    while (ovIterator.hasNext()) {
                        ovIterator.next();
                    }
                } catch (MatrixException e) {
                    // Failures are logged and swallowed, so the caller goes on to filter and queue
                    // the page anyway; finally closes the iterator in either case.
                    logger.error("Unable to commit ownership vector context. ", e);
                } finally {
                    if (ovIterator != null) {
                        ovIterator.close();
                    }
                }
            } else {
                // Same steps as the business-object branch, but run as a relationship query.
                RelationshipQuery ownQuery = new RelationshipQuery();
                ownQuery.setVaultPattern(vaultPattern);
                ownQuery.setWhereExpression(IndexingUtils.generateMatchListForPhysicalIDs(physicalids));

                RelationshipQueryIterator ovIterator = null;
                try {
                    ovIterator = ownQuery.getIterator(ctx, ovSelectStatements, (short) 1000);
                    while (ovIterator.hasNext()) {
                        ovIterator.next();
                    }
                } catch (MatrixException e) {
                    logger.error("Unable to commit ownership vector context. ", e);
                } finally {
                    if (ovIterator != null) {
                        ovIterator.close();
                    }
                }
            }

            long spentTime = System.currentTimeMillis() - startTime;
            // Stats fields, separated by "; ": vault pattern, tenant, id count and elapsed
            // milliseconds.
            logger.info("IndexStats :::: computeOwnershipVectors: {}{}{}{}{}{}{}", vaultPattern, MONITORING_SEPARATOR, tenant, MONITORING_SEPARATOR, physicalids.size(), MONITORING_SEPARATOR, spentTime);
            FTSUsageMonitor.addMonitoringStats("IndexStats :::: computeOwnershipVectors: " + vaultPattern + MONITORING_SEPARATOR + tenant + MONITORING_SEPARATOR + physicalids.size() + MONITORING_SEPARATOR + spentTime);
        }
    }
}
