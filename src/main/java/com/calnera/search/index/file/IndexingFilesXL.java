/*
 * Entry points for submitting file-indexing jobs and for pushing finished documents to the index.
 * submitJobToQueue starts the shared fetcher, unpacks the job's parameters and commits the job to
 * the persistent queue under a hash of its id. sendFileContentToIndex hands document lists to the
 * PAPI accessor and, on failure, closes their part streams through closeDocumentPartsFileStream.
 */
package com.calnera.search.index.file;

import com.exalead.papi.helper.Document;
import com.exalead.papi.helper.Part;
import com.calnera.search.Log;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.helper.PQ.StaticPQ;
import com.calnera.search.index.impl.IndexingUtils;
import com.calnera.search.log.LogOctreeFCS;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import matrix.db.Context;
import matrix.db.JPO;
import matrix.util.MatrixException;

public class IndexingFilesXL extends IndexingFilesXLAbstractRemoteClass{
	private static final String className = "IndexingFilesXL";
	private String tenant;
	
	/**
	 * The parent unpacks args into the thread count and the HA and multi-BG flags that
	 * submitJobToQueue reads.
	 */
	public IndexingFilesXL(Context context, String[] args) {
		super(args);
		this.tenant = Config.getTenant(context);
	}

	public void submitJobToQueue(Context context, String[] args) throws MatrixException {
		try {
			
			// Called with numOfFCSThreads on every submission, before the job is added.
			StaticPQ.initAndStartFetcher(context, numOfFCSThreads);
			
			// args must hold at least four entries (id, tenant and two packed strings); a shorter
			// array throws here and is only logged. This local tenant shadows the field, and the
			// catch below logs with the field.
			String id = args[0];
			String tenant = args[1];
			String up1 = args[2];
			String up2 = args[3];
			
			// The two packed strings unpack to an array whose first element is the FCS parameter
			// map.
			Object[] objs = (Object[]) JPO.unpackArgs(new String[] { up1, up2 });
			HashMap fcsParamsMap = (HashMap) objs[0];
			
			IndexingFilesJobXL job = new IndexingFilesJobXL( id, 
					isHA,
					isMultiBG,
					tenant, 
					fcsParamsMap,
					new LinkedBlockingQueue<>());
		
			String jobHash = IndexingUtils.getHash(id);
			LogOctreeFCS.log.logger.info("[{}] submitting job {} to queue", className, jobHash);
			StaticPQ.Producer._pqueue.addAndCommit(jobHash, job);
		} catch (Exception e) {
			LogOctreeFCS.log.logger.error("[{}] File indexing error! err : {}", className, e);
			Log.OLOGGER.error(Log.getTenantMarker(this.tenant), "File indexing error!", e);
		}
	}

	
	public static void sendFileContentToIndex(String tenant, List<Document> docList)
    		throws Exception
    {
    	// Null or empty input returns without logging success.
    	if(null == docList || docList.isEmpty()) {
    		return;
    	}
    	// An Exception is logged with the space-separated URIs, the part streams are closed, and
    	// it is rethrown wrapped in MatrixException. Any other Throwable is logged and not
    	// rethrown. Streams are closed here only on these two failure paths.
    	try {
    		StaticPapiAccessor.getPapi().addDocumentList(docList.toArray(new Document[(docList.size())]));
    	} catch (Exception e) {
	    	StringBuffer uris = new StringBuffer();
	    	for(Document file : docList) {
	    		uris.append(file.getUri());
	    		uris.append(" ");
	    	}
	    	Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unsuccessful File Index : {}", uris.toString(), e);
	    	closeDocumentPartsFileStream(tenant, docList);
	    	throw new MatrixException(e);
	    } catch (Throwable t) {
	    	Log.OLOGGER.error(Log.getTenantMarker(tenant), "Failed to send file content for indexing. \n Throwable Trace:", t);
	    	closeDocumentPartsFileStream(tenant, docList);
		}
    	Log.BLOGGER.info(Log.getTenantMarker(tenant), "Successful File Index");
    }
    
    /**
     * A stream that fails to close is logged, and the loop moves on to the next part.
     */
    public static void closeDocumentPartsFileStream(String tenant, List<Document> docList) {
    	// closing parts stream
    	if(docList != null && !docList.isEmpty()) {
    		for(Document file : docList) {
				List<Part> parts = file.getPartContainer().getList();
				if(parts != null && !parts.isEmpty()) {
				for(Part part : parts) {
					try {
						InputStream is = part.getContentStreamSafe().getStream();
						if(is != null) {
							is.close();
						}
					} catch(Exception e) {
						Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error closing Part stream for document uri:'{}'; filename:'{}'; name:'{}'", file.getUri(), part.getFileName(), part.getName(), e );
					}
				}
				}
			}
    	}
    }
}
