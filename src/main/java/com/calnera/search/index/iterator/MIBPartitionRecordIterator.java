package com.calnera.search.index.iterator;

import com.ds.apollo.er.crawler.dataset.CrawlDataSet;
import com.calnera.search.Log;
import com.calnera.search.exception.IndexingDataLoadingException;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.impl.DataLoader;
import com.calnera.search.index.impl.IndexingContext;
import com.calnera.search.index.impl.MIBIndexingContext;
import com.calnera.search.index.impl.Record;
import com.calnera.search.index.iterator.consumer.MIBDataConsumerImpl;
import com.calnera.search.index.iterator.interfaces.IConsumer;
import com.calnera.search.index.iterator.interfaces.IProducer;
import com.calnera.search.index.iterator.interfaces.IRecordIterator;
import com.calnera.search.index.iterator.partition.PartitionListener;
import com.calnera.search.index.iterator.producer.PhysicalIDProducer;
import com.calnera.search.util.Throwables;

import java.util.Objects;
import java.util.concurrent.ExecutionException;

import matrix.util.MatrixException;

/**
 * Record iterator based on MIB partition Data Sets.
 * <p/>
 * The object follows the <a
 * href="http://en.wikipedia.org/wiki/Builder_pattern">builder pattern</a> and
 * can be instantiated through the inner class {@link Builder}.
 */

public class MIBPartitionRecordIterator implements IRecordIterator {

	private final RecordsPromiseQueue promisesQueue;
	private final RecordsPromiseQueue loadingQueue;
	private final IConsumer<Void> contentIDDataConsumer;
	private final IProducer producer;
	
	private String tenant;
	private int currentPosition;
	private Record[] resultRecords;
	private boolean foundErrors = false;

	/**
	 * Constructor; starts the content ID consumer and the physical ID producer.
	 * @throws MatrixException 
	 * @throws InterruptedException 
	 */
	private MIBPartitionRecordIterator(final CrawlerConfig crawlerCfg,
			final IndexingContext indexingCtx, final DataLoader.Factory dataLoaderFactory,
			final PartitionListener partitionListener, final CrawlDataSet.PartitionType partitionType) throws MatrixException, InterruptedException {
		super();
		tenant = indexingCtx.getTenant();
		// Results are read from promisesQueue, and loadingQueue is shared by the consumer and the
		// producer.
		promisesQueue = new RecordsPromiseQueue(1000);
		loadingQueue = new RecordsPromiseQueue(1000);

		Log.BLOGGER.info(Log.getTenantMarker(tenant), "Number of select threads: '{}'", indexingCtx.getNumberOfSelectThreads());
		this.contentIDDataConsumer = new MIBDataConsumerImpl((MIBIndexingContext)indexingCtx, dataLoaderFactory, loadingQueue, crawlerCfg.getIndexDurationWarning(), partitionListener);
		// The consumer is started before the producer that shares loadingQueue with it.
		contentIDDataConsumer.startUpConsumer();
		
		this.producer = new PhysicalIDProducer(crawlerCfg, indexingCtx, partitionType, partitionListener, promisesQueue, loadingQueue);
		producer.startUpProducer();
	}

	@Override
	public boolean hasNext() throws MatrixException {
		IRecordsPromise nextPromise;

		if(resultRecords !=null && currentPosition < resultRecords.length) {
			return true;
		}
		
		try {
			
			for (; ;) {
				
				// wait for next promise
				nextPromise = promisesQueue.take();

				if(promisesQueue.isPoison(nextPromise)) {
					return false;
				} 
				
				try {
					final IRecordsPromise.Result result = nextPromise.getResult();
					for(final Throwable loadingFailure : result.getLoadingFailures()) {
						// An Error is rethrown and ends iteration. IndexingDataLoadingException
						// only warns. Any other failure is logged as an error, and the chunk's
						// loaded records are still returned.
						if(loadingFailure instanceof Error) {

							/*
							 *  An error was thrown by a data loader during Records initialization.
							 *  This is the worst possible failure and is rethrown.
							 */
							throw (Error)loadingFailure;

						} else if(loadingFailure instanceof IndexingDataLoadingException) {

							/*
							 * The error happened because of a specific Lattice Object loading,
							 * so log a warning and continue.
							 */
							Log.BLOGGER.warn(Log.getTenantMarker(tenant), loadingFailure.getMessage());

						} else {

							/*
							 * A good idea is to have a mail notification for that error in the
							 * operations site as it can be a sign that a data loader is not
							 * thread safe or a Lattice Object is not being accessed correctly
							 */
							Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while loading data: '" + loadingFailure.getMessage() + "'", loadingFailure);

						}
					}

					// set loaded Records as the result
					resultRecords = result.getLoadedRecords();			
					currentPosition = 0;

					// if the current result has loaded records, return true
					return resultRecords.length > 0 ? true : result.getTotalRecordsToLoad() == 0 ? false : true;

				} catch (ExecutionException executionEx) {
					foundErrors = true;
					Log.BLOGGER.warn(Log.getTenantMarker(tenant), "An issue was encountered while processing a chunk of objects: '{}' [ids='{}']",
							Throwables.getRootCause(executionEx).getMessage(), nextPromise.getPromisedRecordsIdsAsString());
				}

			}


		} catch (InterruptedException e1) {			
			// preserve the interrupted flag
			Thread.currentThread().interrupt();
			// Returning false after restoring the flag lets callers end iteration and see the
			// interrupt.
			return false;
		}

	}

	@Override
	public Record next() throws MatrixException {
		// With an empty chunk this returns null without advancing. The following hasNext then
		// moves on to the next promise.
		if(resultRecords.length > 0 ) {
			return resultRecords[currentPosition++];
		}
		return null;
	}

	@Override
	public boolean close() {

		try {
			producer.shutDownProducer();
		} catch (Exception e) {
			foundErrors = true;
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while shutting down producer!", e);
		}
		
		try {
			contentIDDataConsumer.shutDownConsumer();
		} catch (Exception e) {
			foundErrors = true;
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while shutting down consumer!", e);
		}
		
		return foundErrors;
	}

	/**
	 * Factory for iterator instances
	 */
	public static class Builder {

		private final CrawlerConfig crawlerCfg;
		private final IndexingContext indexingCtx;
		private final DataLoader.Factory dataLoaderFactory;
		private PartitionListener partitionListener;
		private CrawlDataSet.PartitionType partitionType;

		/**
		 * All five arguments are required. The iterator's threads start only when build() runs the
		 * constructor.
		 */
		public Builder(final CrawlerConfig crawlerCfg, final IndexingContext indexingCtx,
				final DataLoader.Factory dataLoaderFactory, final PartitionListener partitionListener, final CrawlDataSet.PartitionType partitionType) {
			this.crawlerCfg = Objects.requireNonNull(crawlerCfg, "crawlerCfg");
			this.indexingCtx = Objects.requireNonNull(indexingCtx, "indexingCtx");
			this.dataLoaderFactory = Objects.requireNonNull(dataLoaderFactory, "dataLoaderFactory");
			this.partitionListener = Objects.requireNonNull(partitionListener, "partitionListener");
			this.partitionType = Objects.requireNonNull(partitionType, "partitionType");
		}

		/**
		 * Assembles a new {@link MIBPartitionRecordIterator} using the previously
		 * provided info
		 * 
		 * @return the new iterator
		 * @throws MatrixException 
		 * @throws InterruptedException 
		 */
		public MIBPartitionRecordIterator build() throws MatrixException, InterruptedException {
			MIBPartitionRecordIterator iterator = new MIBPartitionRecordIterator(crawlerCfg, indexingCtx, dataLoaderFactory, partitionListener, partitionType);
			return iterator;
		}

	}

}
