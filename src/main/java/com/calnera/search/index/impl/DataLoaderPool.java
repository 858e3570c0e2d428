/*
 * Bounded blocking pool of data loaders: callers take one with getLoader and return it with
 * putLoader, add fills the pool, and close closes the loaders currently queued.
 */
package com.calnera.search.index.impl;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import matrix.util.MatrixException;

public final class DataLoaderPool {
	private final BlockingQueue<DataLoader> loaders;

	private boolean initialized;

	public DataLoaderPool(final int capacity) {
		loaders = new LinkedBlockingQueue<>(capacity);
	}

	/**
	 * put blocks while the pool is full; if the thread is interrupted, the loader is not added and
	 * the interrupt flag is restored.
	 */
	public void add(final DataLoader loader) {
		try {
			loaders.put(loader);
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public void close() throws MatrixException {
		// Only loaders sitting in the queue are closed; any that are checked out at that moment
		// are skipped.
		for (final DataLoader loader : loaders) {
			loader.close();
		}
	}

	public int getSize() {
		return loaders.size();
	}

	/**
	 * Blocks until a loader is free; if the thread is interrupted, it restores the interrupt flag
	 * and returns null, so callers must check the result.
	 */
	public DataLoader getLoader() {
		DataLoader loader = null;

		try {
			loader = loaders.take();
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
		}

		return loader;
	}

	public void putLoader(final DataLoader loader) {
		try {
			loaders.put(loader);
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized() {
		initialized = true;
	}
}
