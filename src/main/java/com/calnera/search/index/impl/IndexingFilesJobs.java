package com.calnera.search.index.impl;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base job for file indexing, run by the thread pool with a list of
 * persistent queue jobs. Subclasses do the actual processing.
 *
 */
public class IndexingFilesJobs implements Runnable {
    /**
     * Subclasses process these jobs. The list is kept as passed in, so changes the caller makes to
     * it are visible here.
     */
    protected List<PersistentQueueJobHolder> _list;

    private final Logger logger = LoggerFactory.getLogger(IndexingFilesJobs.class);

    /**
     * Constructor for files jobs.
     * Gets a persistent queue job holder
     * @param list
     */
    public IndexingFilesJobs(List<PersistentQueueJobHolder> list)
    {
        _list=list;
    }

    /**
     * Not implemented here; only logs a message
     */
    public void run()
    {
        // Subclasses override this; the base version leaves every job in the list unprocessed.
        logger.info("RUN in IndexingFilesJobs not implemented");
    }

}
