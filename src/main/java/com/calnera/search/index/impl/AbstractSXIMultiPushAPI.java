package com.calnera.search.index.impl;

import com.exalead.papi.helper.PushAPI;
import com.exalead.papi.helper.PushAPIException;
import com.calnera.search.Log;

import java.util.Comparator;
import java.util.Map;

/**
 * This abstract class represents an extend of the PushAPI{@link com.exalead.papi.helper.PushAPI} class.
 * It holds the logic to determine the appropriate checkpoint, selecting the most advanced one within the multiple we have per serials.
 *
 */
public abstract class AbstractSXIMultiPushAPI extends PushAPI{

    /**
     * timeout when GETing or SETing the checkpoints
     */
    protected static final int SET_CHKPOINT_TIMEOUT = 6;

    /**
     * Interval between attempts to critical set the last checkpoint
     */
    protected static final int CRITICAL_CHECKPOINT_TIME_BETWEEN_ATTEMPTS = 1000;

    /**
     * Maximum number of retry to critical GET the last checkpoint.
     */
    protected static final int MAX_RETRIES = 15;

    /*** tenant name. */
    protected String tenant;

    /** Number of instances of the Serials PAPI configured in the Cloud Vault Indexing configuration. */
    protected int threadPoolSize;

    /** Number of threads that will be queued at a time. */
    protected int threadPoolQueueSize;

    /** Size of the thread pool responsible to set the last checkpoint. */
    protected final int checkPointThreadPoolSize;

    /** Size of the queue of the thread pool responsible to set the last checkpoint. */
    protected final int checkPointThreadPoolQueueSize;

    /**
     * main constructer for the multiPapi class. The default pool checkpoint pool size=1 and max queue size=50
     * @param tenant tenant name.
     * @param threadPoolSize thread size according to number or serials.
     * @param threadPoolQueueSize queue size given the number of tenants configuered.
     */
    public AbstractSXIMultiPushAPI(String tenant, int threadPoolSize, int threadPoolQueueSize) {
        this.tenant = tenant;
        this.threadPoolSize = threadPoolSize;
        this.threadPoolQueueSize = threadPoolQueueSize;

        // Computing the thread pool dispatching the requests on the Papi
        this.checkPointThreadPoolSize = SXIThreadPoolExecutor.setNumberOfThreads(SXIThreadPoolExecutor.ExecutorType.CVPOST_CHECKPOINT, 1, this.tenant);
        this.checkPointThreadPoolQueueSize = SXIThreadPoolExecutor.setThreadPoolQueueSize(SXIThreadPoolExecutor.ExecutorType.CVPOST_CHECKPOINT, 50, this.tenant);
    }

    /**
     * Method responsible to determine whether a check point change in the Index is critical or not.
     * A critical change is the one where the checkpoint change in the index should always land.
     * A non-critical checkpoint change is on that can be eliminated without reliability issues.
     *
     * @param name The checkpoint name.
     * @param value The checkpoint value.
     * @param forceBlocking Decides whether the change is critical when the crawler is in mode 3.
     * @return <b>true</b> if the change is critical, <b>false</b> if it can be eliminated.
     */
    protected boolean isCheckPointCritical(final String name, final String value, final boolean forceBlocking) {

        if (Log.BLOGGER.isDebugEnabled()) {
            Log.BLOGGER.debug(Log.getTenantMarker(tenant), "before parsing stats tenant={} name={} value={}", tenant, name, value);
        }

        // assume a sync is always needed
        boolean isCheckpointCritical = true;

        // These are substring matches, so any name containing one of these parts is non-critical
        // whatever the value. config alone must match the whole name, ignoring case.
        if ( (name != null  ) && ( //
                // if the value is a serial ignore it
                (name.contains("serial")) //
                || (name.contains("vaultchk_")) //
                || (name.contains("rel_vaultchk_")) //
                || (name.contains("accesschk_")) //
                || (name.contains("DATASETS")) //
                // if crawler is still crawling/clearing ignore checkpoint
                || (name.contains("lastindexed")) //
                || (name.contains("crawl_")) //
                || ("config".equalsIgnoreCase(name)) //
                || (name.contains("__config")) //
                || (name.contains("config_mc")) //
                || (name.contains("config_cc")) //
                || (name.contains("config_lock")) //

                || (name.contains("config_updatestatus")) //
                )) {
            // we do not need to sync if those prefixes are on the checkpoint
            isCheckpointCritical = false;

        } else {

            try {

                // A null value is left critical.
                if (value != null) {
                    // deserialization is expensive, skip this step for empty or "0" values
                    if (value.isEmpty()) {
                        // An empty value is non-critical and still logged. A value of 0 returns
                        // false at once and skips the log below.
                        isCheckpointCritical = false;
                    } else if (("0").equalsIgnoreCase(value)) {
                        return false;
                    } else {
                        IndexStats is = IndexStats.parseIndexStats(null, value, "");

                        // Statuses 3, 4 and 6 are critical, except in mode 3, where forceBlocking
                        // decides. Any other status is critical.
                        switch (is.crawlerStatus) {

                            case 3:
                            case 4:
                            case 6: {
                                // in mode 3 the caller decides whether the change must block
                                isCheckpointCritical = is.mode == 3 ? forceBlocking : true;
                                break;
                            }

                            // most of the changes of checkpoint
                            default:
                                isCheckpointCritical = true;
                                break;
                            }

                        // This is reached only for status 3, 4 or 6 in mode 3 without
                        // forceBlocking. The change is dropped only if the stored checkpoint
                        // parses with status 6. A missing or empty stored value keeps it critical.
                        if (!isCheckpointCritical) {
                            // the change can only be skipped if the stored checkpoint is itself in status 6
                            String existingStatus = getCheckpoint(name);
                            isCheckpointCritical = true;
                            if (existingStatus != null && !existingStatus.isEmpty()) {
                                IndexStats iis = IndexStats.parseIndexStats(null, existingStatus, "");
                                if (iis != null && iis.crawlerStatus == 6) {
                                    isCheckpointCritical = false;
                                } else {
                                    isCheckpointCritical = true;
                                }
                            }
                        }

                    }

                }
            }
            catch (Exception e) {
                // Any failure, while parsing either value or while reading the stored checkpoint,
                // makes the change critical.
                Log.OLOGGER.error(Log.getTenantMarker(tenant), "Exception while evaluating if checkpoint is critical and/or if a sync is needed. Setting sync=true!", e);
                isCheckpointCritical = true;
            }
        }


        if (Log.BLOGGER.isDebugEnabled()) {
            Log.BLOGGER.debug(Log.getTenantMarker(tenant), "after parsing stats tenant={} name={} value={}; iscritical:{}", tenant, name, value, Boolean.toString(isCheckpointCritical));
        }

        return isCheckpointCritical;
    }


    /**
     * Returns true if there is at least one active synchronous slave among the serial slaves we push on
     * @return boolean
     */
    public abstract boolean hasAtleastOneActiveSlave();


    /**
     * Comparator implementer class. Used to SORT the set of checkpoints received from the slaves.
     * The logic implemented is to determine using a lexicographical sort which one is the most advanced checkpoint.
     */
    protected static final class SerialChkPointComparator implements Comparator<String> {
        /**
         * In an ascending sort, nulls come first, then non-null checkpoints from greatest to least
         * by string order. E.g. 9 sorts before 10.
         */
        @Override
        public int compare(final String o1, final String o2) {
    int result = 0;
    if (o1 != null && o2 == null) {
        result = 1;
    } else if (o1 == null && o2 != null) {
        result = -1;
    } else if (o1 != null && o2 != null) {
        result = o2.compareTo(o1);
    }
    return result;
}
    }

/**
 * Holds the map and exception exactly as given; the map is not copied.
 */
protected static class SerialCheckpointResponse {
    private Map<String, PushAPI > serialChkPointPapi;
    private PushAPIException papiException;

    public SerialCheckpointResponse(Map<String, PushAPI> serialChkPointPapi, PushAPIException papiException) {
        this.serialChkPointPapi = serialChkPointPapi;
        this.papiException = papiException;
    }

    public Map<String, PushAPI > getSerialChkPointPapi() {
        return serialChkPointPapi;
    }

    public PushAPIException getPapiException() {
        return papiException;
    }
}
}
