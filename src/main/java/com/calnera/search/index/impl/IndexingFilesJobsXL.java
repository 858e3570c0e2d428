/*
 * Runs a batch of queued file-indexing jobs on one thread. For each job it checks the file out
 * into the FCS workspace, sends the job's documents to the index once per connection key, then
 * deletes the job's file under the persistent queue root. The fetcher's thread state is pushed
 * before the batch and popped only after the FCS context is disposed, so the two calls bracket all
 * of the work.
 */
package com.calnera.search.index.impl;

import com.calnera.fcs.common.JobTicketXLife;
import com.calnera.fcs.fcs.FcsContext;
import com.calnera.search.index.file.IndexingFilesXL;

import java.io.File;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IndexingFilesJobsXL extends IndexingFilesJobs 
	implements Runnable 
{
	final Logger logger = LoggerFactory.getLogger(IndexingFilesJobsXL.class);
	
	public IndexingFilesJobsXL(ArrayList<PersistentQueueJobHolder> list) {
		super(list);
	}
	
	@Override
	public void run()
	{		
		IndexingFilesXL.getFetcher().pushThreadState();
		FcsContext fcsContext = new FcsContext();
		
		String workspaceDir = fcsContext.getWorkspaceDir();

		for (int i = 0; i < _list.size(); i++)
		{
			// Each holder's _obj must be an IndexingFilesJobXL, because these casts run before the
			// per-job try block.
			PersistentQueueJobHolder pQJH = (PersistentQueueJobHolder) _list.get(i);
			IndexingFilesJobXL job = (IndexingFilesJobXL) pQJH._obj;
			job.setJobIDs(pQJH._jobID);
			
			String jobID = pQJH._jobID;
			
		    logger.trace("Started processing job:"+jobID+" Checking out.");

		    try {
		    	JobTicketXLife.localCheckout(job._fileURL, job._source, workspaceDir);
		    	
		        this.logger.trace("Checkout complete for Job: " + job._jobID);
		      
		        // Sending file content to be indexed
		    	this.logger.trace("Start Submit envelope to FSF. URL=" + job._fileURL);
		    	for (String connectionKey : job._connectionKeys) {
		    		// A failure for one connection key is logged, and the remaining keys are still
		    		// sent.
		    		try {
		    			IndexingFilesXL.sendFileContentToIndex(job._source._docs, connectionKey);
		    			this.logger.trace("Finished Submit envelope to FSF. URL=" + job._fileURL);

		    			this.logger.trace("Job: " + job._jobID + " is complete.");
		    		} catch (Exception e) {
		    			this.logger.error("Sending File indexing error! fileURL=" + job._fileURL + " connectionKey "+connectionKey ,e);
		    		} 
		    	}
		    } catch (Exception e) {
		    	// If checkout fails, no key is sent for this job, but the finally block still
		    	// removes the job's queue file.
		    	this.logger.error("File indexing error! fileURL=" + job._fileURL,e);
		    } finally { 
		    	// Clean up job
		    	jobCleanUp(pQJH._jobID);
		    }
		    
		}
        
        try {
            if(fcsContext!=null)
                fcsContext.dispose();
        } catch(Exception e) {
            this.logger.error("Error while closing the FCS Context during file indexing!",e);
        } finally {
             // The pop sits in finally so the thread state is restored even when dispose throws.
             IndexingFilesXL.getFetcher().popThreadState();
        }
	}
	
	
	
	private void jobCleanUp(String jobID) {	
		try {
			String dirName = PersistentQueue.getRoot();
		    File dirFile =  new File(dirName);
			
		    // File.delete returns false rather than throwing when the file is absent, and that
		    // result is ignored here.
		    new File(dirFile, jobID).delete();
		} catch (Exception e) {
			logger.error("Error while cleaning up persistent queue for job ID: "+ jobID);
		}
	}
}
