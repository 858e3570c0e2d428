/*
 * Replays saved FTSUsageMonitor log lines through FTSUsageMonitor to rebuild indexing statistics,
 * then writes them as a text report. mxMain takes a directory and some file names and hands them
 * to a fresh builder. That builder reads each file in turn and forwards only lines containing
 * "IndexStats" to FTSUsageMonitor.parseLogEntry. Each "startIndex" line closes the previous run by
 * writing its report and removing its stats bean, then registers a new bean for the entries that
 * follow. The fields usageMonitorStatsBean and reportBuilt carry the current run across lines and
 * files, and the report writer stays open for the whole call.
 */
package com.calnera.search.monitoring;

import com.calnera.search.Log;
import com.calnera.search.index.config.Config;
import com.calnera.search.monitoring.FTSUsageMonitorStatsBean.HandlerChunkStats;
import com.calnera.search.monitoring.FTSUsageMonitorStatsBean.IteratorStats;
import com.calnera.search.monitoring.FTSUsageMonitorStatsBean.ProducerStats;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import matrix.db.Context;

/**
 * JPO class that will read the given log files and generate an indexing report based on those logs
 */
public class FTSIndexReportBuilder {

	/**
	 * Report file names carry a timestamp down to the second.
	 */
	private final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
	private FTSUsageMonitorStatsBean usageMonitorStatsBean;
	private OutputStreamWriter outputStreamWriter;
	/**
	 * Starts true so nothing is reported before the first startIndex line; it is false only while
	 * the current bean holds a run that has not yet been written.
	 */
	private boolean reportBuilt = true;
	private String fullPath;
	
	//counter for how many indexing runs are there in the given log
	private static int indexingRun = 0;
	
	/**
	 * Expects args[0] to be the log directory and each later argument a file name in it, so "/logs
	 * a.log b.log" reads /logs/a.log, then /logs/b.log. The work runs on a new builder instance,
	 * so its run state starts fresh; the Context only supplies the tenant for log markers.
	 */
	public void mxMain(Context cntx, String... args) {
		List<String> fileNameList = new ArrayList<>();
		String filePath = null;
		for (int i = 0; i < args.length; i++) {
			if (i == 0) {
				filePath = args[i];
			} else {
				fileNameList.add(args[i]);
			}
		}
		fullPath = filePath;	
		FTSIndexReportBuilder indexReportBuilder = new FTSIndexReportBuilder();
		indexReportBuilder.loadLogFileAndBuildReport(Config.getTenant(cntx), filePath, fileNameList);
	}
	
	/**
	 * loads the log files, feeds their entries to the monitor and writes the report
	 *
	 */
	private void loadLogFileAndBuildReport(String tenant, String filePath, List<String> fileNameList) {
		
		// With no directory or no file names, returns before any report file is created.
		if (filePath == null || fileNameList.size() <= 0) {
			return;
		}
		
		// The report is written next to the logs as IndexingReport_<timestamp>.log.
		String reportFileName = filePath + "/" + "IndexingReport_" + dateFormatter.format(new Date()) + ".log";
		try {
			// If the report cannot be opened, the outer catch logs it and no log file is read.
			outputStreamWriter = new OutputStreamWriter(new FileOutputStream(reportFileName));
			outputStreamWriter.write("");
			outputStreamWriter.flush();
			
			// Run state is not reset between files, so a run that starts in one file keeps
			// collecting entries from the next.
			for (String fileName : fileNameList) {
				File fin = new File(filePath + "/" + fileName);
				
				FileReader fr = null;
				BufferedReader br = null;
				
				try {
					fr = new FileReader(fin);
					br = new BufferedReader(fr);
					String strLine = null;
					while ((strLine = br.readLine()) != null) {
						//consider only FTSUsageMonitor log entries
						if (strLine.contains("IndexStats")) {
							// Example: the lines startIndex, A, startIndex, B give report 1 from
							// the first startIndex and A, then report 2 from the second startIndex
							// and B.
							if (strLine.contains("IndexStats :::: startIndex")) {
								//first build the report for previous run
								if (!reportBuilt) {
									reportBuilt = true;
									// The old run is written and its bean removed before the new
									// bean is registered, so the old report cannot include entries
									// of the new run.
									buildFTSIndexingReport();
									FTSUsageMonitor.removeMonitor(usageMonitorStatsBean);
								}
								//create a new monitor bean and register with the monitor
								usageMonitorStatsBean = new FTSUsageMonitorStatsBean();
								// Registered before the parseLogEntry call below, so the
								// startIndex line itself is parsed while the new bean is
								// registered.
								FTSUsageMonitor.registerMonitor(usageMonitorStatsBean);
								reportBuilt = false;
							}
							// Lines before the first startIndex are still parsed, but at that
							// point no bean of this builder is registered.
							FTSUsageMonitor.parseLogEntry(strLine);
						}
					}
				} catch (FileNotFoundException e) {
					Log.OLOGGER.error(Log.getTenantMarker(tenant), "File Not Found: {}", fin, e);
				} catch (IOException e) {
					// Any IOException here, including one from writing a report at a startIndex
					// line, stops reading this file only; the remaining files are still processed.
					Log.OLOGGER.error(Log.getTenantMarker(tenant), "IOException!!! ", e);
				} finally {
					// The buffered reader is closed before its FileReader, and each close failure
					// is logged so the other close still runs.
					if (br != null) {
						try {
							br.close();
						} catch (IOException ignore) {
							Log.OLOGGER.error(Log.getTenantMarker(tenant), "IOException!!! ", ignore);
						}
					}
					if (fr != null) {
						try {
							fr.close();
						} catch (IOException ignore) {
							Log.OLOGGER.error(Log.getTenantMarker(tenant), "IOException!!! ", ignore);
						}
					}
				}
			}
			//build last report
			if (!reportBuilt) {
				// The last run has no following startIndex, so it is reported here once every file
				// has been read.
				reportBuilt = true;
				buildFTSIndexingReport();
				FTSUsageMonitor.removeMonitor(usageMonitorStatsBean);
			}
		} catch (FileNotFoundException e) {
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "File Not Found: {}", reportFileName, e);
		} catch (IOException e) {
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "IOException!!! ", e);
		} finally {
			// Flushes and closes the report on every path once it has been opened.
			if (outputStreamWriter != null) {
				try {
					outputStreamWriter.flush();
					outputStreamWriter.close();
				} catch (IOException ignore) {
					Log.OLOGGER.error(Log.getTenantMarker(tenant), "IOException!!! ", ignore);
				}
			}
		}
	}
	
	/**
	 * Appends one run's section: a numbered banner, then per-tenant, per-vault blocks of producer,
	 * incremental handler and iterator stats printed with each object's toString, then totals and
	 * rates. A null vault map or null stats entry is skipped, and tenant and vault names are
	 * trimmed.
	 */
	private void buildFTSIndexingReport() throws IOException {
		// indexingRun is static, so numbering continues across builder instances in one JVM.
		indexingRun++;
		outputStreamWriter.write("\n***************************************************************************************************");
		outputStreamWriter.write("\n\n\t\t\t\t\tIndexing Run:" + indexingRun + "\n");
		outputStreamWriter.write("\n***************************************************************************************************\n");
		
		// Without a bean, only the banner and a notice are written.
		if (usageMonitorStatsBean == null) {
			outputStreamWriter.write("Unable to generate statistics. There was no startindex or updateindex entry found in the log file.");
			return;
		}
		
		outputStreamWriter.write("\nSystem Details: ");
		outputStreamWriter.write("\nIndexing Type: " + usageMonitorStatsBean.getIndexingType());
		outputStreamWriter.write("\n" + usageMonitorStatsBean.getSystemDetails());
		outputStreamWriter.write("\n\n");
		
		ConcurrentHashMap<String, Map<String, ProducerStats>> producerStatsMap = usageMonitorStatsBean.getProducerStatsMap();
		for (String tenantID : producerStatsMap.keySet()) {
			Map<String, ProducerStats> vaultProducerStatsMap = producerStatsMap.get(tenantID);
			if (vaultProducerStatsMap != null) {
				for (String vault : vaultProducerStatsMap.keySet()) {
					ProducerStats producerStats = vaultProducerStatsMap.get(vault);
					if (producerStats != null) {
						outputStreamWriter.write("\nID Producer Statistics for Tenant: <" + tenantID.trim() + ">, Vault: <" + vault.trim() + ">");
						outputStreamWriter.write("\n" + producerStats);
						outputStreamWriter.write("\n\n");
					}
				}
			}
		}
		
		ConcurrentHashMap<String, Map<String, HandlerChunkStats>> handlerChunkStatsMap = usageMonitorStatsBean.getHandlerChunkStatsMap();
		for (String tenantID : handlerChunkStatsMap.keySet()) {
			Map<String, HandlerChunkStats> vaultHandlerChunkStatsMap = handlerChunkStatsMap.get(tenantID);
			if (vaultHandlerChunkStatsMap != null) {
				for (String vault : vaultHandlerChunkStatsMap.keySet()) {
					HandlerChunkStats handlerChunkStats = vaultHandlerChunkStatsMap.get(vault);
					if (handlerChunkStats != null) {
						outputStreamWriter.write("\nIncremental Indexing(using EventMonitor) Statistics for Tenant: <" + tenantID.trim() + ">, Vault: <" + vault.trim() + ">");
						outputStreamWriter.write("\n" + handlerChunkStats);
						outputStreamWriter.write("\n\n");
					}
				}
			}
		}
		
		ConcurrentHashMap<String, Map<String, IteratorStats>> iteratorStatsMap = usageMonitorStatsBean.getIteratorStatsMap();
		for (String tenantID : iteratorStatsMap.keySet()) {
			Map<String, IteratorStats> vaultIteratorStatsMap = iteratorStatsMap.get(tenantID);
			if (vaultIteratorStatsMap != null) {
				for (String vault : vaultIteratorStatsMap.keySet()) {
					IteratorStats iteratorStats = vaultIteratorStatsMap.get(vault);
					if (iteratorStats != null) {
						outputStreamWriter.write("\nIterator Indexing Statistics for Tenant: <" + tenantID.trim() + ">, Vault: <" + vault.trim() + ">");
						outputStreamWriter.write("\n" +iteratorStats);
						outputStreamWriter.write("\n\n");
					}
				}
			}
		}
		
		outputStreamWriter.write("\nOverall statistics across all vaults:");
		outputStreamWriter.write("\nTotal number of BOs/Rels for which data was loaded successfully = " + usageMonitorStatsBean.getSuccessfullyDataLoadedBOCount());
		// Milliseconds become seconds: 2500 prints as 2.5.
		outputStreamWriter.write("\nTotal time for loading all data by the dataloader(in sec) = " + usageMonitorStatsBean.getDataLoaderProcessingTime()/1000.0);
		
		outputStreamWriter.write("\n\n\nAccesslists related statistics:");
		outputStreamWriter.write("\nTotal number of slices = " + usageMonitorStatsBean.getNumOfSlices());
		outputStreamWriter.write("\nTotal number of accesslists(across all slices) = " + usageMonitorStatsBean.getNumOfProcessedAccessLists());
		outputStreamWriter.write("\nTime taken to process all accesslists(in ms) = " + usageMonitorStatsBean.getAccessListProcessingTime());
		// Multiplying by 1000.0 turns counts per millisecond into counts per second, e.g. 40
		// access lists in 200 ms gives 200.0; with a zero time the double division prints Infinity
		// or NaN instead of throwing.
		outputStreamWriter.write("\nNumber of accesslists posted to CV(per sec) = " + ((usageMonitorStatsBean.getNumOfProcessedAccessLists() * 1000.0) / usageMonitorStatsBean.getAccessListCVPostProcessingTime()));
		
		outputStreamWriter.write("\n\n\nPerformance Metrics:");
		// Cast to double so the fraction survives, e.g. 7 ms over 2 calls prints 3.5; the line is
		// left out when the counter is zero.
		if (usageMonitorStatsBean.getInitDataLoaderCounter() > 0) {
			outputStreamWriter.write("\nAverage processing time(in ms) per invocation of initDataLoader = " + (((double) usageMonitorStatsBean.getInitDataLoaderProcessingTime()) / usageMonitorStatsBean.getInitDataLoaderCounter()));
		}

		outputStreamWriter.write("\nTotal number of BOs/Rels for which data was loaded successfully(per sec) = " + ((usageMonitorStatsBean.getSuccessfullyDataLoadedBOCount() * 1000.0) / usageMonitorStatsBean.getDataLoaderProcessingTime()));
		
		// Printed only when at least one document was posted.
		if (usageMonitorStatsBean.getDocsPostedToCV() > 0) {
			outputStreamWriter.write("\nTotal number of documents posted to cloudview(per sec) = " + usageMonitorStatsBean.getDocsPostedToCV() * 1000.0 /usageMonitorStatsBean.getDoPostProcessingTime());
		}
		
		if (usageMonitorStatsBean.getNumOfSyncs() > 0) {
			outputStreamWriter.write("\nAverage processing time(in ms) for 1 invocation of CV Sync = " + (((double) usageMonitorStatsBean.getTotalSyncProcessingTime()) / usageMonitorStatsBean.getNumOfSyncs()));
		} 
		
		// Blank lines separate this run from the next banner.
		outputStreamWriter.write("\n\n\n\n\n");
	}
}
