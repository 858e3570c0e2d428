/*
 * Consumer that owns a private loader pool sized to its thread count and builds one loader per
 * worker on the indexing context's database contexts when it is constructed. Shutting down closes
 * the pool, then shuts down every context and finally stops the worker threads.
 */
package com.calnera.search.index.iterator.consumer;

import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.config.LatticeObjectIndexedType;
import com.calnera.search.index.impl.DataLoader;
import com.calnera.search.index.impl.DataLoaderPool;
import com.calnera.search.index.impl.IndexingContext;
import com.calnera.search.monitoring.FTSUsageMonitor;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeStampBasedSelectDataConsumerImpl extends ConsumerImpl {
  private final static Logger logger = LoggerFactory.getLogger(TimeStampBasedSelectDataConsumerImpl.class);
  /**
   * Loader i is built on ctxs[i], and shutDownConsumer shuts down every non-null entry.
   */
  private final Context[] ctxs;

  public TimeStampBasedSelectDataConsumerImpl(Context ctx, IndexingContext indexingContext,
                                              CrawlerConfig crawlerCfg,
                                              DataLoader.Factory loaderFactory,
                                              StringList selectAttributes,
                                              Map<LatticeObjectIndexedType, Set<String>> relSchemas,
                                              boolean optimizedRetrieval,
                                              BlockingQueue<Object> idsQueue, BlockingQueue<Object> resultsQueue,
                                              int numOfThreads, String consumerId)
          throws MatrixException {
    super(crawlerCfg, idsQueue, resultsQueue, numOfThreads, consumerId);

    // The pool must exist before initializeDataLoaders adds to it, and ctxs must be set before
    // that method reads ctxs[i].
    this.loaderPool=new DataLoaderPool(this.numOfThreads);
    this.ctxs=indexingContext.getCtxs();
    this.initializeDataLoaders(ctx, loaderFactory, selectAttributes, relSchemas, optimizedRetrieval);
  }

  /**
   * Unlike the event-monitor consumer, this builds a loader for every thread index whatever the
   * pool's size. Errors are gathered per index, and the first one is rethrown only after all
   * contexts have been tried and the consumer is shut down.
   */
  public void initializeDataLoaders(Context ctx, DataLoader.Factory loaderFactory,
                                        StringList selectAttributes, Map<LatticeObjectIndexedType, Set<String>> relSchemas,
                                        boolean optimizedRetreivel) throws MatrixException {
    DataLoader dataLoader;
    MatrixException[] exceptions = new MatrixException[numOfThreads];//NOSONAR
    for(int i=0;i<this.numOfThreads;i++) {
      exceptions[i]=null;
      Context ctxObj=ctxs[i];
      try {
        ctxObj.start(false);
        ctxObj.commit();
        long startTime=System.currentTimeMillis();
        dataLoader = loaderFactory.makeDataLoader(ctxObj, optimizedRetreivel, selectAttributes, relSchemas, true);
        long duration = (System.currentTimeMillis() - startTime);
        Object statsInput[] = {duration};
        logger.info("IndexStats :::: initDataLoader: {}", statsInput);
        FTSUsageMonitor.addMonitoringStats("IndexStats :::: initDataLoader: "+duration);
        this.loaderPool.add(dataLoader);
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

  public void shutDownConsumer() throws MatrixException {//NOSONAR
    final MatrixException[] closeError = new MatrixException[1];
    // The close runs through runAsync on the common fork-join pool; its checked MatrixException is
    // caught inside the task and stored in closeError.
    Future<?> f = CompletableFuture.runAsync(new Runnable() {
      @Override
      public void run() {
        try {
          loaderPool.close();//NOSONAR
        } catch (MatrixException e2) {
          closeError[0] = e2;
        }
      }
    });
    try {
      // Waiting here lets the loaders finish closing before the finally block shuts down the
      // contexts under them, unless the wait itself is interrupted.
      f.get();
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    } catch (ExecutionException ex) {
      logger.error("Exception:",ex);
    } finally {
      // Null entries are skipped, so an array that was only partly filled still shuts down.
      for(int i=0;i<this.ctxs.length;i++) {
        if(this.ctxs[i] != null) {
          this.ctxs[i].shutdown();
        }
      }
      // As in the other consumer, the workers get 10 ms before shutdownNow interrupts them out of
      // their loops.
      this.executor.shutdown();
      try {
        if (!this.executor.awaitTermination(10, TimeUnit.MILLISECONDS)) {
          logger.debug("Calling shutdownNow");
          this.executor.shutdownNow();
        }
      } catch (InterruptedException e) {
        this.executor.shutdownNow();
        Thread.currentThread().interrupt();
      }
    }

  }

}
