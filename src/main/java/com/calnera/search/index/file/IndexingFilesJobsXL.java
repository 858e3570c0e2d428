/*
 * Runs a batch of queued file-indexing jobs for one tenant, one job after another, on the thread
 * that calls run. For each queue holder it builds a local file source from the job's URL and
 * parameters, checks the file out into the workspace directory of a fresh FcsContext, waits for
 * the consumer to finish, and then flushes the converted files. Whatever the outcome, the job's
 * entry under the persistent queue root is deleted, the context is disposed and the consumer
 * thread is made to end. The fetcher's thread state is pushed before the loop and popped after it.
 */
package com.calnera.search.index.file;

import com.calnera.fcs.common.JobTicketXLife;
import com.calnera.fcs.fcs.FcsContext;
import com.calnera.search.Log;
import com.calnera.search.index.helper.IndexingFilesJobs;
import com.calnera.search.index.helper.PQ.PersistentQueue;
import com.calnera.search.index.helper.PQ.PersistentQueueJobHolder;
import com.calnera.search.index.helper.PQ.StaticPQ;
import com.calnera.search.log.LogOctreeFCS;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * FCS runnable manager
 *
 */
public final class IndexingFilesJobsXL extends IndexingFilesJobs implements Runnable {

	
	/**
	 * Passed as the first placeholder value in every LogOctreeFCS message, so those log lines can
	 * be traced back to this runner.
	 */
	private static final String className = "IndexingFilesJobsXL";
	
	/**
	 * Each holder's _obj must be an IndexingFilesJobXL, because run casts it without checking and
	 * a holder of any other class throws ClassCastException.
	 */
	public IndexingFilesJobsXL( String tenant, ArrayList<PersistentQueueJobHolder> list ) {
		super(tenant, list);
	}

	/**
	 * A failure inside one job's try block is logged and the loop goes on with the next holder, so
	 * one bad file does not stop the rest of the batch.
	 */
	public void run() {
		// Paired with popThreadState after the loop, so the fetcher state stays pushed for the
		// whole batch and not for each job.
		StaticPQ.getFetcher().pushThreadState();
		
		for (int i = 0; i < _list.size(); i++) {
			// A new context is made for every job, and its workspace directory is where the
			// checkout writes; the finally block disposes it.
			FcsContext fcsContext = new FcsContext();
			String fcsURL = fcsContext.getWorkspaceDir();
			PersistentQueueJobHolder holder = (PersistentQueueJobHolder) _list.get(i);
			IndexingFilesJobXL job = (IndexingFilesJobXL) holder._obj;

			//create a new FSF connector for this file indexing
			FSFConnectionInformation connInfo = new FSFConnectionInformation(null, job.fileURL);
			// The last argument is true only when the job is neither HA nor multi-BG.
			FSFLocalFileSource source = new FSFLocalFileSource(connInfo, job.tenant, job.fcsParamsMap, job.downloadedFiles, holder._jobID, !job.isHA && !job.isMultiBG );

			if (Log.BLOGGER.isTraceEnabled())
				Log.BLOGGER.trace(Log.getTenantMarker(tenant), "Started processing job '{}', checking out." , holder._jobID);
			
			LogOctreeFCS.log.logger.info("[{}][{}][localCheckout] Started processing job '{}', localChecking out.", className, holder._jobID, holder._jobID);
			
			
			// Order matters: the checkout feeds the consumer, flushConvertedFiles must wait until
			// the consumer has ended so that all converted output exists, and only then is the job
			// logged as complete.
			try {
				//do the checkout
				JobTicketXLife.localCheckout(source.connectionKeys.checkoutTicket, source, fcsURL);

				//wait for the consumer to finish
				source.waitForConsumerTermination();
				
				LogOctreeFCS.log.logger.info("[{}][{}][localCheckout] localCheckout complete for job '{}'", className, holder._jobID, source.id);
								
				//submit the checkin to FSF
				
				LogOctreeFCS.log.logger.info("[{}][{}][SubmitFSF] Start Submit envelope to FSF. URL='{}'", className, holder._jobID, source.connectionKeys.checkoutTicket);
				if (Log.BLOGGER.isTraceEnabled()) {
					Log.BLOGGER.trace(Log.getTenantMarker(tenant), "Checkout complete for job '{}'", source.id);
					Log.BLOGGER.trace(Log.getTenantMarker(tenant), "Start Submit envelope to FSF. URL='{}'", source.connectionKeys.checkoutTicket);
				}
				source.flushConvertedFiles();
				LogOctreeFCS.log.logger.info("[{}][{}][SubmitFSF] Finished Submit envelope to FSF", className, holder._jobID );
				

				
				LogOctreeFCS.log.logger.info("[{}][{}] Job '{}' is complete.", className, holder._jobID, source.id);
				if (Log.BLOGGER.isTraceEnabled()) {
					Log.BLOGGER.trace(Log.getTenantMarker(tenant), "Finished Submit envelope to FSF. URL='{}'", source.connectionKeys.checkoutTicket);
					Log.BLOGGER.trace(Log.getTenantMarker(tenant), "Job '{}' is complete.", source.id);
				}
			} catch (Exception e) {

				LogOctreeFCS.log.logger.error("[{}][{}] File indexing error! : {}", className, holder._jobID, source.connectionKeys.checkoutTicket, e);
				Log.BLOGGER.error(Log.getTenantMarker(tenant), "File indexing error! URL='{}'", source.connectionKeys.checkoutTicket, e);
			} finally {
				//cleanup
				jobCleanUp(tenant, holder._jobID);
				try {
					fcsContext.dispose();
					// Runs only when dispose returns without an IOException; if dispose throws,
					// the IOException is logged and this call is skipped.
					source.ensureConsumerThreadIsTerminated();
				} catch (IOException e) { 
					LogOctreeFCS.log.logger.error("[{}][{}] File indexing error! URL='{}'", className, holder._jobID, source.connectionKeys.checkoutTicket, e);
					Log.BLOGGER.error(Log.getTenantMarker(tenant), "Error while closing the FCS Context during file indexing!", e);
				}
			} 
		} 

		StaticPQ.getFetcher().popThreadState();

	}
	
	/**
	 * Deletes the file or directory named after the job ID directly under the persistent queue
	 * root. File.delete reports a missing entry or a non-empty directory by returning false, not
	 * by throwing, so those cases pass without a log line. Any exception is logged to both
	 * loggers, and a failure of the second logger is swallowed.
	 */
	public static void jobCleanUp(String tenant, String jobID) {
		try {
			String root = PersistentQueue.getRoot();
			File rootFQ = new File(root);
			File dead = new File(rootFQ, jobID);
			dead.delete();
		} catch (Exception e) {
			Log.BLOGGER.error(Log.getTenantMarker(tenant), "Error while cleaning up persistent queue for job ID: " + jobID);
			try {
				LogOctreeFCS.log.logger.error("[{}][{}] Error while cleaning up persistent queue for job ID: {}, err : {}", className, jobID, jobID, e);				
			} catch (Exception e2) { }
		}
	}
	
}
