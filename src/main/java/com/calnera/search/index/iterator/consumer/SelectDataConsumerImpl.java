/*
 * Runs one record-loading task per pooled data loader on a tenant-scoped select thread pool and
 * waits for them at shutdown. startUpConsumer first fills the shared DataLoaderPool up to the
 * context's select-thread count, marks it initialized, then submits one LoadRecordsTask per
 * loader. Every task is given the same pool and the same loading queue. shutDownConsumer blocks on
 * the recorded futures and logs failures instead of rethrowing them.
 */
package com.calnera.search.index.iterator.consumer;

import com.calnera.search.Log;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.impl.DataLoader;
import com.calnera.search.index.impl.DataLoaderPool;
import com.calnera.search.index.impl.NonMIBIndexingContext;
import com.calnera.search.index.impl.SXIThreadPoolExecutor;
import com.calnera.search.index.iterator.RecordsPromiseQueue;
import com.calnera.search.index.iterator.interfaces.IConsumer;
import com.calnera.search.index.iterator.partition.PartitionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import matrix.db.Context;
import matrix.util.MatrixException;

public class SelectDataConsumerImpl implements IConsumer<Void> {
    
    protected static final String DATA_LOADER_CONTEXT_ID_PREFIX = "DataLoader-";
    protected final NonMIBIndexingContext indexingContext;
    protected final DataLoader.Factory dataLoaderFactory;
    protected final DataLoaderPool dataLoaderPool;
    protected final ExecutorService executor;
    protected final RecordsPromiseQueue loadingQueue;
    protected final PartitionListener partitionListener;
    private String tenant;
    private List<Future<Void>> futures;
    
    public SelectDataConsumerImpl(NonMIBIndexingContext indexingContext, DataLoader.Factory dataLoaderFactory, 
                          RecordsPromiseQueue loadingQueue, int threadsCount,
                          PartitionListener partitionListener) throws MatrixException {
        tenant = indexingContext.getTenant();
        this.indexingContext = Objects.requireNonNull(indexingContext, "indexingContext");
        this.dataLoaderFactory = Objects.requireNonNull(dataLoaderFactory, "dataLoaderFactory");
        this.loadingQueue = Objects.requireNonNull(loadingQueue, "loadingQueue");
        this.partitionListener = partitionListener;
        Log.BLOGGER.info(Log.getTenantMarker(indexingContext.getTenant()), "{} {}", "sxiUID", indexingContext.getTenant());
        // The pool comes from the indexing context, so it may already hold loaders;
        // initializeDataLoaderPool only tops it up.
        this.dataLoaderPool = indexingContext.getDataLoaderPool();
        this.executor = SXIThreadPoolExecutor.getExecutor(indexingContext.getTenant(),
    			SXIThreadPoolExecutor.setNumberOfThreads(SXIThreadPoolExecutor.ExecutorType.SXI_SELECT_THREAD, indexingContext.getNumberOfSelectThreads(), indexingContext.getTenant()),
    			SXIThreadPoolExecutor.setThreadPoolQueueSize(SXIThreadPoolExecutor.ExecutorType.SXI_SELECT_THREAD, indexingContext.getNumberOfSelectThreads(), indexingContext.getTenant()),
    			SXIThreadPoolExecutor.ExecutorType.SXI_SELECT_THREAD);
        this.futures = new ArrayList<Future<Void>>(); 
    }

    @Override
    public Void startUpConsumer() throws InterruptedException {
        initializeDataLoaderPool();
        // Marked right after filling, so a later initializeDataLoaderPool call on the same pool
        // does nothing.
        dataLoaderPool.setInitialized();

        // The task count follows the pool's actual size, not the thread setting. With 4 pooled
        // loaders, 4 tasks are submitted, each given the whole pool.
        int numberOfDataLoaders = dataLoaderPool.getSize();
        for(int i=0; i < numberOfDataLoaders; i++) {
        	LoadRecordsTask recordsLoader = new LoadRecordsTask(tenant, dataLoaderPool, loadingQueue);
        	if(partitionListener != null) {
        		recordsLoader.setPartitionListener(partitionListener);
        	}
        	futures.add(executor.submit(recordsLoader));
        }
        return null;
    }
    
    @Override
    public void shutDownConsumer() throws MatrixException {
        // Same waiting rule as the MIB consumer: an interrupt restores the flag, and a task
        // failure is only logged.
        for(Future<Void> future : futures) {
        	try {
    			future.get();
    		} catch (InterruptedException e) {
    			Thread.currentThread().interrupt();
    		} catch (ExecutionException e) {
    			Log.OLOGGER.error(Log.getTenantMarker(indexingContext.getTenant()), "Error while processing LoadRecordsTask in the Select Threads!", e);
    		}
        }
    	
    }
    
    public void initializeDataLoaderPool() {
        // Skipped when the pool is already marked initialized or already holds exactly as many
        // loaders as there are select threads.
        if (!dataLoaderPool.isInitialized() && dataLoaderPool.getSize() != indexingContext.getNumberOfSelectThreads()) {
            Context frameCtx = null;
            Context[] dataLoadingCtxs = new Context[indexingContext.getNumberOfSelectThreads()];
            Exception exception = null;
            // A context is built for every index, even those the pool already covers. Errors are
            // logged and remembered, so all indices are attempted before the last error is thrown.
            for (int i = 0; i < indexingContext.getNumberOfSelectThreads(); i++) {
                try {
                    // Each loader gets a distinct frame context id, such as DataLoader-0 and
                    // DataLoader-1.
                    frameCtx = indexingContext.getContext().getFrameContext(DATA_LOADER_CONTEXT_ID_PREFIX + i);
                    // The MIB scope flag is set only for MIB indexing, unlike the MIB consumer,
                    // which always sets it.
                    if (indexingContext.isMIB()) {
                        frameCtx.setCustomData("MX_MIB_SCOPE_ALL", "true");
                    }
                    dataLoadingCtxs[i] = frameCtx;
                } catch (Exception e) {
                    Log.OLOGGER.error(Log.getTenantMarker(indexingContext.getTenant()), "An error happened while initializing dataloading context. Dataloader context" +
                                    " index: {}",
                            i, e);
                    exception = e;
                }
            }
            if (exception != null)
                throw new RuntimeException(
                        "An error happened while initializing data loader context: " + exception.getMessage(), exception);
            // Filling starts at the current pool size and uses the context at the same index. With
            // 1 loader already pooled and 4 select threads, contexts 1 to 3 get loaders and
            // context 0 is left unused. If the pool holds more loaders than threads, nothing is
            // added.
            int i = dataLoaderPool.getSize();
            while (i < dataLoadingCtxs.length) {
                try {
                    // Unlike the MIB consumer, these loaders receive the context's base select
                    // statements and its square-bracket substitution setting.
                    DataLoaderInitializer dataLoaderInit = new DataLoaderInitializer(dataLoaderFactory,
                            dataLoadingCtxs[i],
                            indexingContext.getLatticeType() ==  LatticeType.BUSINESSOBJECT,
                            indexingContext.getBaseSelectStatements(),
                            indexingContext.isSubstituteSelectsSquareBracketsContent());
                    DataLoader dataLoader = dataLoaderInit.initialize();
                    // Thrown inside the try, so it is caught below and handled like any other
                    // initialization failure.
                    if (dataLoader == null) throw new RuntimeException(
                            "Unexpected null data loader returned by data loader initializer");
                    dataLoaderPool.putLoader(dataLoader);
                } catch (Exception e) {
                    Log.OLOGGER.error(Log.getTenantMarker(indexingContext.getTenant()), "An error happened while initializing the data loader and adding it to" +
                                    " a data loader pool. Dataloader index: {}",
                            i, e);
                    exception = e;
                    // Stops at the first failure. Loaders added before it stay in the pool, and
                    // the pool is not marked initialized because the exception below escapes
                    // startUpConsumer first.
                    break;
                }
                i++;
            }
            if (exception != null)
                throw new RuntimeException(
                        "An error happened while initializing data loader: " + exception.getMessage(), exception);
        }
    	
    }
}
