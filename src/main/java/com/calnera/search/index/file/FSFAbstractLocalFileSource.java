/*
 * Turns each file-arrival callback into a PathSize record and puts it on a BlockingQueue, which a
 * consumer on another thread takes from. The size stored with a path comes from
 * getCurrentFileSizeInKO, so a subclass must record it in fileStart before the matching
 * fileAvailable call. Once POISON is queued, the consumer stops. Subclasses supply the size
 * tracking, the flushing of converted files and the fallback answers used when conversion fails.
 */
package com.calnera.search.index.file;

import com.calnera.client.fcs.LocalFileSource;
import com.calnera.search.Log;
import com.calnera.search.index.file.converter.ConverterAnswer;
import com.calnera.search.log.LogOctreeFCS;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;

/**
 * Implementation of LocalFileSource that uses a BlockingQueue to store PathSize objects
 * for consumption by another thread.
 */
public abstract class FSFAbstractLocalFileSource implements LocalFileSource, Serializable {

	private static final String className = "FSFAbstractLocalFileSource";
	private static final long serialVersionUID = 1L;

	/**
	 * Record of one downloaded file: its path with forward slashes, the size recorded when it
	 * arrived, and the correlation id passed with the callback.
	 */
	public static final class PathSize {
		
		public final String path;
		public final long sizeinko;
		public final String correlationId;

		public PathSize(final String path, final long sizeinko, final String correlationId) {
			super();
			this.path = path;
			this.sizeinko = sizeinko;
			this.correlationId = correlationId;
		}

	}

	/**
	 * The consumer compares only the path of each record it takes with this path, so any real file
	 * with the same path would also stop it.
	 */
	public static final PathSize POISON = 
			new PathSize("I wanna taste you but your lips are venomous poison",										
					666L,
					"");
	
	public final FSFConnectionInformation connectionKeys;
	public final String tenant;
	public final BlockingQueue<PathSize> downloadedFiles;
		
	protected final boolean streamResults;
	
	FSFAbstractLocalFileSource(final FSFConnectionInformation connectionKeys, 
								final String tenant,
								final BlockingQueue<PathSize> downloadedFiles, 
								final boolean streamResults) {
		super();
		this.connectionKeys = connectionKeys;
		this.tenant = tenant;
		this.downloadedFiles = downloadedFiles;
		this.streamResults = streamResults;
	}

	public abstract HashMap<String, String> flushConvertedFiles();

	/**
	 * Determine fallback behavior on exception during consumption of file
	 * @param	e	exception causing this action
	 * @param path
	 */
	protected abstract ConverterAnswer handleException(IOException e, final String path) throws IOException;
	
	protected  ConverterAnswer.NoLocalConverterAnswer  handleNoLocalConverter(final File file, final PathSize ps, final String phyid) throws IOException {
		return new ConverterAnswer.NoLocalConverterAnswer( new  ConverterAnswer.MissingConverterException ( "No local converter active." ), phyid );
	}
	
	@Override
	public void fileAvailable(String path, String correlationId) {
		try {
			// swap symbols
			path = path.replace('\\', '/');			
			// put blocks while a bounded queue is full; backslashes are replaced first so the
			// consumer can split the path on '/'.
			this.downloadedFiles.put(new PathSize(path, getCurrentFileSizeInKO(), correlationId));		
		} catch (final InterruptedException e) {		
			// On interruption the flag is restored and the file is never queued, so it is not
			// processed.
			Thread.currentThread().interrupt();
			LogOctreeFCS.log.logger.error("[{}] fileAvailable(String, String), interrutped while waiting!", className, e);
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "com.calnera.search.index.impl.FSFAbstractLocalFileSource.fileAvailable(String, String) : interrupted while waiting : ", e);
		}
	}

	@Override
	public void fileAvailable(String path) {
		Log.OLOGGER.error(Log.getTenantMarker(tenant), "com.calnera.search.index.impl.FSFAbstractLocalFileSource.fileAvailable(String) : FCS should never call this.");
	}
	
	@Override
	public abstract void fileStart(String path, long sizeInKo);

	protected abstract long getCurrentFileSizeInKO();
}
