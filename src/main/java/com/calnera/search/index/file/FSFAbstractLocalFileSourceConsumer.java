/*
 * Runs on its own thread, taking PathSize records from the queue until the POISON path arrives,
 * and drives each file through conversion. For each file it builds a phyid/filename key, looks up
 * its FCSParams in the source's map and creates a converter. It then converts the streams returned
 * by handleFileAvailable or, with no local converter, wraps the raw file contents. Each answer
 * goes to FSFLocalFileSource.handleConversionResult, which builds and batches the documents; an
 * error on one file is logged and the loop moves on.
 */
package com.calnera.search.index.file;

import com.lanvebex.derived_object.FCSParams;
import com.lanvebex.derived_object.logger.FCSSide;
import com.calnera.search.Log;
import com.calnera.search.index.file.converter.AbsConverterToConsobox;
import com.calnera.search.index.file.converter.ConverterAnswer;
import com.calnera.search.index.file.converter.ConverterFactory;
import com.calnera.search.log.LogOctreeFCS;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.BlockingQueue;

public class FSFAbstractLocalFileSourceConsumer implements Runnable {
	
	private final BlockingQueue<FSFAbstractLocalFileSource.PathSize> queue;
	private final FSFLocalFileSource localFileSource;
	
	private final boolean streamResults;
	private final String className = FSFAbstractLocalFileSourceConsumer.class.getSimpleName();
	private String tenant;

	public FSFAbstractLocalFileSourceConsumer(String tenant, FSFLocalFileSource localFileSource, BlockingQueue<FSFAbstractLocalFileSource.PathSize> queue, boolean streamResults) {
		super();
		this.tenant = tenant;
		this.localFileSource = localFileSource;
		this.queue = queue;
		this.streamResults = streamResults;
	}

	@Override
	public void run() {
		
		try {
			while (true) {
				// take blocks until a record is available; an interruption here ends the whole
				// loop through the outer catch.
				final FSFAbstractLocalFileSource.PathSize ps = queue.take();
				if (ps.path.equals(FSFAbstractLocalFileSource.POISON.path)) break;

				String phyid = extractPhyidFromPath(ps.path);
				
				try {

					String key = computeKey(ps.path);
					HashMap<String, FCSParams> fcsParamsMap2 = this.localFileSource.fcsParamsMap;
					FCSParams fcsParams = getFCSParamsFromMap(fcsParamsMap2, key);
					
					final FCSParams.ConfiguredServerGroup configuredServerGroup = fcsParams.getConfiguredServerGroup();
					
					ConverterAnswer _conf;
					boolean conversionOk = false;
					boolean hasLocalConverter = true;
					
					// Conversion flow
					
					final File file = new File(ps.path);
					
					// A missing file is logged and skipped, and no answer is produced for it.
					if (! file.exists()) {
						// the file may have been deleted since the checkout
						LogOctreeFCS.log.logger.error("[{}][{}] Unexisting file {}, probably it was deleted between this call and the checkout that happened before !", 
								new Object[]{className, this.localFileSource.id, ps.path});
						Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unexisting file {}, probably it was deleted between this call and the checkout that happened before !", ps.path);
						continue;
					}
					
					
					final AbsConverterToConsobox converter = ConverterFactory.createInstance(this.localFileSource.fcsParamsMap, fcsParams, ps.path, this.streamResults);

					
					if ( StaticConvertAccessor.hasLocalConverter() ) {
											
						_conf = new ConverterAnswer();
						
						// The streams are opened here, before the converter runs; a
						// FileNotFoundException from this call reaches the outer catch and the
						// file is skipped.
						List<ConverterAnswer.InStream> streams = this.localFileSource.handleFileAvailable(ps, phyid, fcsParams.conversionType);
						
						// conversionOk and hasLocalConverter are declared once per file, so a
						// value set while handling one stream still holds for the streams after
						// it.
						for(ConverterAnswer.InStream stream : streams ) {
							try {
								_conf = converter.getResult(stream);
								
								conversionOk = true;
								
							}
							catch (IOException e) {
								LogOctreeFCS.log.logger.error("[{}][{}][{}] Error while converting/scrubbing file (path : {}) to stream", 
										new Object[] {className, this.localFileSource.id, phyid, ps.path, e});
								Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while converting/scrubbing file to stream: {}", ps.path, e);
								
								// When no local converter is still active after the failure, the
								// global state is switched to no local converter and later results
								// for this file are handled with hasLocalConverter false.
								if ( ! StaticConvertAccessor.hasActiveLocalConverter() ) {
									StaticConvertAccessor.noLocalConverter();
									hasLocalConverter = false;
								}
								
								// An answer is always needed for downstream processing: the fallback answer
								// carries the unconverted (original) content together with the exception.
								try {
									// If this fallback also fails, _conf keeps its earlier value:
									// the empty ConverterAnswer created before the loop, or the
									// answer from a previous stream.
									_conf =  this.localFileSource.handleException(e, ps.path);
								} catch (final IOException e1) {
									LogOctreeFCS.log.logger.error("[{}][{}][{}] Error while handling exception for file : {}", 
											new Object[] {className, this.localFileSource.id, phyid, ps.path, e1});
									Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while handling exception for file : {}", ps.path, e1);
								}	
							}
							finally {
								stream.close();
							}
							
							this.localFileSource.handleConversionResult(_conf, conversionOk, hasLocalConverter, stream.phyid, converter, configuredServerGroup);
						}
					}
					else {
						// No local converter: use the raw unconverted content.
						boolean croRequest = false;
						// croRequest is false and conversionOk is false here, so
						// handleConversionResult can only take its unconverted-document path; one
						// call is made for each id in objectsThatAreKO.
						final ConverterAnswer.NoLocalConverterAnswer noConverterAnswer = this.localFileSource.handleNoLocalConverter(file, ps, phyid);
						for ( String phyId : noConverterAnswer.objectsThatAreKO) {
							this.localFileSource.handleConversionResult(noConverterAnswer, conversionOk, croRequest, phyId, converter, configuredServerGroup);
						}
					}
				
				}
				catch (final Exception e) {
					// Any other failure, such as a missing key or missing FCSParams, is logged and
					// the loop continues with the next record.
					LogOctreeFCS.log.logger.error("[{}][{}] Error during checkout for job: {} \n Corrected Full Path: {}, err : {}", new Object[] {className, this.localFileSource.id, ps.path, e});
					Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error during checkout for job: {} \n Corrected Full Path: {} ", this.localFileSource.id, ps.path, e);
				}
			}
		} catch (final InterruptedException e1) {
			// The interrupt flag is restored after the loop ends, so anything still queued is left
			// unprocessed.
			Thread.currentThread().interrupt();
			LogOctreeFCS.log.logger.error("[{}][{}] FSFAbstractLocalFileSourceConsumer was interrupted while waiting for tasks !", className, this.localFileSource.id);
			FCSSide.log.logger.error("FSFAbstractLocalFileSourceConsumer was interrupted while waiting for tasks !");
		}
	}

	/**
	 * Throws instead of returning null, so a file with no configured parameters is rejected in
	 * run's catch block.
	 */
	private static FCSParams getFCSParamsFromMap(HashMap<String, FCSParams> fcsParamsMap, String key) throws Exception {
		
		if (fcsParamsMap == null || key == null || key.isEmpty()) 
			throw new Exception("Missing key arg, exiting.");

		FCSParams fcsParams = fcsParamsMap.get(key);
		
		if (fcsParams == null) 
			throw new Exception ("FCSParam null.");
		
		return fcsParams;
	}

	public static String extractPhyidFromPath(final String path) {
		String phyid = "";

		
		final StringTokenizer st = new StringTokenizer(path,"/");
		while (st.hasMoreTokens()) {
			final String token = st.nextToken();
			if (token.matches("[A-F0-9]{32}") || token.matches("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}"))
				return token;
			
		}
		
		return phyid;
	}

	/**
	 * Keeps the last path segment and drops everything between its first and last dot: for
	 * "a/b/report.v2.pdf" the segment is "/report.v2.pdf", the extension ".pdf" and the result
	 * "report.pdf". A path ending in '/' gives an empty string.
	 */
	public static String extractFilenameWithExtensionFromPath(final String path) {
		
		String relPath;
		
		final int offset = path.lastIndexOf('/');
		if (offset == -1) {
			relPath = path.substring(0);
		}
		else {
			relPath = path.substring(offset);
		}
			
		if ( relPath.indexOf('.') != -1) {
			final String extension =  relPath.substring(relPath.lastIndexOf('.'));
			relPath = relPath.substring(0, relPath.indexOf('.')) + extension;
		}
		
		if (relPath.startsWith("/")) relPath = relPath.substring(1);
		
		return relPath;

	}
		
	protected static String computeKey (String path) {
		return extractPhyidFromPath(path) + "/" + extractFilenameWithExtensionFromPath(path) ;
	}

	
}
