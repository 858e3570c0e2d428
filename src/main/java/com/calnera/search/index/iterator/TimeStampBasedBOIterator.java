/*
 * Sets up a producer/consumer pipeline that crawls business objects for indexing. The constructor
 * builds a Query from the vault, types, where clause and modifier. It then starts a select-data
 * consumer and an id producer that share two fair, bounded queues: the producer fills idsQueue,
 * and the consumer reads it and writes to resultsQueue. buildIdQuery may attach an id filter that
 * the producer receives, so it must run before the producer is built. close stops the producer,
 * then the consumer, then the inherited state.
 */
package com.calnera.search.index.iterator;

import com.calnera.search.index.config.BOIndexedType;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.config.LatticeObjectIndexedType;
import com.calnera.search.index.impl.DataLoader;
import com.calnera.search.index.impl.IndexingContext;
import com.calnera.search.index.impl.IndexingModifier;
import com.calnera.search.index.iterator.consumer.TimeStampBasedSelectDataConsumerImpl;
import com.calnera.search.index.iterator.filter.BOIDFilter;
import com.calnera.search.index.iterator.filter.IDFilter;
import com.calnera.search.index.iterator.producer.TimeStampBasedBOIDProducerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

import matrix.db.Context;
import matrix.db.Query;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeStampBasedBOIterator extends Iterator
{
    private CrawlerConfig crawlerCfg ;
    private Context ctx ;
    private IndexingContext indexingCtx ;
    private IDFilter filter;
    private TimeStampBasedSelectDataConsumerImpl selectDataConsumer;
    private TimeStampBasedBOIDProducerImpl boIdProducer;
    /**
     * Type lists with this many entries or more are not written into the query's type pattern; a
     * BOIDFilter matches them instead.
     */
    private final int  SQLizeLen = 250 ;

    private static final Logger logger = LoggerFactory.getLogger(TimeStampBasedBOIterator.class);

    public TimeStampBasedBOIterator(CrawlerConfig crawlerCfg, Context ctx, IndexingContext indexingCtx, String vault, String whereExpression, BOIndexedType[] types, List<String> excludedTypes, String typeName, StringList selectables, String producerWhereExpression, Map<LatticeObjectIndexedType,Set<String>> typeToAttributeMap, DataLoader.Factory factory, IndexingModifier modifier) throws MatrixException {

        this.ctx = ctx;
        this.crawlerCfg = crawlerCfg ;
        this.indexingCtx = indexingCtx;
        // tenant, vault, idsQueue and resultsQueue are inherited fields, set here because both
        // workers built below are given them.
        this.tenant = Config.getTenant(this.ctx);
        this.vault=vault;

        int numberOfIDLoaderThreads=this.indexingCtx.getNumberOfThreads(); //number of threads to launch

        logger.info("Number of Select Threads: {} ", numberOfIDLoaderThreads);

        // Fair queues serve blocked threads in arrival order; capacities come from the crawler
        // config, and ArrayBlockingQueue rejects a capacity below one.
        idsQueue = new ArrayBlockingQueue<>(crawlerCfg.getIdsQueueSize(), true);
        resultsQueue =new ArrayBlockingQueue<>(crawlerCfg.getResultsQueueSize(), true);

        logger.info("IndexStats :::: iteratorQueueSizing : {}; {}; {}; {}; {}; {}",    tenant, vault, numberOfIDLoaderThreads, crawlerCfg.getPageSize(), crawlerCfg.getIdsQueueSize(), crawlerCfg.getResultsQueueSize());

        Query query = buildIdQuery(vault, types, excludedTypes, typeName, whereExpression, modifier);

        // Started before the producer, so consumer threads are already running when the first ids
        // reach idsQueue.
        selectDataConsumer = new TimeStampBasedSelectDataConsumerImpl(ctx, this.indexingCtx, this.crawlerCfg, factory,selectables,typeToAttributeMap ,true,idsQueue,resultsQueue,numberOfIDLoaderThreads,"SelectData");
        selectDataConsumer.startUpConsumer();
        // filter is still null here unless buildIdQuery attached one for a long type list.
        boIdProducer = new TimeStampBasedBOIDProducerImpl(this.ctx,this.indexingCtx,this.crawlerCfg,query,producerWhereExpression, tenant, vault, filter, idsQueue, 1, numberOfIDLoaderThreads,"BO_IDLoader" );
        boIdProducer.startUpProducer();
    }

    /**
     * Merges the modifier's extra clause and excluded types into the where expression, then picks
     * how types are restricted. Included types take priority over typeName and the types array,
     * and any list of SQLizeLen or more entries switches to a filter. Returns the query and may
     * set this.filter as a side effect.
     */
    public Query buildIdQuery (String vaultPattern, BOIndexedType types[], List<String> excludedTypes, String typeName, String whereExpression, IndexingModifier modifier) throws MatrixException
    {
        if(modifier != null)
        {
            if(modifier.getAdditionalWhereClause() != null && !modifier.getAdditionalWhereClause().isEmpty())
            {
                if(whereExpression != null && whereExpression.length() != 0)
                {
                    // Example: where "a==1" and extra clause "b==2" give "a==1 AND ( b==2 )"; a
                    // null or empty where gives "( b==2 )".
                    whereExpression += " AND ";
                }
                else
                {
                    whereExpression = "";
                }
                whereExpression +=  "( "+ modifier.getAdditionalWhereClause()+ " )";
            }
        }
        if (modifier != null)
        {
            if(modifier.getExcludedTypes() != null && !modifier.getExcludedTypes().isEmpty())
            {
                whereExpression = generateTypeExclusionWhereExpression(whereExpression, modifier.getExcludedTypes());
            }
        }
        boolean attachBOFilter = false;
        Query query = new Query();
        query.setVaultPattern(vaultPattern);
        List<String> includeTypes = new ArrayList<>();
        if(modifier != null)
        {
            // includeTypes is whatever the modifier returns, possibly null, or the empty list when
            // there is no modifier.
            includeTypes = modifier.getIncludedTypes();
        }
        if (includeTypes != null && !includeTypes.isEmpty())
        {
            // This covers the short-list case; the long-list case below overwrites it.
            query.setWhereExpression(generateTypeExclusionWhereExpression( whereExpression, excludedTypes));
            if (includeTypes.size() < SQLizeLen)
            {
                query.setBusinessObjectType(joinNames(includeTypes, ","));
            }
            else{
                // With, say, 300 included types, no type pattern is set and excludedTypes stay out
                // of the where; the BOIDFilter receives both lists.
                query.setWhereExpression(whereExpression);
                attachBOFilter = true;
            }
        }
        else if (excludedTypes == null || excludedTypes.size() < SQLizeLen)
        {
            // Reached with no included types and fewer than 250 excluded types, or none.
            // Exclusions go into the where; an empty typeName falls back to joining the types
            // array, and if both are empty no type is set.
            query.setWhereExpression(generateTypeExclusionWhereExpression( whereExpression, excludedTypes) );
            if (typeName.length() > 0)
            {
                query.setBusinessObjectType(typeName);
            }
            else if (types != null && types.length > 0)
            {
                query.setBusinessObjectType(joinNames(types, ","));
            }
        }
        else
        {
            // With 250 or more excluded types, the where keeps only the caller's and modifier's
            // clauses, and the filter does the exclusion.
            query.setWhereExpression(whereExpression);
            attachBOFilter = true;
        }
        if (attachBOFilter)
        {
            this.filter = new BOIDFilter(ctx, excludedTypes, includeTypes);
        }
        return query;
    }
    
    @Override 
    public boolean close() throws MatrixException {
        // The producer is stopped before the consumer, and the inherited close result is returned.
        boIdProducer.shutDownProducer();
        selectDataConsumer.shutDownConsumer();
        return super.close();
    }
}
