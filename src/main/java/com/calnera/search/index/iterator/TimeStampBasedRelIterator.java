/*
 * Sets up the same producer/consumer crawl pipeline for relationships instead of business objects.
 * The constructor builds a RelationshipQuery, starts a select-data consumer reading idsQueue and
 * writing resultsQueue, then starts a relationship id producer feeding idsQueue. buildIdQuery runs
 * first because it may set the RelIDFilter the producer is given. close shuts the producer, then
 * the consumer, then the inherited state.
 */
package com.calnera.search.index.iterator;

import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.config.LatticeObjectIndexedType;
import com.calnera.search.index.config.RelIndexedType;
import com.calnera.search.index.impl.DataLoader;
import com.calnera.search.index.impl.IndexingContext;
import com.calnera.search.index.impl.IndexingModifier;
import com.calnera.search.index.iterator.consumer.TimeStampBasedSelectDataConsumerImpl;
import com.calnera.search.index.iterator.filter.IDFilter;
import com.calnera.search.index.iterator.filter.RelIDFilter;
import com.calnera.search.index.iterator.producer.TimeStampBasedRelIDProducerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

import matrix.db.Context;
import matrix.db.RelationshipQuery;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeStampBasedRelIterator extends Iterator
{
    private IDFilter filter ;
    private TimeStampBasedSelectDataConsumerImpl selectDataConsumer;
    private TimeStampBasedRelIDProducerImpl relIdProducer;
    private Context ctx ;
    private IndexingContext indexingCtx;
    private CrawlerConfig crawlerCfg ;
    /**
     * Type lists of this size or larger are handled by a RelIDFilter rather than the query's
     * relationship type pattern.
     */
    private final int SQLizeLen = 250;
    private static final Logger logger = LoggerFactory.getLogger(TimeStampBasedRelIterator.class);

    public TimeStampBasedRelIterator(CrawlerConfig crawlerCfg,Context ctx, IndexingContext indexingCtx, String vault, String whereExpression, RelIndexedType[] types, List<String> excludedTypes, String typeName, StringList selectables, String producerWhereExpression, Map<LatticeObjectIndexedType,Set<String>> typeToAttributeMap, DataLoader.Factory factory, IndexingModifier modifier) throws MatrixException
    {
    	this.ctx = ctx;
        this.crawlerCfg = crawlerCfg ;
        this.indexingCtx = indexingCtx;
        // tenant, vault and both queues are inherited fields that the workers built below receive.
        this.tenant = Config.getTenant(this.ctx);
        this.vault=vault;

        int numberOfIDLoaderThreads=this.indexingCtx.getNumberOfThreads(); //Number of threads to launch

        logger.info("Number of Select Threads: {} ", numberOfIDLoaderThreads);

        // Fair, bounded queues; their capacities come from the crawler config and must be at least
        // one.
        this.idsQueue = new ArrayBlockingQueue<>(crawlerCfg.getIdsQueueSize(), true);
        this.resultsQueue = new ArrayBlockingQueue<>(crawlerCfg.getResultsQueueSize(), true);

        logger.info("IndexStats :::: iteratorQueueSizing : {}; {}; {}; {}; {}; {}",    tenant, vault, numberOfIDLoaderThreads, crawlerCfg.getPageSize(), crawlerCfg.getIdsQueueSize(), crawlerCfg.getResultsQueueSize());

        RelationshipQuery query = buildIdQuery(vault, types, excludedTypes, typeName, whereExpression, modifier);

        // The consumer gets false where the business-object iterator passes true, and is started
        // before the producer so it is reading when ids arrive.
        this.selectDataConsumer = new TimeStampBasedSelectDataConsumerImpl(this.ctx, this.indexingCtx,this.crawlerCfg,factory,selectables,typeToAttributeMap,false, idsQueue, resultsQueue, numberOfIDLoaderThreads,"SelectData");
        this.selectDataConsumer.startUpConsumer();
        // filter is null unless buildIdQuery chose the filter path.
        this.relIdProducer = new TimeStampBasedRelIDProducerImpl(this.ctx,this.indexingCtx,this.crawlerCfg, query,producerWhereExpression, tenant, vault, filter, idsQueue, 1, numberOfIDLoaderThreads,"REL_IDLoader");
        this.relIdProducer.startUpProducer();
    }

    /**
     * Builds the where expression from the caller's clause, the modifier's extra clause and the
     * modifier's excluded relationship types, each part ANDed in parentheses. It then sets the
     * relationship type from the included list, typeName or the types array, switching to a
     * RelIDFilter for lists of SQLizeLen or more. May set this.filter.
     */
    public RelationshipQuery buildIdQuery(String vaultPattern, RelIndexedType types[], List<String> excludedTypes, String typeName, String whereExpression, IndexingModifier modifier)throws MatrixException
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
            if(modifier.getExcludedRelTypes() != null && !modifier.getExcludedRelTypes().isEmpty())
            {
                // Unlike the business-object version, modifier exclusions are built separately and
                // appended. Example: where "a==1" and exclusions X give "a==1 AND ( X )".
                String excludesWhereExpression = generateExcludesWhereExpression( modifier.getExcludedRelTypes() );
                if(whereExpression != null && whereExpression.length() != 0)
                {
                    whereExpression += " AND ";
                }
                else
                {
                    whereExpression = "";
                }
                whereExpression +=  "( "+ excludesWhereExpression+ " )";
            }
        }
        boolean attachRelFilter = false;
        RelationshipQuery query = new RelationshipQuery();
        query.setVaultPattern(vaultPattern);
        List<String> includeRelTypes = new ArrayList<>();
        if(modifier != null)
        {
            // May be null if the modifier returns null; the check below treats null like empty.
            includeRelTypes = modifier.getIncludedRelTypes();
        }

        if (includeRelTypes != null && !includeRelTypes.isEmpty())
        {
            // Short-list result; overwritten when the included list has 250 or more entries.
            query.setWhereExpression(generateTypeExclusionWhereExpression( whereExpression, excludedTypes));
            if (includeRelTypes.size() < SQLizeLen)
            {
                query.setRelationshipType(joinNames(includeRelTypes, ","));
            }
            else
            {
                // For example, 300 included types: no type pattern is set, the caller's
                // excludedTypes stay out of the where, and the filter gets both lists.
                query.setWhereExpression(whereExpression);
                attachRelFilter = true;
            }
        }
        else if (excludedTypes == null || excludedTypes.size() < SQLizeLen)
        {
            // With no included types and fewer than 250 excluded ones, or none, exclusions go into
            // the where. An empty typeName falls back to the joined types array, and if both are
            // empty no type is set.
            query.setWhereExpression(generateTypeExclusionWhereExpression( whereExpression, excludedTypes));
            if (typeName.length() > 0)
            {
                query.setRelationshipType(typeName);
            }
            else if (types != null && types.length > 0)
            {
                query.setRelationshipType(joinNames(types, ","));
            }
        }
        else
        {
            // With 250 or more excluded types the where keeps only the merged clauses, and
            // exclusion moves to the filter.
            query.setWhereExpression(whereExpression);
            attachRelFilter = true;
        }
        if (attachRelFilter) {
            this.filter = new RelIDFilter(ctx, excludedTypes, includeRelTypes);
        }
        return query;
    }
    
    @Override
    public boolean close() throws MatrixException {
        // Producer first, then consumer, then the inherited close, whose result is returned.
        this.relIdProducer.shutDownProducer();
        this.selectDataConsumer.shutDownConsumer();
        return super.close();
    }
}
