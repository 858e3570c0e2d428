/*
 * Receives file events from FCS and hands checked-out files to a background consumer through a
 * blocking queue. fileAvailable changes the path to forward slashes and queues a PathSize. The
 * consumer thread, started by the constructor, takes those entries and calls back into the
 * abstract hooks that subclasses implement for conversion, results, errors and cleanup.
 * waitForConsumerTermination queues POISON to end that loop and joins the thread, so it belongs
 * after the last file has been queued.
 */
package com.calnera.search.index.file;

import com.lanvebex.derived_object.FCSParams;
import com.calnera.client.fcs.LocalFileSource;
import com.calnera.search.index.file.converter.AbsConverterToConsobox;
import com.calnera.search.index.file.converter.ConverterAnswer;
import com.calnera.search.index.file.converter.ConverterAnswer.InStream;
import com.calnera.search.index.file.converter.ConverterAnswer.NoLocalConverterAnswer;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data sources that want to provide info on the local filesystem can extend this class 
 * to work with FCS.
 */
public abstract class FSFAbstractLocalFileSource implements LocalFileSource, Serializable 
{
  private static final long serialVersionUID = 1L;
  
  /**
   * One queued file: its slash-normalized path, the size returned by getCurrentFileSizeInKO, and
   * the correlation id that FCS passed in.
   */
  public static final  class PathSize
  {
    protected PathSize(String path, long sizeinko, String correlationId)
    {
      this.path = path;
      this.sizeinko = sizeinko;
      this.correlationId = correlationId;
    }
    public final String path;
    public final long sizeinko;
    //correlationId is used for correlation between 
    //files that are parts of the same multipart file.
    public final String correlationId;
  }
  static final Logger logger = LoggerFactory.getLogger(FSFAbstractLocalFileSource.class);
  /**
   * Sentinel queued by waitForConsumerTermination; the consumer stops on any entry whose path
   * equals this path, compared by string value rather than identity.
   */
  public static final PathSize POISON =  new PathSize("I wanna taste you but your lips are venomous poison",666,"");
  
  public final FSFConnectionInformation connectionKeys;

  public final String tenant;
  
  public final HashMap<String, FCSParams> fcsParamsMap;
  
  public final String id;
  
  /**
   * Running count of content bytes held in memory; subclasses add to it and reset it when they
   * flush their pending documents.
   */
  protected long totalBytesReadInMemory = 0;
  
  public final BlockingQueue<PathSize> downloadedFiles;
  
  protected final boolean streamResults;
  
  
  private final Thread consumerThread;
  
  FSFAbstractLocalFileSource(final FSFConnectionInformation someConnectionKeys,
      final String theTenant,final HashMap<String, FCSParams> someFcsParamsMap,final String theNowId,
      final BlockingQueue<PathSize> queue, final boolean theStreamResults)
  {
   connectionKeys = someConnectionKeys;
   tenant = theTenant;
   fcsParamsMap = someFcsParamsMap;
   id = theNowId;
   downloadedFiles = queue;
   streamResults = theStreamResults;
   // The consumer shares this queue and streaming flag and starts right away, so an entry can be
   // processed as soon as fileAvailable queues it.
   consumerThread = new Thread(new FSFAbstractLocalFileSourceConsumer(this, queue, streamResults));
   consumerThread.start();
  }
  
 protected abstract void handleFileError(String phyid, String path);
 
 protected abstract void handleCleanup(String path, long localSizeinKOs, String phyid);
 
 public abstract HashMap<String,String> flushConvertedFiles();
 
 protected abstract List<InStream> handleFileAvailable(PathSize path, String phyid, FCSParams params) throws IOException;
 
 protected ConverterAnswer.NoLocalConverterAnswer handleNoLocalConverter(File path,PathSize pathsize,String potentialCorrelationId) throws IOException
 {
  return new NoLocalConverterAnswer(new ConverterAnswer.MissingConverterException("No local converter active."),potentialCorrelationId);
 }
 
 protected abstract void handleConversionResult(ConverterAnswer result, boolean converted, boolean converterAvailable, String phyid, AbsConverterToConsobox converterToConsobox, String correlationId);
 
 protected abstract ConverterAnswer handleException(IOException exe, String path) throws IOException;
 
 
 
 /** 
  * This is the event sent when FCS encounters an error on a file.
  */
 @Override
 public void fileError(HashMap<String, String> errorData, Exception e)
 {
  try
  {
   String path = errorData.get("path");
   // Backslashes become slashes because the phyid lookup splits on '/'; phyid is empty when no
   // path segment matches the id patterns.
   String phyid = FSFAbstractLocalFileSourceConsumer.extractPhyidFromPath(path.replace('\\', '/'));
   
   StringBuilder builder = new StringBuilder();
   for (Object iterable_element : errorData.keySet())
    {
     builder.append(iterable_element + " - " +errorData.get(iterable_element)+"\t");
    }
   FSFAbstractLocalFileSource.logger.error("Error during checkout for job: {} \n Errored File Details: {} \n Corrected Full Path: {}",id,builder,phyid,e);
   handleFileError(phyid,path);
  }
  catch( Exception theException)
  {
   // Any Exception from the lookup, the logging or handleFileError is caught here, so this
   // callback does not throw one back to FCS.
   FSFAbstractLocalFileSource.logger.error("Error updating status!",theException);
  }
 }
 
 @Override
 public void fileAvailable(String path)
 {
  FSFAbstractLocalFileSource.logger.error("com.calnera.search.index.impl.FSFAbstractLocalFileSource.fileAvailable(String) : FCS should never call this.");
 }
 
 @Override
 public void fileAvailable(String path, String correlationId)
 {
  try {
   // The size comes from getCurrentFileSizeInKO, which returns 0 unless a subclass overrides it.
   final PathSize size = new PathSize(path.replace('\\', '/'),getCurrentFileSizeInKO(),correlationId);
   // put blocks while a bounded queue is full; if interrupted, the flag is restored and this file
   // is not queued.
   downloadedFiles.put(size);
  } catch (InterruptedException e)
  {
   Thread.currentThread().interrupt();
   FSFAbstractLocalFileSource.logger.error("com.calnera.search.index.impl.FSFAbstractLocalFileSource.fileAvailable(String, String) : interrupted while waiting : ",e);
  }
 }
 
 @Override
 public abstract void fileStart(String path, long sizeinKOs);
 
 protected long getCurrentFileSizeInKO() {
  return 0;
 }
 
 public void waitForConsumerTermination() {
  // offer does not block; on a full bounded queue it returns false and POISON is not added.
  this.downloadedFiles.offer(POISON);
  try {
   // join returns once the consumer has taken POISON, by which point every entry queued before it
   // has been handled.
   this.consumerThread.join();
  } catch (InterruptedException e) {
   logger.error("com.calnera.search.index.impl.FSFAbstractLocalFileSource.waitForConsumerTermination() : interrupted while waiting : ",e);
  }
 }
 
 /**
  * Supplies the second key for the params lookup; by default it is the correlation id itself.
  */
 public String getNewKey(String someCorrelationId)
 {
  return someCorrelationId;
 }

 /**
  * Hook applied after the params are found, letting a subclass change the path that the consumer
  * then opens; by default the entry is kept as it is.
  */
 protected PathSize correctPath(PathSize candidate, FCSParams fcsParams)
 {
  return candidate;
 }
 
 
 
}
