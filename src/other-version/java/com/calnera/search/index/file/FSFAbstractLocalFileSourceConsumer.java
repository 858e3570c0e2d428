/*
 * Runs on its own thread and drains the queue of checked-out files until it takes the POISON
 * entry. For each file it builds a lookup key from the path's id segment and file name, fetches
 * the matching FCSParams, and creates a converter from them. When a local converter exists, each
 * stream that the source opens is converted and its answer passed to handleConversionResult.
 * Without one, the source builds an unconverted answer itself. A failure on one file is logged,
 * and handleCleanup runs for every file taken, so one bad file does not stop the loop.
 */
package com.calnera.search.index.file;

import com.lanvebex.derived_object.FCSParams;
import com.lanvebex.derived_object.logger.FCSSide;
import com.calnera.search.index.file.FSFAbstractLocalFileSource.PathSize;
import com.calnera.search.index.file.converter.AbsConverterToConsobox;
import com.calnera.search.index.file.converter.ConverterAnswer;
import com.calnera.search.index.file.converter.ConverterAnswer.InStream;
import com.calnera.search.index.file.converter.ConverterAnswer.NoLocalConverterAnswer;
import com.calnera.search.index.file.converter.ConverterFactory;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.BlockingQueue;

public class FSFAbstractLocalFileSourceConsumer implements Runnable 
{ 
 private final BlockingQueue<PathSize> queue;
 private final FSFAbstractLocalFileSource source;
 private final boolean streamResults;
 //queue will contain full path to the files.
 public FSFAbstractLocalFileSourceConsumer(FSFAbstractLocalFileSource someSource, BlockingQueue<PathSize> someQueue,boolean theResultsAreStreams)
 {
  source = someSource;
  queue = someQueue;
  streamResults = theResultsAreStreams;
 }

 @Override
 public void run()
 {
  try {
   while(true)
   {
    PathSize path = queue.take();
    if(path.path.equals(FSFAbstractLocalFileSource.POISON.path)) break;
    String phyid = extractPhyidFromPath(path.path);
    try
    {
     // Example: for /root/H/report.v2.pdf, where H is a segment of 32 uppercase hex characters,
     // computeKey returns H/report.pdf.
     final String key = computeKey(path.path);
     // The key built from the path is tried first and the source's key from the correlation id
     // second; if neither is found, an exception is thrown, caught below, and the file is skipped.
     FCSParams fcsParams = getFCSParamsFromMap(source.fcsParamsMap,key,source.getNewKey(path.correlationId));
     path = source.correctPath(path,fcsParams);
     AbsConverterToConsobox converterToConsobox = null;
     boolean converted = false;
     boolean converterAvailable = true;
     //Once we got the params we use the checkout path to get our file to read.
     File checkedOutFile = new File(path.path);
     if(!checkedOutFile.exists())
     {
      FSFAbstractLocalFileSource.logger.error("Unexisting file {}, probably it was deleted between this call and the checkout that happened before !",path.path);
      // continue still runs the finally block, so handleCleanup is also called for a file that no
      // longer exists.
      continue;
     }
     converterToConsobox = ConverterFactory.createInstance(source.fcsParamsMap, fcsParams, path.path,streamResults);
     //If we have a local converter, we use it now.
     ConverterAnswer lookForFCS = null;
     if(StaticConvertAccessor.hasLocalConverter())
     {
      lookForFCS = new ConverterAnswer();
      List<InStream> streamsToConvert = source.handleFileAvailable(path, phyid, fcsParams);
      for (InStream inStream : streamsToConvert)
       {
        try
         {
          // Each stream overwrites lookForFCS; if both the conversion and handleException fail,
          // the earlier value is reported, which is the empty ConverterAnswer or the previous
          // stream's answer.
          lookForFCS = converterToConsobox.getResult(inStream);
          converted = true;
         }
        catch(IOException e)
         {
         	FSFAbstractLocalFileSource.logger.error("Error while converting/scrubbing file to stream: {}",path.path,e);
         	// Once no local converter is active, the shared flag is cleared so that later files
         	// take the no-converter branch, and this result is marked as having no converter.
         	if(!StaticConvertAccessor.hasActiveLocalConverter())
         	{
         	 StaticConvertAccessor.noLocalConverter();
         	 converterAvailable = false;
         	}
         	try {
         	 lookForFCS = source.handleException(e, path.path);
         	} catch (IOException ioe) {
         	 FSFAbstractLocalFileSource.logger.error("Error while handling exception for file : {}",path.path, ioe) ;
         	}
         }
        finally {
         // The stream is closed before its result is passed on, including when the conversion
         // throws.
         inStream.close();
        }
        source.handleConversionResult(lookForFCS, converted, converterAvailable, inStream.phyid, converterToConsobox, path.correlationId);
       }
     }
     else
     {
      //No local converter: the source builds the answer for the file itself.
      NoLocalConverterAnswer localConv =  source.handleNoLocalConverter(checkedOutFile, path, phyid);
      // Each object listed as KO gets its own result call, with converted and converterAvailable
      // both false.
      for (String koObject : localConv.objectsThatAreKO)
       {
        source.handleConversionResult(localConv, converted, false, koObject, converterToConsobox, path.correlationId);
       }
     }
    }
    catch (Exception e1) {
     FSFAbstractLocalFileSource.logger.error("Error during checkout for job: {} \n Corrected Full Path: {} ",source.id,path.path,e1);
    } finally {
     // Runs after success, after a logged failure, or after the skip above; the path is the
     // corrected one only if correctPath was reached.
     source.handleCleanup(path.path,path.sizeinko,phyid);
    }
   }
  }
  catch (InterruptedException e) {
   // Interruption ends the loop, and the flag is restored for the code that owns this thread.
   Thread.currentThread().interrupt();
   FCSSide.log.logger.error("FSFAbstractLocalFileSourceConsumer was interrupted while waiting for tasks !");
  }
 }

 private static FCSParams getFCSParamsFromMap(HashMap<String,FCSParams> fcsParamMap, String primaryKey, String secondaryKey) throws Exception
 {
  FCSParams params = null;
  // A null map or an empty primary key is rejected before any lookup is done.
  if(fcsParamMap == null || primaryKey == null || primaryKey.isEmpty()) throw new Exception("Missing key arg, exiting.");
  if (fcsParamMap.containsKey(primaryKey) || fcsParamMap.containsKey(secondaryKey))
   {
    // The primary key wins when both keys are present; a key that maps to null throws below.
    params = fcsParamMap.get(fcsParamMap.containsKey(primaryKey) ? primaryKey : secondaryKey);
   }
  else throw new Exception("No FCSParam in the fcsParamMap for either key.");
  if(params == null) throw new Exception("FCSParam null.");
  return params;
 }

 public static String extractPhyidFromPath(final String path)
 {
  StringTokenizer tokens = new StringTokenizer(path, "/");
  while(tokens.hasMoreTokens()) 
  {
   String next = tokens.nextToken();
   // A token must be exactly 32 uppercase hex characters or four dot-separated groups of 1 to 5
   // digits; lowercase hex does not match.
   if(next.matches("[A-F0-9]{32}") || next.matches("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}"))
    {
     return next;
    }
  }
  // With no matching segment the result is empty, so computeKey then starts with '/'.
  return "";
 }

 public static String extractFilenameWithExtensionFromPath(final String path)
 {
  int simpleLastIdx = path.lastIndexOf('/');
  if (simpleLastIdx == -1) simpleLastIdx = 0;
  // With no '/' the whole path is kept, and its first character is not removed later.
  String out = path.substring(simpleLastIdx);
  if(out.indexOf('.') != -1)
  {
   String extension = out.substring(out.lastIndexOf('.'));
   // The stem ends at the first dot and only the last extension is appended back, so a.b.c becomes
   // a.c.
   out = out.substring(0, out.indexOf('.'));
   out = out + extension;
  }
  // The substring above still holds the slash, so it is removed here.
  if (out.startsWith("/")) out = out.substring(1);
  return out;
 }

 protected static String computeKey(final String path) {
  return extractPhyidFromPath(path)+"/"+extractFilenameWithExtensionFromPath(path);
 }
 
}
