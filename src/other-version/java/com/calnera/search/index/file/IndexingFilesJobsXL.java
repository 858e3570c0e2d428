/*
 * Runs a batch of queued file-indexing jobs on a thread of its own. For each holder in the
 * inherited list, it builds a local file source from the job's URL, connection keys, tenant,
 * parameters and downloaded files. It then checks the files out into a workspace, waits for the
 * consumer to finish, and flushes the converted files. Each job gets a fresh context, and both
 * that context and the job's queue directory are released whether the job succeeded or failed. The
 * fetcher's thread state is pushed before the loop and popped after it.
 */
package com.calnera.search.index.file;

import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.JobTicketXLife;
import com.calnera.fcs.fcs.FcsContext;
import com.calnera.search.index.helper.IndexingFilesJobs;
import com.calnera.search.index.helper.PQ.PersistentQueue;
import com.calnera.search.index.helper.PQ.PersistentQueueJobHolder;
import com.calnera.search.index.helper.PQ.StaticPQ;

import java.io.File;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class which processes the queued IndexingFilesJobXL jobs, and calls
 * the checkout and converting of the files.
 *
 */
public final class IndexingFilesJobsXL extends IndexingFilesJobs implements Runnable {
	private static final Logger LOGGER = LoggerFactory.getLogger(IndexingFilesJobsXL.class);

	public IndexingFilesJobsXL(ArrayList<PersistentQueueJobHolder> list) {
		super(list);
	}

	@Override
	public void run() {

		// Paired with popThreadState after the loop, so the whole batch runs inside one pushed
		// state.
		StaticPQ.getFetcher().pushThreadState();

		// Extract the files info
		IndexingFilesJobXL qObject;
		PersistentQueueJobHolder qFileInfo;

		for (int i = 0; i < _list.size(); i++) {
			// call convert and update the index
			final FcsContext fctx = new FcsContext();
			final String workDir = fctx.getWorkspaceDir();
			qFileInfo = _list.get(i);
			qObject = (IndexingFilesJobXL) qFileInfo._obj;			
			// The last argument is true only when the job carries fewer than two connection keys.
			FSFLocalFileSource aCallableInstance = new FSFLocalFileSource(new FSFConnectionInformation(null , qObject.fileURL, qObject.connectionKeys), qObject.tenant,  qObject.fcsParamsMap, qObject.downloadedFiles, qFileInfo._jobID, qObject.connectionKeys.size() < 2);
			
			LOGGER.trace("Started processing job '{}', checking out.", qFileInfo._jobID);
			try {
				JobTicketXLife.localCheckout(aCallableInstance.connectionKeys.checkoutTicket, aCallableInstance , workDir);

				// Blocks until the consumer fed by the checkout has terminated, so the flush that
				// follows does not start while files are still being handed over.
				aCallableInstance.waitForConsumerTermination();
				LOGGER.trace("Checkout complete for job '{}'", aCallableInstance.id);
				LOGGER.trace("Start Submit envelope to FSF. URL='{}'",aCallableInstance.connectionKeys.checkoutTicket);
				aCallableInstance.flushConvertedFiles();
				LOGGER.trace("Finished Submit envelope to FSF. URL='{}'",aCallableInstance.connectionKeys.checkoutTicket);

				LOGGER.trace("Job '{}' is complete.", aCallableInstance.id);

			} catch(Exception e) {
				LOGGER.error("File indexing error! URL='{}'",aCallableInstance.connectionKeys.checkoutTicket ,e);
			} finally {
				// Runs for failed jobs as well, so a job that threw still has its queue directory
				// removed and its context disposed.
				jobCleanUp(qFileInfo._jobID);
				try {
					fctx.dispose();
				} catch (FcsException e) {
					LOGGER.error("Error while closing the FCS Context during file indexing!", e);
				}
			}
		}
		StaticPQ.getFetcher().popThreadState();
	}

	/**
	 * @param jobId
	 *            : Job ID associated with the job to be cleaned
	 */
	public static void jobCleanUp(final String jobId) {
		try {
			// The job's directory is resolved as the queue root joined with the job ID. Any
			// exception is logged and never rethrown, so cleanup cannot stop the caller's loop.
			final String persistentQueueRoot = PersistentQueue.getRoot();
			final File queueFile = new File(persistentQueueRoot);
			final File queueDir = new File(queueFile, jobId);
			queueDir.delete();
		} catch (Exception e) {
			LOGGER.error("Error while cleaning up persistent queue for job ID: " + jobId);
		}
	}


}
