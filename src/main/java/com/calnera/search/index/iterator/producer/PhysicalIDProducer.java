/*
 * Feeds record promises from one partition of a crawl data set rather than from a database query.
 * The constructor takes the data set and partition id from the listener, builds a PartitionHandler
 * with the partition type and both queues, wraps it in a PartitionTask, and prepares an
 * asynchronous executor on the SXI_ID_THREAD pool. startUpProducer launches that task.
 */
package com.calnera.search.index.iterator.producer;

import com.ds.apollo.er.crawler.dataset.CrawlDataSet;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.impl.IndexingContext;
import com.calnera.search.index.impl.SXIThreadPoolExecutor;
import com.calnera.search.index.iterator.RecordsPromiseQueue;
import com.calnera.search.index.iterator.interfaces.IProducer;
import com.calnera.search.index.iterator.partition.AsyncTaskExecutor;
import com.calnera.search.index.iterator.partition.PartitionHandler;
import com.calnera.search.index.iterator.partition.PartitionListener;
import com.calnera.search.index.iterator.partition.PartitionTask;

import java.util.Objects;

import matrix.util.MatrixException;

import org.slf4j.MDC;

public class PhysicalIDProducer implements IProducer {
	
	private final AsyncTaskExecutor taskExecutor;
	private PartitionListener partitionListener;

	private CrawlDataSet.PartitionType partitionType;
	
	public PhysicalIDProducer(CrawlerConfig crawlerCfg, IndexingContext indexingCtx, 
			CrawlDataSet.PartitionType partitionType ,PartitionListener partitionL, RecordsPromiseQueue promisesQueue,
			RecordsPromiseQueue loadingQueue) throws MatrixException {
		
		Objects.requireNonNull(crawlerCfg, "crawlerCfg");
		Objects.requireNonNull(indexingCtx, "indexingCtx");
		Objects.requireNonNull(promisesQueue, "promisesQueue");
		Objects.requireNonNull(loadingQueue, "loadingQueue");
		this.partitionType = Objects.requireNonNull(partitionType, "partitionType");
		this.partitionListener = Objects.requireNonNull(partitionL,"partitionListener");
		
		// Puts the tenant under sxiUID in the MDC of the constructing thread only.
		MDC.put("sxiUID", indexingCtx.getTenant());
		PartitionHandler pHandler = new PartitionHandler(crawlerCfg, indexingCtx, partitionListener.getDataSet(), partitionListener.getPartitionId(), partitionType,promisesQueue,loadingQueue);
		PartitionTask pTask = new PartitionTask(this.partitionListener.getDataSet(), pHandler);
		this.taskExecutor = new AsyncTaskExecutor(indexingCtx.getTenant(), pTask, SXIThreadPoolExecutor.ExecutorType.SXI_ID_THREAD);
		
	}

	@Override
	public void startUpProducer() throws MatrixException {
		// Any result of execute is discarded, so shutDownProducer has nothing to wait on.
		taskExecutor.execute();
	}

	/**
	 * Empty: it neither waits for the partition task nor closes anything.
	 */
	@Override
	public void shutDownProducer() throws MatrixException {
	}

}
