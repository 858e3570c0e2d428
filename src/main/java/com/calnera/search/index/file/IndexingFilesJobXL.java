/*
 * Holds in final fields what one file-indexing job needs: the file URL, the tenant, two deployment
 * flags, the FCSParams map keyed by phyid/filename, and the queue of downloaded files.
 */
package com.calnera.search.index.file;

import com.lanvebex.derived_object.FCSParams;

import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;

public final class IndexingFilesJobXL implements Serializable {

	private static final long serialVersionUID = 1L;
	public final String fileURL;
	public final String tenant;
	public final boolean isHA;
	public final boolean isMultiBG;
	public final HashMap<String, FCSParams> fcsParamsMap;
	public final BlockingQueue<FSFAbstractLocalFileSource.PathSize> downloadedFiles;

	/**
	 * The parameter order (isHA, isMultiBG, tenant) differs from the order of the fields, so
	 * callers must pass the arguments by position as declared here.
	 */
	public IndexingFilesJobXL(final String fileURL, final boolean isHA, boolean isMultiBG, final String tenant, final HashMap<String, FCSParams> fcsParamsMap, final BlockingQueue<FSFAbstractLocalFileSource.PathSize> downloadedFiles) {
		this.fileURL = fileURL;
		this.tenant = tenant;
		this.isHA = isHA;
		this.isMultiBG = isMultiBG;
		this.fcsParamsMap = fcsParamsMap;
		this.downloadedFiles = downloadedFiles;
	}

}
