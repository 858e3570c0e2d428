/* Stand-in for the PLM kernel's thread pool (com.calnera.threadpool): runs tasks on a fixed number of threads of a group. */
package com.calnera.threadpool;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class DefaultThreadPool {

    private final ThreadPoolExecutor executor;

    public DefaultThreadPool(ThreadGroup group, int threads) {
        AtomicInteger count = new AtomicInteger();
        this.executor = new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(), task -> {
                    Thread thread = new Thread(group, task, group.getName() + "-" + count.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                });
    }

    /** Queues the task; it runs when a thread is free. */
    public void invokeLater(Runnable task) {
        executor.execute(task);
    }

    /** The number of tasks queued or running. */
    public int getRunnableCount() {
        return executor.getQueue().size() + executor.getActiveCount();
    }

    /** Drops the queued tasks (running ones go on). */
    public void clear() {
        executor.getQueue().clear();
    }
}
