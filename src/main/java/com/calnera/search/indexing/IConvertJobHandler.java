package com.calnera.search.indexing;

import com.calnera.search.index.helper.ConvertJob;

/**
 * A single abstract method, so a lambda or method reference can serve as the handler.
 */
@FunctionalInterface
public interface IConvertJobHandler {
    /**
     * Event raised when a new convert job has been generated.
     *
     * @param convertJob the convert job
     */
    void onNewConvertJob(ConvertJob convertJob);
}
