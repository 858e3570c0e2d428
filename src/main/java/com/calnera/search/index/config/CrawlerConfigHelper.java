package com.calnera.search.index.config;

import matrix.util.MatrixException;

/**
 * Helper class for CrawlerConfig.
 */
public final class CrawlerConfigHelper {
    /**
     * Return threads value based on the crawler configuration: the CPU count clamped to 4..16
     * when no thread pool size is configured, else the configured size capped at 50.
     * 
     * @param config
     * @return
     * @throws MatrixException
     */
    public static final int getNumberOfSelectThreads(CrawlerConfig config)
            throws MatrixException {

        int numOfCpus = Runtime.getRuntime().availableProcessors();
        // Zero means no size is configured; then the CPU count is clamped, e.g. 2 CPUs give 4 and
        // 32 CPUs give 16.
        int numberOfThreads = (config.getThreadpoolSize() == 0) ? numOfCpus : config.getThreadpoolSize();
        
        if( numberOfThreads < 4 ){
            numberOfThreads = 4;
        } else if(numberOfThreads > 16){
            numberOfThreads = 16;
        }

        // A configured size skips that clamp: 2 stays 2, and 80 becomes 50.
        return (config.getThreadpoolSize() == 0) ? numberOfThreads :
                (config.getThreadpoolSize() <= 50) ? config.getThreadpoolSize() : 50;
    }

    private CrawlerConfigHelper() {
    }
}
