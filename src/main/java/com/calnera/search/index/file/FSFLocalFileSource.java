/*
 * File source that starts the consumer thread for its download queue when it is constructed, then
 * receives that consumer's conversion answers and turns them into index documents.
 * handleConversionResult picks a success, error, unconverted or status document for each answer
 * stream, adds project and taxonomy metadata, appends it to a batch and adds the stream's length
 * to a byte total. The batch goes to IndexingFilesXL once that total exceeds
 * MAX_BYTES_READ_IN_MEMORY, or at once on a plain flushConvertedFiles call. The
 * waitForConsumerTermination methods end the consumer by queueing POISON and joining its thread.
 */
package com.calnera.search.index.file;

import com.lanvebex.derived_object.FCSParams;
import com.lanvebex.derived_object.logger.FCSSide;
import com.exalead.papi.helper.Document;
import com.calnera.client.fcs.LocalFileSource;
import com.calnera.search.Log;
import com.calnera.search.index.file.converter.AbsConverterToConsobox;
import com.calnera.search.index.file.converter.ConverterAnswer;
import com.calnera.search.index.file.converter.OctreeConverter;
import com.calnera.search.log.LogOctreeFCS;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.stream.Collectors;

public class FSFLocalFileSource extends FSFAbstractLocalFileSource implements LocalFileSource, Serializable {

	/**
	 * 250 * 1024 * 1024 is 262,144,000 bytes; the int product fits before it is widened to long.
	 */
	private static final long MAX_BYTES_READ_IN_MEMORY = 250 * 1024 * 1024; // maximum 250 mb before flushing remote consoboxes.

	private static final long serialVersionUID = 1L;

	private final String className = FSFLocalFileSource.class.getSimpleName();
	
	/**
	 * Set by fileStart and returned by getCurrentFileSizeInKO when the next fileAvailable call
	 * queues the file.
	 */
	private long currentfilesizeinbytes;
	public final String id ;
	
	private final Thread consumerThread;
	
	protected final HashMap<String, FCSParams> fcsParamsMap;
	
	/**
	 * List of processed documents in a given batch of files. Replaced by a new list
	 * after each flush.
	 */
	private List<Document> _docs = new ArrayList<Document>();

	/**
	 * Total number of bytes read in memory for the previous set of documents.
	 */
	private long totalBytesReadInMemory = 0;

	
	/**
	 * The consumer thread starts before the constructor returns and is given this object;
	 * fcsParamsMap and id are assigned before it starts, so the thread can read them.
	 */
	FSFLocalFileSource(final FSFConnectionInformation connectionKeys, 
						final String tenant, 
						final HashMap<String, FCSParams> fcsParamsMap,
						final BlockingQueue<FSFAbstractLocalFileSource.PathSize> downloadedFiles, 
						final String id,
						final boolean streamResults) {
		super(connectionKeys, tenant, downloadedFiles, streamResults);
		this.fcsParamsMap = fcsParamsMap;
		this.id = id;
		this.consumerThread = new Thread(new FSFAbstractLocalFileSourceConsumer(tenant, this, downloadedFiles, this.streamResults));
		this.consumerThread.start();
	}

	
	@Override
	public void fileStart(final String path, final long currentfilesizeinbytes) {
		this.currentfilesizeinbytes = currentfilesizeinbytes;
		LogOctreeFCS.log.logger.info("[{}] downloading file start for path {}, size is : {}", new Object[] {className, path, currentfilesizeinbytes});
	}

	@Override
	protected long getCurrentFileSizeInKO() {
		return this.currentfilesizeinbytes;
	}

	/**
	 * Builds the fallback answer, which holds the original file as UNCONVERTED content together
	 * with the exception: an open FileInputStream plus the file length when streaming, otherwise
	 * the whole file read into memory. Opening or reading the file can itself throw, and the
	 * caller catches that.
	 */
	@Override
	public ConverterAnswer handleException(IOException e, String path) throws IOException {

		if (this.streamResults) {
			File file = new File(path);
			return new  ConverterAnswer(new  ConverterAnswer.StreamedContentStream(new FileInputStream(path), ConverterAnswer.Format.UNCONVERTED, file.length()), e );
		}
		else {
			return  new ConverterAnswer(new  ConverterAnswer.ByteArrayContentStream(Files.readAllBytes(Paths.get(path)), ConverterAnswer.Format.UNCONVERTED), e );
		}
	}
	
	@Override
	public HashMap<String, String> flushConvertedFiles() {
		return flushConvertedFiles(false);
	}
	
	/**
	 * 
	 * @param checkAccumulatedTotal
	 * 		if true, the current batch is only sent once the bytes read in memory
	 * 		exceed MAX_BYTES_READ_IN_MEMORY.
	 */
	protected HashMap<String, String> flushConvertedFiles(boolean checkAccumulatedTotal) {

		if (this._docs.size() > 0 && (!checkAccumulatedTotal || (this.totalBytesReadInMemory > FSFLocalFileSource.MAX_BYTES_READ_IN_MEMORY))) {
			try {
				IndexingFilesXL.sendFileContentToIndex(this.tenant, this._docs);
			} catch (final Exception e) {
				final String phyids = _docs.stream().map(d -> d.getUri()).collect(Collectors.joining(","));
				
				LogOctreeFCS.log.logger.error("[{}] *** Error while sending documents [uris='{}']", new Object[] {className, phyids, e});
				Log.OLOGGER.error(Log.getTenantMarker(tenant),
						"Error while sending documents [URL='" + this.connectionKeys.checkoutTicket + "', uris='"
								+ phyids + "']",
						e);
			}

			// The counter and the batch are also reset after a failed send, so the documents that
			// failed are dropped from memory.
			this.totalBytesReadInMemory = 0;
			this._docs = new ArrayList<Document>();
		}

		return null; // nothing to say on failed job
	}
	
	
	@Override
	protected ConverterAnswer.NoLocalConverterAnswer handleNoLocalConverter(final File file, final PathSize ps, final String phyid) throws IOException {
		try {
			if (streamResults ) {
				return new ConverterAnswer.NoLocalConverterAnswer( new  ConverterAnswer.StreamedContentStream(new FileInputStream(ps.path), ConverterAnswer.Format.UNCONVERTED, file.length()), phyid );
			} 
			else {
				return new ConverterAnswer.NoLocalConverterAnswer(new  ConverterAnswer.ByteArrayContentStream(Files.readAllBytes(Paths.get(ps.path)), ConverterAnswer.Format.UNCONVERTED), phyid );
			}
		}
		catch (final FileNotFoundException e) {
			// the file may have gone meanwhile
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while reading unconverted file contents for file: {}", ps.path, e);
			return new ConverterAnswer.NoLocalConverterAnswer( e, phyid);
		}		
	}
	
	/**
	 * For each stream in the answer, a successful conversion gives a success document. A failed
	 * one with a fallback converter gives an error document when a local converter is active, or
	 * an unconverted document when the converter's fallback is active. Octree converters also add
	 * a status document in both cases.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void handleConversionResult(final ConverterAnswer conversionResult, 
										final boolean conversionOk, 
										final boolean hasLocalConverter,
										final String phyid,
										final AbsConverterToConsobox converter,
										final FCSParams.ConfiguredServerGroup configuredServerGroup) {
			
		Document doc = null;
		Document statusDoc = null;
		
		// Checked only when assertions are enabled: the converter's stream count must match the
		// number of streams in the answer.
		assert (converter.getNumberOfStreams() == conversionResult.streams.size());
		
		for (ConverterAnswer.Stream stream : conversionResult.streams) {

			if (conversionOk) {
				doc = converter.getSuccessDocument(phyid, this.tenant, stream);
				if (converter instanceof OctreeConverter) {
					statusDoc = ((OctreeConverter)converter).createStatusDocumentForOctreesOnPremise(phyid, tenant);
				}
			}
			else if (converter instanceof AbsConverterToConsobox.AbsConverterToConsoboxWithFallback) {
				if (hasLocalConverter)
					//FIXME: Return statusDoc insteadof document ?
					doc = ((AbsConverterToConsobox.AbsConverterToConsoboxWithFallback)converter).getErrorDocument(phyid, this.tenant, stream);
				else if (((AbsConverterToConsobox.AbsConverterToConsoboxWithFallback)converter).isFallbackActive())
					//FIXME: Return statusDoc insteadof document ?
					doc = ((AbsConverterToConsobox.AbsConverterToConsoboxWithFallback)converter).getUnconvertedDocument(phyid, this.tenant, stream);

				if (converter instanceof OctreeConverter) {
					statusDoc = ((OctreeConverter)converter).createStatusDocumentForOctreesOnPremise(phyid, tenant);
				}
			}

			// A stream that yields no document is closed here, because nothing will read it later.
			if ((doc == null) && (statusDoc == null)) {
				try {stream.close();} catch (final Exception e) {
					Log.OLOGGER.error(Log.getTenantMarker(tenant), "[FSFLocalFileSource] failed to close convert answer : ", e);
					LogOctreeFCS.log.logger.error("[FSFLocalFileSource] failed to close convert answer : ", e);
				}
			}

			if ((doc != null) || (statusDoc != null)) {
				
				if (doc != null) {
					doc.addMeta("PROJECT".toLowerCase(), configuredServerGroup.getCollabSpace());
					for (String taxo : (List<String>) (List) configuredServerGroup.getFlattenedTaxonomies()) {
						doc.addMeta("flattenedtaxonomies", taxo);
					}	
					this._docs.add(doc);
				}
				else {
					// With only a status document, the content stream is not kept, so it is
					// closed.
					try {stream.close();} catch (final Exception e) {
						Log.OLOGGER.error(Log.getTenantMarker(tenant), "[FSFLocalFileSource] failed to close convert answer : ", e);
						LogOctreeFCS.log.logger.error("[FSFLocalFileSource] failed to close convert answer : ", e);
					}
				}
				
				if (statusDoc != null) {
					statusDoc.addMeta("PROJECT".toLowerCase(), configuredServerGroup.getCollabSpace());
					for (String taxo : (List<String>) (List) configuredServerGroup.getFlattenedTaxonomies()) {
						statusDoc.addMeta("flattenedtaxonomies", taxo);
					}	
					this._docs.add(statusDoc);
				}
				
				// The stream length is counted even when only a status document was added, and
				// each added stream can trigger a batch send.
				this.totalBytesReadInMemory += stream.getStreamLength();
				flushConvertedFiles(true);
			}			
		}
	}
	

	/**
	 * Queues POISON, waits up to ten seconds for the consumer, then interrupts it if it is still
	 * running.
	 */
	public void ensureConsumerThreadIsTerminated() {
		waitForConsumerTermination(10000);
		if (this.consumerThread.isAlive()) {
			this.consumerThread.interrupt();
		}
	}

	public void waitForConsumerTermination() {
		waitForConsumerTermination(0);
	}

	/**
	 * offer does not block, so POISON is not added when a bounded queue is full; a timeout of 0
	 * makes join wait with no limit.
	 */
	public void waitForConsumerTermination(long timeout_ms) {
		this.downloadedFiles.offer(FSFAbstractLocalFileSource.POISON);
		try {
			this.consumerThread.join(timeout_ms);
		} catch (final InterruptedException e) {
			FCSSide.log.logger
					.error("com.calnera.search.index.impl.FSFAbstractLocalFileSource.waitForConsumerTermination() : interrupted while waiting : ", e);
		}
	}
	
	/**
	 * Logs every entry of the error map together with the phyid taken from its "path" entry; a map
	 * without that entry throws, and the exception is caught and logged instead.
	 */
	public void fileError(HashMap<String, String> fileError, Exception e) {
		try {
			// swap symbols
			String path = (fileError.get("path").replace('\\', '/'));
			String phyid = FSFAbstractLocalFileSourceConsumer.extractPhyidFromPath(path);
			
			StringBuilder err = new StringBuilder();
			for (Object k : fileError.keySet()) {
				err.append(k + " - " + fileError.get(k) + "\t");
			}
			
			
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error during checkout for job: {} \n Errored File Details: {} \n Corrected Full Path: {}", id, err, phyid, e);
			LogOctreeFCS.log.logger.error("[{}] Error during checkout for job: {} \n Errored File Details: {} \n Corrected Full Path: {}", new Object[] {className, id, err, phyid, e});

		} catch (Exception e1) {
			LogOctreeFCS.log.logger.error("[{}] Error updating status!", className, e1);
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error updating status!", e1);
		}	
	}

	
	/**
	 * For the deprecated input format on a local setup, the file is not opened: an empty byte
	 * array is used as content and the recorded size is passed separately. Otherwise the file
	 * itself is opened, which throws FileNotFoundException if it is gone.
	 */
	protected List<ConverterAnswer.InStream> handleFileAvailable(final PathSize ps, final String phyid, final FCSParams.ConversionInputFormat inputFormat) throws FileNotFoundException {
		if ((inputFormat != null)
				&& (inputFormat == FCSParams.ConversionInputFormat.DEPRECATED_CGR)
				&& StaticConvertAccessor.isLocal()) {
			return Arrays.asList(new ConverterAnswer.InStream(new ByteArrayInputStream(OctreeConverter.EMPTY_BA), OctreeConverter.EMPTY_BA.length, phyid, ps.sizeinko));
		}
	    return Arrays.asList(new ConverterAnswer.InStream(new FileInputStream(ps.path), ps.sizeinko, phyid));
	}
}
