/*
 * Runs one resume searchindex MQL command for a single dataset partition on a process borrowed
 * from a shared pool, and turns the command output into the partition's last indexed value. The
 * superclass receives the command text and the pool. executeMQLCommand borrows a process, runs the
 * command (or fakes the output for the POISON partition id), extracts the text after the last
 * lastindexed_ tag and returns the process to the pool in the finally block.
 */
package com.calnera.search.index.multimql;

import com.ds.apollo.er.crawler.dataset.CrawlDataSet;
import com.calnera.search.Log;

import java.util.Objects;

/***
 * Runnable implementation of an MQL Command execution task.
 * 
 *  
 */
public class ResumeSearchIndexTask extends AbstractMQLCommandTask{
	private String dataSetId;
	private CrawlDataSet.PartitionType partitionType;
	private String partitionId;

	public ResumeSearchIndexTask(MQLProcessPool mqlProcessPool, String tenant, String vault,
			String dataSetId, CrawlDataSet.PartitionType partitionType, String partitionId) throws Exception {
		// With vault "v1", dataSetId "d1" and partitionId "7", the command reads "resume
		// searchindex vault 'v1' data 'd1' <partitionType> 7".
		super(tenant,
				mqlProcessPool,
				"resume searchindex vault '" + vault + "' data '" + dataSetId + "' " + partitionType + " "
						+ partitionId);
		this.dataSetId = Objects.requireNonNull(dataSetId, "dataSetId");
		this.partitionType = Objects.requireNonNull(partitionType, "partitionType");
		this.partitionId = Objects.requireNonNull(partitionId, "partitionId");
	}

	@Override
	protected String executeMQLCommand() throws Exception {
		// The worker thread's name is appended as the command's last argument.
		String localMQLCommand = mqlCommand + " " + Thread.currentThread().getName();
		String returnValue;
		String output = null;
		String lastIndexed = "";
		// Blocks until another task hands a process back if the pool is empty.
		IMQLProcess mqlProcess = mqlProcessPool.getMQLProcess();
		try {
			Log.BLOGGER.info(Log.getTenantMarker(tenant),
					"Environment details for dataSetId:{}; partitionId:{}; partitionType:{}; threadName:{}"
							+ " are {}",
					dataSetId, partitionId, partitionType, Thread.currentThread().getName(),
					mqlProcess.getEnvironment());
			// The POISON partition id skips MQL entirely and yields output that the parsing below
			// turns into "POISON".
			if (!"POISON".equals(partitionId))
				output = mqlProcess.executeCommand(localMQLCommand);
			else
				output = "lastindexed_POISON";
			Log.BLOGGER.info(Log.getTenantMarker(tenant),
					"MQL Output:\"{}\" for dataSetId:{}; partitionId:{}; partitionType:{}; " + "threadName:{}", output,
					dataSetId, partitionId, partitionType, Thread.currentThread().getName());
			if (output != null && output.contains("lastindexed_")) {
				if (output.endsWith("POISON")) {
					lastIndexed = "POISON";
				} else {
					// Takes the text between the last "lastindexed_" and the last end-of-command
					// marker; output "lastindexed_X" followed by the marker gives "X". If the
					// marker is absent, substring throws and the catch returns "".
					lastIndexed = output.substring(output.lastIndexOf("lastindexed_") + "lastindexed_".length(),
							output.lastIndexOf("\n$%@supersecretendofcommandchars@%$"));
				}
			}
			Log.BLOGGER.info(Log.getTenantMarker(tenant),
					"Last indexed time for datasetId:{}; partition id:{} is '{}'", dataSetId, partitionId,
					lastIndexed);

			returnValue = lastIndexed;
		} catch(Exception e) {
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Exception while running resume searchindex task", e);
			// Failures are logged, not thrown, and yield whatever lastIndexed held, normally "".
			returnValue = lastIndexed;
		} finally {
			mqlProcessPool.addMQLProcess(mqlProcess);
		}
		return returnValue;
	}
	
}
