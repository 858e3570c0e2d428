/*
 * Sets up the relationship counterpart of the event-driven iterator: one ID producer pushes
 * relationship IDs into the ids queue, select-data consumers read them and place record chunks on
 * the results queue, and the base class's hasNext and next hand those records out. The constructor
 * starts both sides, so iteration may start immediately. close shuts down the producer first, then
 * the consumers, and finally returns the base error flag.
 */
package com.calnera.search.index.iterator;

import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.config.LatticeObjectIndexedType;
import com.calnera.search.index.impl.DataLoader;
import com.calnera.search.index.impl.IndexingContext;
import com.calnera.search.index.iterator.consumer.EventMonitorBasedSelectDataConsumerImpl;
import com.calnera.search.index.iterator.filter.IDFilter;
import com.calnera.search.index.iterator.producer.EventMonitorBasedRelIDProducerImpl;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventMonitorBasedRelIterator extends Iterator {
	
	private EventMonitorBasedSelectDataConsumerImpl selectDataConsumer;

	private EventMonitorBasedRelIDProducerImpl relIdProducer;

	private static final Logger logger = LoggerFactory.getLogger(EventMonitorBasedRelIterator.class);
	
	public EventMonitorBasedRelIterator(CrawlerConfig config, Context context, IndexingContext indexingContext, String[] ids, StringList selects,
            Map<LatticeObjectIndexedType, Set<String>> indexedTypes, DataLoader.Factory loaderFactory, IDFilter filter, String vault)
            throws MatrixException {
		this.tenant = Config.getTenant(context);
		this.vault = vault;


		// Capacities come from the crawler config; the fair flag makes waiting threads proceed
		// first-in first-out, and a non-positive size throws from the queue constructor.
		this.idsQueue = new ArrayBlockingQueue<Object>(config.getIdsQueueSize(), true);
		this.resultsQueue = new ArrayBlockingQueue<Object>(config.getResultsQueueSize(), true);

		int numberOfThreads = indexingContext.getNumberOfThreads();
		logger.info("Number of Select Threads: {} ", numberOfThreads);
		logger.info("IndexStats :::: iteratorQueueSizing : {}; {}; {}; {}; {}; {}", tenant, vault, numberOfThreads, config.getPageSize(),
				config.getIdsQueueSize(), config.getResultsQueueSize());

		// The boolean passed here is false, whereas the business-object iterator passes true; the
		// other arguments follow the same pattern as that variant.
		this.selectDataConsumer = new EventMonitorBasedSelectDataConsumerImpl(indexingContext, config, loaderFactory, selects, indexedTypes, false,
				this.idsQueue, this.resultsQueue, "SelectData");

		// Starting consumers before the producer means the ids queue is already being drained when
		// IDs start flowing in.
		this.selectDataConsumer.startUpConsumer();

		this.relIdProducer = new EventMonitorBasedRelIDProducerImpl(context, indexingContext, config, ids, tenant, vault, filter, this.idsQueue, 1,
				numberOfThreads, "REL_IDLoader");

		this.relIdProducer.startUpProducer();

	}

	public boolean close() throws MatrixException {
		this.relIdProducer.shutDownProducer();
		this.selectDataConsumer.shutDownConsumer();
		return super.close();
	}

}
