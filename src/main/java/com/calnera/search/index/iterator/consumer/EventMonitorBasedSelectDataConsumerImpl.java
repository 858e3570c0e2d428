/*
 * Consumer whose data loaders live in a pool shared through the indexing context, which also sets
 * the thread count. On construction it tops that pool up with loaders built on the context's
 * database contexts. Shutting it down stops only its worker threads.
 */
package com.calnera.search.index.iterator.consumer;

import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.config.LatticeObjectIndexedType;
import com.calnera.search.index.impl.DataLoader;
import com.calnera.search.index.impl.IndexingContext;
import com.calnera.search.monitoring.FTSUsageMonitor;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventMonitorBasedSelectDataConsumerImpl extends ConsumerImpl {

  private final static Logger logger = LoggerFactory.getLogger(EventMonitorBasedSelectDataConsumerImpl.class);

  public EventMonitorBasedSelectDataConsumerImpl(IndexingContext context, CrawlerConfig crawlerCfg,
                                                 DataLoader.Factory loaderFactory,
                                                 StringList selectAttributes,
                                                 Map<LatticeObjectIndexedType, Set<String>> relSchemas,
                                                 boolean optimizedRetreivel,
                                                 BlockingQueue<Object> idsQueue, BlockingQueue<Object> resultsQueue,
                                                 String consumerId)
          throws MatrixException {
    super(crawlerCfg, idsQueue, resultsQueue, context.getNumberOfThreads(), consumerId);
    this.initializeDataLoaders(context, loaderFactory, selectAttributes, relSchemas, optimizedRetreivel);
  }

  /**
   * Each loader is built on its own context, so ctxs must hold at least numOfThreads entries.
   * Failures are collected per index, so every context is tried before the first error is
   * rethrown, after the consumer has been shut down.
   */
  public void initializeDataLoaders(IndexingContext indexContext, DataLoader.Factory loaderFactory,
                                        StringList selectAttributes, Map<LatticeObjectIndexedType, Set<String>> relSchemas,
                                        boolean optimizedRetreivel) throws MatrixException {
      this.loaderPool = indexContext.getLoaderPool();
    Context[] ctxs = indexContext.getCtxs();
    DataLoader dataLoader;
    MatrixException[] exceptions = new MatrixException[numOfThreads];//NOSONAR
    long startTime;
    for(int i=0;i<this.numOfThreads;i++) {
      exceptions[i]=null;
      Context ctx=ctxs[i];
      try {
        // the shared pool may already be filled by an earlier consumer
        if (this.loaderPool.getSize() != numOfThreads) {
          ctx.start(false);
          ctx.commit();
          startTime = System.currentTimeMillis();
          dataLoader = loaderFactory.makeDataLoader(ctx, optimizedRetreivel, selectAttributes, relSchemas, true);
          long duration = (System.currentTimeMillis() - startTime);
          Object[] statsInput = {duration};
          logger.info("IndexStats :::: initDataLoader: {}", statsInput);
          FTSUsageMonitor.addMonitoringStats("IndexStats :::: initDataLoader: " + duration);
          this.loaderPool.add(dataLoader);
        }
      }catch(MatrixException e) {//NOSONAR
        exceptions[i]=e;
      }
    }

    for(MatrixException e:exceptions) {//NOSONAR
      if(e != null) {
        logger.error("Exception!!!", e);
        this.shutDownConsumer();
        throw e;
      }
    }
  }

    /**
     * Gives the workers 10 ms to finish and then interrupts them; a worker blocked in take leaves
     * through the interrupt handling in consumeFromQueue. The shared loader pool and the contexts
     * are left untouched.
     */
    public void shutDownConsumer() throws MatrixException {
      this.executor.shutdown();
      try {
        if (!this.executor.awaitTermination(10, TimeUnit.MILLISECONDS)) {
          logger.debug("Calling shutdownNow");
          this.executor.shutdownNow();
        }
      } catch (InterruptedException ex) {
        this.executor.shutdownNow();
        Thread.currentThread().interrupt();
      }
    }
}
