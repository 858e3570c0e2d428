/*
 * Holds everything one indexing request needs while it waits in the persistent queue: URL,
 * connection keys, tenant, FCS parameters and the queue that receives downloaded file paths.
 */
package com.calnera.search.index.file;

import com.lanvebex.derived_object.FCSParams;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * Stores the parameters required for indexing of the file until it lands in the
 * queue.
 *
 */
public final class IndexingFilesJobXL implements Serializable {
	private static final long serialVersionUID = 1L;
	public final String fileURL;
	/**
	 * IndexingFilesJobsXL passes true to FSFLocalFileSource when this list holds fewer than two
	 * keys.
	 */
	public final List<String> connectionKeys;
	public final String tenant;
	public final HashMap<String, FCSParams> fcsParamsMap;	
	/**
	 * Handed to the FSFLocalFileSource built for this job.
	 */
	public final BlockingQueue<FSFAbstractLocalFileSource.PathSize> downloadedFiles;

	public IndexingFilesJobXL(String fileURL, List<String> connectionKeys, String tenantID,
			HashMap<String, FCSParams> fcsParamsMap, BlockingQueue<FSFAbstractLocalFileSource.PathSize> downloadedFiles) {
		super();
		this.fileURL = fileURL;
		this.connectionKeys = connectionKeys;
		this.tenant = tenantID;
		this.fcsParamsMap = fcsParamsMap;
		this.downloadedFiles = downloadedFiles;		

	}

}
