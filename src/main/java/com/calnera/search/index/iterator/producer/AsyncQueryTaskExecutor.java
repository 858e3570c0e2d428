/*
 * Wraps one query task and a tenant's pooled executor, so that the task can be submitted and its
 * result can be tracked through a Future.
 */
package com.calnera.search.index.iterator.producer;

import com.calnera.search.index.impl.SXIThreadPoolExecutor;
import com.calnera.search.index.query.AbstractQueryTask;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

class AsyncQueryTaskExecutor {

    private final AbstractQueryTask queryTask;
    private final ExecutorService executor;

    public AsyncQueryTaskExecutor(AbstractQueryTask queryTask,String tenant,SXIThreadPoolExecutor.ExecutorType executorType) {
        this.queryTask = Objects.requireNonNull(queryTask,"queryTask");
        Objects.requireNonNull(tenant,"tenant");
        // The executor comes from the shared pool lookup for this tenant and type, with 1 and 50
        // passed through the thread-count and queue-size setters.
        this.executor = SXIThreadPoolExecutor.getExecutor(tenant,SXIThreadPoolExecutor.setNumberOfThreads(executorType,1,tenant),SXIThreadPoolExecutor.setThreadPoolQueueSize(executorType,50,tenant),executorType);
    }

    public Future<Long> execute() {
        return executor.submit(queryTask);
    }
}
