/*
 * Runs a pool of worker threads. Each worker takes chunks of object IDs from an ID queue, forwards
 * each one unchanged to a results queue, and then fills in the chunk's result by loading its IDs
 * with a data loader borrowed from a pool. Subclasses must supply that loader pool. When a chunk
 * of several IDs fails with an IndexingDataLoadingException, the chunk goes to an exception
 * handler with this object as callback. retry then splits the chunk into single-ID chunks, reloads
 * each one and merges the ones that succeed back into the original chunk.
 */
package com.calnera.search.index.iterator.consumer;

import com.calnera.search.exception.ExceptionHandler;
import com.calnera.search.exception.ExceptionReport;
import com.calnera.search.exception.IExceptionCallback;
import com.calnera.search.exception.IndexingDataLoadingException;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.impl.DataLoader;
import com.calnera.search.index.impl.DataLoaderPool;
import com.calnera.search.index.impl.Record;
import com.calnera.search.index.iterator.bean.Chunk;
import com.calnera.search.index.iterator.bean.LatticeBean;
import com.calnera.search.index.iterator.bean.NamedThreadFactory;
import com.calnera.search.index.iterator.interfaces.IConsumer;
import com.calnera.search.index.iterator.producer.ProducerImpl;
import com.calnera.search.monitoring.FTSUsageMonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConsumerImpl implements IConsumer, IExceptionCallback {
  private final static Logger logger = LoggerFactory.getLogger(ConsumerImpl.class);
  private final static String MONITORING_SEPARATOR ="; ";

  protected CrawlerConfig crawlerCfg;
  protected final int indexDurationWarning;

  protected ExecutorService executor;
  protected BlockingQueue<Object> idsQueue;
  protected BlockingQueue<Object> resultsQueue;
  /**
   * This is not assigned here; each subclass must set it before any non-empty chunk reaches
   * loadResults, which borrows a loader from it.
   */
  protected DataLoaderPool loaderPool;

  protected int numOfThreads;

  /**
   * Shared by all instances and incremented for each non-empty chunk that createChunks builds, so
   * every split chunk gets a new ID.
   */
  private static int chunkId = 0;

  public ConsumerImpl(CrawlerConfig crawlerCfg,
                      BlockingQueue<Object> idsQueue, BlockingQueue<Object> resultsQueue,
                      int numOfThreads, String consumerId) throws MatrixException {
    this.crawlerCfg = crawlerCfg;
    this.indexDurationWarning = this.crawlerCfg.getIndexDurationWarning();
    this.idsQueue = idsQueue;
    this.resultsQueue = resultsQueue;
    // The pool has as many threads as startUpConsumer submits workers, so each worker holds one
    // thread for its whole life.
    this.executor = Executors.newFixedThreadPool(numOfThreads, new NamedThreadFactory(consumerId));
    this.numOfThreads = numOfThreads;
  }

  public void startUpConsumer(){
    for (int i = 0; i < this.numOfThreads; i++) {
      executor.submit(new Runnable() {
        @Override
        public void run() {
          // Workers keep looping past the end-of-stream marker and stop only when interrupted, for
          // example by shutdownNow in a subclass's shutDownConsumer.
          for (;;) {
            if (Thread.interrupted()) {
              logger.debug("Thread:{} was interrupted. Shutting down consumer!!!", Thread.currentThread().getName());
              break;
            }
            Object object=consumeFromQueue();
            //object can only be Chunk or END OF STREAM marker
            processQueueElement(object);
          }
        }
      });
    }
  }

  public Object consumeFromQueue() {
    Object obj=null;
    // Holding the lock across both take and put keeps chunks in the results queue in the order
    // they left the ID queue, even though their results are filled in later and in parallel.
    synchronized (idsQueue) {
        try {
          obj = this.idsQueue.take();
          this.resultsQueue.put(obj);
        } catch (InterruptedException e) {
          // On interrupt obj stays null, which processQueueElement ignores, and the restored flag
          // makes the worker loop exit at its next check.
          Thread.currentThread().interrupt();
        }
      }
    return obj;
  }

    public void processQueueElement(Object object){
    if(object instanceof Chunk) {
      //process Chunk
      this.loadResults((Chunk)object);
      logger.debug("Processing Chunk: {}", ((Chunk)object).getChunkId());
    }
    else if(object == ProducerImpl.END_OF_STREAM_MARKER) {
      logger.info("Found End-Of-Stream in ID Queue");
    }
  }

   public void loadResults(Chunk chunk) {
    List<LatticeBean> ids=chunk.getIDList();
    // An empty ID list gives a null result, which retry and mergeChunks treat as not loaded.
    if(ids.isEmpty()) {
      chunk.setResult(null);
    }else{
      DataLoader dataLoader = this.loaderPool.getLoader();
      try {
        long startTime=System.currentTimeMillis();
          Record[] records = dataLoader.load(this.indexDurationWarning, ids);
          chunk.setResult(records);
        long duration = (System.currentTimeMillis() - startTime);
      Object[] statsInput = {ids.size(), duration};
      logger.info("IndexStats :::: loadResults: {}; {}", statsInput);
      FTSUsageMonitor.addMonitoringStats("IndexStats :::: loadResults: " + ids.size() + MONITORING_SEPARATOR + duration);
      } catch(MatrixException e) {
        List<String> objectIdList=new ArrayList<>();
        for(LatticeBean id:ids) {
          objectIdList.add(id.getObjectID());
        }
        ExceptionReport exceptionReport=new ExceptionReport(objectIdList.toArray(new String[0]),chunk,e);
        // Only chunks of several IDs that fail with IndexingDataLoadingException go to the
        // handler; with any other exception type the report itself becomes the chunk's result.
        if(ids.size() > 1) {
          if ( e instanceof IndexingDataLoadingException) {
            // The loader goes back to the pool before the report is made, so it is free while the
            // report is handled, and setting it to null stops the finally block from returning it
            // a second time.
            if(dataLoader != null){
              this.loaderPool.putLoader(dataLoader);
              dataLoader=null;
            }
            ExceptionHandler.getNewHandler().report(exceptionReport,this);
          } else {
            logger.error("Error while loading ids:{} ", ids, e);
            chunk.setResult(exceptionReport);
          }
        }else if(ids.size() == 1){
          if ( e instanceof IndexingDataLoadingException) {
            logger.error("Found errors when loading index data for the id: {} \nException:", ids, e);
          } else {
            logger.error("Error while loading the id:{} ", ids, e);
          }
          chunk.setResult(exceptionReport);
        }
      } finally {
        if(dataLoader != null) {
          this.loaderPool.putLoader(dataLoader);
        }
      }
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
   public void retry(Object object, int counter, Object[] data) {
    ExceptionReport exceptionReport=(ExceptionReport)object;
    Chunk chunk=(Chunk)exceptionReport.getChunkObject();
    List<LatticeBean> objects=chunk.getIDList();
    List<Chunk> failedChunks=createChunks(chunk.getIDList(), objects.size());
    List<Chunk> succeededChunks=new ArrayList<>(failedChunks.size());
    for(Chunk failedChunk:failedChunks) {
      this.loadResults(failedChunk);
      Object failedResult=failedChunk.getResult();
      if(failedResult != null && failedResult instanceof Record[]){
        succeededChunks.add(failedChunk);
      }
    }
    if(! succeededChunks.isEmpty()) {
      Chunk mergedChunk = mergeChunks(succeededChunks, chunk.getChunkId());
      chunk.setResult(mergedChunk.getResult());
    }else{
      List<String> objectIdList=new ArrayList<String>();
      for(LatticeBean id:objects) {
        objectIdList.add(id.getObjectID());
      }
      MatrixException matrixException=new MatrixException("Data loading failed for this entire chunk!!!");
      ExceptionReport report=new ExceptionReport(objectIdList.toArray(new String[0]),chunk,matrixException);
      chunk.setResult(report);
    }
  }

  public void terminate() {
    // do nothing
  }

   /**
    * Splits ids into numOfChunks contiguous sublists whose sizes differ by at most one, and the
    * first totalSize % numOfChunks of them get one extra ID. With 10 IDs and 3 chunks, chunkSize
    * is 3 and the remainder is 1, giving the ranges 0–4, 4–7 and 7–10. If numOfChunks is larger
    * than the number of IDs, chunkSize is 0 and the trailing empty sublists are skipped.
    */
   public List<Chunk> createChunks(List<LatticeBean> ids, int numOfChunks) {
    List<Chunk> chunks=new ArrayList<>();
    final int totalSize=ids.size();
    final int chunkSize=totalSize / numOfChunks;
    int remainderSize=totalSize % numOfChunks;
    int index=0;
    for(int i=0;i<numOfChunks;i++) {
      int chunkEndIndex=index + chunkSize;
      if( remainderSize > 0) {
        chunkEndIndex=chunkEndIndex + 1;
        remainderSize--;
      }
      List<LatticeBean> chunkIDs=ids.subList(index, chunkEndIndex);
      index=chunkEndIndex;
      if(! chunkIDs.isEmpty()) {
        Chunk chunk=new Chunk(chunkIDs, ++chunkId);
        chunks.add(chunk);
      }
    }
    return chunks;
  }

   /**
    * Builds one chunk from only those inputs whose result is a Record array, joining their IDs and
    * records in input order. The objectId argument becomes the merged chunk's ID.
    */
   public Chunk mergeChunks(List<Chunk> chunks, int objectId) {//NOSONAR
    List<LatticeBean> mergedObjects=new ArrayList<>();
    List<Record> mergedFailedRecord=new ArrayList<>();
    for(Chunk chunk:chunks) {
      Object result=chunk.getResult();
      if(result != null && result instanceof Record[]){
        mergedObjects.addAll(chunk.getIDList());
        Record[] failedRecords=(Record[])result;
        for(Record failedRecord:failedRecords) {
          mergedFailedRecord.add(failedRecord);
        }
      }
    }
    Chunk mergedChunk=new Chunk(mergedObjects, objectId);
    mergedChunk.setResult(mergedFailedRecord.toArray(new Record[mergedFailedRecord.size()]));
    return mergedChunk;
  }
}
