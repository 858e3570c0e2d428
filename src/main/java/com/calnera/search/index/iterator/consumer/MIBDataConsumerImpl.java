/*
 * Starts a single content-loading task for MIB indexing on a tenant-scoped select thread pool and
 * waits for it at shutdown. The constructor fetches the pool. startUpConsumer builds one data
 * loader from a frame context, wraps it in a LoadContentRecordsTask that feeds the shared loading
 * queue, and records the task's future. shutDownConsumer then blocks on each recorded future, so
 * startUpConsumer must run first or there is nothing to wait for.
 */
package com.calnera.search.index.iterator.consumer;

import com.calnera.search.Log;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.impl.ContentDataLoader;
import com.calnera.search.index.impl.DataLoader;
import com.calnera.search.index.impl.MIBIndexingContext;
import com.calnera.search.index.impl.SXIThreadPoolExecutor;
import com.calnera.search.index.iterator.RecordsPromiseQueue;
import com.calnera.search.index.iterator.interfaces.IConsumer;
import com.calnera.search.index.iterator.partition.PartitionListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import matrix.db.Context;
import matrix.util.MatrixException;

public class MIBDataConsumerImpl implements IConsumer<Void> {
    
    /**
     * Identifier passed to getFrameContext when the content loader's context is created.
     */
    protected static final String CONTENT_DATA_LOADER_CONTEXT_ID_PREFIX = "ContentDataLoader-";
    protected final MIBIndexingContext indexingContext;
    protected final DataLoader.Factory dataLoaderFactory;
    protected final ExecutorService executor;
    protected final RecordsPromiseQueue loadingQueue;
    protected final PartitionListener partitionListener;
    private String tenant;
    /**
     * Futures of submitted tasks: startUpConsumer appends one on each call and shutDownConsumer
     * waits on them.
     */
    private List<Future<Void>> futures;
    
    public MIBDataConsumerImpl(MIBIndexingContext indexingContext, DataLoader.Factory dataLoaderFactory, 
                          RecordsPromiseQueue loadingQueue, int threadsCount,
                          PartitionListener partitionListener) throws MatrixException {
        tenant = indexingContext.getTenant();
        this.indexingContext = Objects.requireNonNull(indexingContext, "indexingContext");
        this.dataLoaderFactory = Objects.requireNonNull(dataLoaderFactory, "dataLoaderFactory");
        this.loadingQueue = Objects.requireNonNull(loadingQueue, "loadingQueue");
        this.partitionListener = partitionListener;
        // The executor is looked up per tenant and executor type. Its thread count and queue size
        // are both computed from the context's number of select threads, not from threadsCount.
        this.executor = SXIThreadPoolExecutor.getExecutor(indexingContext.getTenant(),
    			SXIThreadPoolExecutor.setNumberOfThreads(SXIThreadPoolExecutor.ExecutorType.SXI_MIB_SELECT_THREAD, indexingContext.getNumberOfSelectThreads(), indexingContext.getTenant()),
    			SXIThreadPoolExecutor.setThreadPoolQueueSize(SXIThreadPoolExecutor.ExecutorType.SXI_MIB_SELECT_THREAD, indexingContext.getNumberOfSelectThreads(), indexingContext.getTenant()),
    			SXIThreadPoolExecutor.ExecutorType.SXI_MIB_SELECT_THREAD);
        this.futures = new ArrayList<Future<Void>>(); 
    }

    @Override
    public Void startUpConsumer() throws InterruptedException {
        // The cast requires the factory to produce a ContentDataLoader. Any other DataLoader type
        // fails here with a ClassCastException before a task is submitted.
        ContentDataLoader dataLoader = (ContentDataLoader) initializeDataLoader();

        LoadContentRecordsTask loadContentRecordsTask = new LoadContentRecordsTask(indexingContext.getTenant(), dataLoader, loadingQueue);
        if(partitionListener != null) {
        	loadContentRecordsTask.setPartitionListener(partitionListener);
        }
        // Only one task is submitted per call, so this consumer's content loading runs on a single
        // pool thread.
        futures.add(executor.submit(loadContentRecordsTask));
        return null;
    }
    
    @Override
    public void shutDownConsumer() throws MatrixException {
        // Blocks until each task finishes. A failed task is logged rather than rethrown, so
        // shutdown returns normally even if loading failed.
        for(Future<Void> future : futures) {
        	try {
    			future.get();
    		} catch (InterruptedException e) {
    			// Restores the interrupt flag and continues the loop. With the flag set, get on a
    			// task that is not yet done throws again at once, so the remaining unfinished
    			// tasks are not awaited.
    			Thread.currentThread().interrupt();
    		} catch (ExecutionException e) {
    			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while processing LoadContentRecordsTask in the Select Threads!", e);
    		}
        }
    }
    
    public DataLoader initializeDataLoader() {
        Context frameCtx = null;
        Exception exception = null;
        try {
            // The frame context gets MX_MIB_SCOPE_ALL set to true before the loader is built from
            // it.
            frameCtx = indexingContext.getContext().getFrameContext(CONTENT_DATA_LOADER_CONTEXT_ID_PREFIX);
            frameCtx.setCustomData("MX_MIB_SCOPE_ALL", "true");
            // The flag passed says whether the lattice is business objects. The select set is
            // empty and the last option is false, so no base selects reach the content loader.
            DataLoaderInitializer dataLoaderInit = new DataLoaderInitializer(dataLoaderFactory, frameCtx,
                    indexingContext.getLatticeType() ==  LatticeType.BUSINESSOBJECT,
                    new HashSet<String>(), false);
            DataLoader dataLoader = dataLoaderInit.initialize();
            // Thrown inside the try, so it is caught below, logged and rewrapped like any other
            // failure.
            if (dataLoader == null) throw new RuntimeException(
                    "Unexpected null content data loader returned by content data loader initializer");
            return dataLoader;
        } catch (Exception e) {
            Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while initializing the content data loader.", e);
            exception = e;
        }
        // Reached only after a caught exception, so exception is non-null here. Every failure
        // surfaces to the caller as a RuntimeException carrying the original cause.
        throw new RuntimeException("An error happened while initializing data loader: " + exception.getMessage(), exception);
    	
    }
}
