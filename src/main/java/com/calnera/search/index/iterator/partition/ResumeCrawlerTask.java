/*
 * Calls IndexerImpl.resume for one data set partition inside a tenant-named frame context and
 * returns the text after the last "lastindexed_" marker in the response.
 */
package com.calnera.search.index.iterator.partition;

import com.calnera.search.index.impl.IndexerImpl;
import com.calnera.search.index.impl.IndexingContext;

import matrix.db.Context;

public class ResumeCrawlerTask extends AbstractCrawlerTask<String>  {
    private IndexingContext indexingCtx;
    private IndexerImpl indexerImpl;
    private String dataSetId;
    private String partitionId;
    private String partitionType;

    public ResumeCrawlerTask(IndexingContext indexingCtx, String dataSetId, String partitionType, String partitionId) {
        this.indexingCtx = indexingCtx;
        this.dataSetId = dataSetId;
        this.partitionType = partitionType;
        this.partitionId = partitionId;
        this.indexerImpl = new IndexerImpl();
    }

    @Override
    protected String processTask() throws Exception {
        String result = "";
        // try-with-resources closes the frame context after the call, even when resume throws.
        try (Context frameContext = indexingCtx.getContext().getFrameContext(indexingCtx.getTenant()+"_ResumeCrawlerTask")) {
            String response = indexerImpl.resume(frameContext, new String[] { indexingCtx.getVault(), this.dataSetId, this.partitionType, this.partitionId, Thread.currentThread().getName() });
            if ((response != null) && response.contains("lastindexed_")) {
                // For example, a response "ok lastindexed_abc" yields "abc"; a null response or
                // one without the marker leaves the empty result.
                result = response.substring(response.lastIndexOf("lastindexed_") + "lastindexed_".length());
            }
        }
        return result;
    }
}
