/*
 * Keeps pages in creation order in a concurrent queue. When all of a page's chunks finish,
 * completePage asks the idLoadingIterator producer for one more page, then merges finished pages
 * from the head of the queue into the Consumer. makeEnd queues the workQueue.end_of_stream marker
 * once; when only that marker is left, the consumer is told done.
 */
package com.calnera.search.index.impl;

import java.util.concurrent.ConcurrentLinkedQueue;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageBufferManager {



	private int pageIndex = 0;

	private final ConcurrentLinkedQueue<Object> pageQueue;

	private boolean end_flag;

	private int nWorkers;

	private final Consumer pageConsumer;

	private final idLoadingIterator pageProducer;

	private final Logger logger = LoggerFactory.getLogger(PageBufferManager.class);

	public PageBufferManager(idLoadingIterator pageProducer, Consumer pageConsumer, int nWorkers) {
		this.pageQueue = new ConcurrentLinkedQueue<Object>();
		this.nWorkers = nWorkers;
		this.pageConsumer = pageConsumer;
		this.pageProducer = pageProducer;
		this.end_flag = false;
	}

	public int getInitialInventory() {
		return nWorkers;
	}

	public Page makePage(String[] OIDs) {
		// Pages get increasing indexes and join the queue in that order, which fixes the order in
		// which they are merged.
		Page p = new Page(pageIndex, OIDs, this);
		pageQueue.add(p);
		pageIndex++;
		return p;
	}

	public void makeEnd() {
		if (this.end_flag)
			return;

		this.end_flag = true;

		// only the last slide will be able to signal the consumer
		pageQueue.add(workQueue.end_of_stream);
		unload();
	}

	public void completePage(Page p) {
		// release the resource, pull the next page.
		load();

		// Try to release the head of the queue
		unload();
	}


	private void load() {
		pageProducer.requestMore(1);
	}

	private void unload() {
		slidePages();
		// A size of 1 after the end marker was queued means every page ahead of the marker has
		// been merged.
		if (end_flag && pageQueue.size() == 1 ) {
			pageConsumer.done();
		}
	}

	private void slidePages() {
		while (true) {
			synchronized (pageQueue) {
				//peek in the queue
				int size = pageQueue.size();
				if (size < 1)
					return;

				// Only the head is examined: an unfinished head page blocks merging of later pages
				// that are already done, so results are merged in page order.
				Object o = pageQueue.peek();
				if (o == workQueue.end_of_stream) {
					return;
				} else {
					Page p = (Page) o;

					if (p.getState() == 0) {
						try {
							pageConsumer.mergeResults(p);
						}
						catch (MatrixException any) {
							pageConsumer.post(any);
						}

						if (!pageQueue.remove(o)) {
							logger.warn("!!!Page has been removed from the buffer queue by another thread!");
						}
					} else {
						// head element is not ready - will not move forward
						return;
					}
				}
			}
		}
	}




}
