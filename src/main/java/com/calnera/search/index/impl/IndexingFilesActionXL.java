/*
 * Static operations that drive file indexing jobs through Exec and Checkout, which run methods of
 * the class named by FCStoFSFclazz for a pair of queue names. submitBopsToFCS checks out the files
 * of a batch of convert jobs and submits the resulting export string together with per-job
 * parameters. When a batch fails, it is split in halves until each single failing job is isolated
 * and logged. The other methods resume, stop, query, clear or test the job queues. Each map-based
 * overload splits every value at the first ';' into a validation queue name and an optional queue
 * name, then calls the per-server overload. The resume, stop, status and clear per-server
 * overloads first ping any server whose URL is neither empty nor "local".
 */
package com.calnera.search.index.impl;

import com.calnera.client.fcs.FcsClient;
import com.calnera.fcs.mcs.Checkout;
import com.calnera.fcs.mcs.Exec;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.file.converter.ConverterFactory;
import com.calnera.search.index.helper.ConvertJob;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.JPO;
import matrix.util.JPOInvocationParams;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IndexingFilesActionXL 
{
    /**
     * Class name passed to every JPOInvocationParams built here. The method-name constants below
     * select which of its methods is run.
     */
    private static final String FCStoFSFclazz          = "com.calnera.search.index.file.IndexingFilesXL";
    private static final String submitJobToQueueMethod = "submitJobToQueue";
    private static final String getJobQueueStatusMethod = "getJobQueueStatus";
    private static final String clearJobQueueMethod = "clearJobQueue";
    private static final String resumeJobQueueFetchMethod = "resumeJobQueueFetch";
    private static final String isThreadpoolEmptyMethod = "isThreadpoolEmpty";
    private static final String stopJobQueueFetchMethod = "stopJobQueueFetch";
    
    static final Logger logger = LoggerFactory.getLogger(IndexingFilesActionXL.class);
    
    /**
     * Works through a FIFO queue of job batches that starts with one copy of previousJobs. The
     * server URL is looked up by priority when queue is empty, and by queue otherwise. Failures
     * are reported only through the log; nothing is thrown for them.
     */
    public static void submitBopsToFCS(Context context, CrawlerConfig config, Map<?, ?> fcsClientURLs, String priority, String queue, ArrayList<String> connectionKeys, List<ConvertJob> previousJobs) throws MatrixException
    {
        Map<String, Exception> unprocessedJobs = new HashMap<>();
        LinkedList<List<ConvertJob>> queuedJobs = new LinkedList<>();
        // The batch is a copy, so later splitting into sublist copies never touches the caller's
        // list.
        queuedJobs.add(new ArrayList<>(previousJobs));
        
        while (!queuedJobs.isEmpty()) {
            List<ConvertJob> job = queuedJobs.pop();
            try {
            	String fcsClientURL = "".equals(queue) ? (String) fcsClientURLs.get(priority) : (String) fcsClientURLs.get(queue); 
                
                // The URL, connections and thread pool size are packed into a String array for the
                // remote call. They are the same for every batch.
                String[] args = JPO.packArgsRemote(new Object[] {
                        fcsClientURL,
                        config.getConnections(),
                        config.getFcsThreadpoolSize()
                });
                
                // fcsParams maps each job key to its parameters. A later job with the same key
                // replaces the earlier entry, while its bop is still added to bopList.
                HashMap<String, Object> fcsParams = new HashMap<>();
                ArrayList bopList = new ArrayList();
                boolean octreePresent = false;
                for (ConvertJob nextJob : job) {
                    fcsParams.put(nextJob.getKey(), nextJob.getFcsParams());
                    bopList.add(nextJob.getBop());
                    // Only the first OCTREE job matters. Once one is found, the type check is
                    // skipped for the rest of the batch.
                    if(!octreePresent){
                    	if(nextJob.getFcsParams().getConversionType() == ConverterFactory.ConversionType.OCTREE) {
                    		octreePresent = true;
                    	}
                    }
                }
                
                // depth and precision are added once per batch, only when an OCTREE job is
                // present.
                if(octreePresent){
                	fcsParams.put("depth", config.getDepth());
                	fcsParams.put("precision", config.getPrecision());
                }
                
                // Checkout.doIt receives the bops of the whole batch, and its export string is
                // handed to the remote submit method. An exception here sends the batch to the
                // split logic below.
                String exportString = Checkout.doIt(
                        context, false, "", null, 
                        queue, bopList, 
                        true, true, true).getExportString();
                
                // A null or empty export string skips the batch. continue still runs the finally
                // block, but the jobs are neither retried nor recorded.
                if (null == exportString || exportString.length() == 0){
                    System.out.println("FCS indexing null ticket");
                    continue;
                }
                
                // connectionKeys and fcsParams are each packed, and elements 0 and 1 of each
                // packed array are passed as separate arguments after the export string and before
                // and after the tenant.
                String[] fsObjectIDsAndKeys = JPO.packArgsRemote(connectionKeys);
                String[] fsParams = JPO.packArgsRemote(new Object[] {fcsParams});
                // Priority and queue are the two queue arguments for Exec. Any exception thrown by
                // the submit call is handled like a checkout failure.
                Exec.doIt(context, null, priority, queue,
                        new JPOInvocationParams(
                                FCStoFSFclazz, args,
                                submitJobToQueueMethod,
                                new String[] {
                                        exportString,
                                        fsObjectIDsAndKeys[0],
                                        fsObjectIDsAndKeys[1],
                                        Config.getTenant(context),
                                        fsParams[0],
                                        fsParams[1]
                                },
                                null));
                
            } catch(Exception e) {
                // Split the failed batch in halves and retry them; a single failing job is recorded
                int half = job.size()/2;
                // Example: a failing batch of 5 gives half 2 and is requeued as batches of 2 and
                // 3. A failing 3 becomes 1 and 2. A failing batch of size 1 has half 0 and rest 1,
                // so it is recorded. An empty batch has both 0 and is dropped.
                int rest = job.size()%2;
                if (half > 0) {
                    queuedJobs.add(new ArrayList<>(job.subList(0, half)));
                    queuedJobs.add(new ArrayList<>(job.subList(half, job.size())));
                } else if (rest > 0) {
                    // Keyed by the bop's OID, so two failing jobs on the same bop keep only the
                    // last exception.
                    unprocessedJobs.put(job.get(0).getBop().getOID(), e);
                }
                // When the transaction type equals 3, the current transaction is aborted before
                // the next batch is tried.
                if (context.getTransactionType() == 3)
                    context.abort();
                
            } finally {
                // Runs after every batch, successful or not, so the next batch always starts
                // inside an active transaction.
                if(!context.isTransactionActive())
                    context.start(false);
            }
        }
        
        if (unprocessedJobs.size() > 0) {
            for (String oid : unprocessedJobs.keySet()) {
                Exception e = unprocessedJobs.get(oid);
                // Each failed OID is logged with the exception that caused its last failure.
                logger.error("OID with file indexing failure: {}", oid, e);
            }
        }
    }
    
    /**
     * Walks the keys and values of the same map with two iterators, relying on them advancing in
     * step so each URL is paired with its own value.
     */
    public static void resumeFCSQueues(Context context, CrawlerConfig config, Map<?, ?> fcsClientURLs, Map<?, ?> fcsQueueNames) throws MatrixException
    {
        Iterator<?> urlsIterator = fcsClientURLs.keySet().iterator();
        Iterator<?> valuesIterator = fcsClientURLs.values().iterator();
        while(urlsIterator.hasNext()) {
            String url = (String) urlsIterator.next();
            String valueSplit = (String) valuesIterator.next();
            String validationQueueName = valueSplit;
            String queueName = "";
            // Example: "valQ;mainQ" gives validation queue valQ and queue mainQ. "valQ;" and
            // "valQ" both give valQ and an empty queue name.
            int semiColonPosition = valueSplit.indexOf(';');

            if (semiColonPosition != -1) {
                validationQueueName = valueSplit.substring(0, semiColonPosition);
                if(valueSplit.length() > semiColonPosition + 1) {
                    queueName = valueSplit.substring(semiColonPosition + 1);
                }
            }

            resumeFCSQueues(context, config, url, fcsQueueNames, validationQueueName, queueName);
        }
    }
    
    /**
     * The ping is skipped for an empty URL, and inside pingFCSServers for "local". A failed ping
     * is logged and the method returns without resuming. Failures of the resume call itself are
     * logged, not thrown.
     */
    public static void resumeFCSQueues(Context context, CrawlerConfig config, String fcsClientURL, Map<?, ?> fcsQueueNames, String validationQueueName, String queueName) throws MatrixException
    {
        if (fcsClientURL.length() > 0) {
            try {
                pingFCSServers(context, fcsClientURL);
            } catch(Exception e) {
                //Server is down. Do not send a resumeJobQueueFetch request to this FCS Server
                logger.error("Attempt to resume FCS server index queue not successful.  URL={}", fcsClientURL, e);
                return;
            }
        }

        try {
            // The remote queue is looked up in fcsQueueNames by queueName, or by
            // validationQueueName when queueName is empty. A missing entry yields null, which is
            // still packed.
            String fcsQueue = "".equals(queueName) ? (String) fcsQueueNames.get(validationQueueName) : (String) fcsQueueNames.get(queueName);
            String[] args = JPO.packArgsRemote(new Object[] {
                    fcsQueue,
                    config.getConnections()
            });
            // The validation queue name and queue name select where Exec runs resumeJobQueueFetch.
            Exec.doIt(context, null, validationQueueName, queueName,
                    new JPOInvocationParams(FCStoFSFclazz, args, resumeJobQueueFetchMethod,
                            null, null));
            
        } catch(Exception e) {
            logger.error("resumeFCSQueues failure! URL={}", fcsClientURL, e);
        }
    }

    /**
     * Checks whether the file indexing thread pools of all configured FCS servers are empty.
     *
     * @param context The Matrix context
     * @param fcsClientURLs FCS client URLs mapped to their queue names
     * @return false as soon as one thread pool is not empty, true otherwise
     * @throws MatrixException
     */
    public static boolean isThreadpoolEmpty(Context context, Map<?, ?> fcsClientURLs) throws MatrixException
    {
        // Starts true, so an empty map reports that all thread pools are empty.
        boolean executorEmpty = true;
        
        // Loop through all FCS Servers and check executors
        Iterator<?> urlsIterator   = fcsClientURLs.keySet().iterator();
        Iterator<?> queuesIterator = fcsClientURLs.values().iterator();
        while(urlsIterator.hasNext()) {
            String url = (String) urlsIterator.next();
            // The value is split at the first ';' exactly as in resumeFCSQueues.
            String validationQueueNameAndQueue = (String) queuesIterator.next();
            String validationQueueName = validationQueueNameAndQueue;
            String queueName = "";
            
            int semicolonLocation = validationQueueNameAndQueue.indexOf(';');
            if (semicolonLocation != -1) {
                validationQueueName = validationQueueNameAndQueue.substring(0, semicolonLocation);
                if (validationQueueNameAndQueue.length() > semicolonLocation+1) {
                    queueName = validationQueueNameAndQueue.substring(semicolonLocation+1);
                }
            }
            
            executorEmpty = isThreadpoolEmpty(context, url, validationQueueName, queueName);
            
            // Stops at the first non-empty thread pool, so later servers are not queried.
            if (!executorEmpty)
            {
                break;
            }
        }
        
        return executorEmpty;
    }

    /**
     * Checks whether the file indexing thread pool of the given FCS server is empty.
     *
     * @param context The Matrix context
     * @param fcsClientURL FCS client URL
     * @param validationQueueName validation queue name
     * @param queueName queue name
     * @return true if the thread pool is empty or cannot be checked
     * @throws MatrixException
     */
    public static boolean isThreadpoolEmpty(Context context, String fcsClientURL, String validationQueueName, String queueName) throws MatrixException
    {
        // Only the "local" URL is queried; every other URL returns true without a call.
        if ("local".equals(fcsClientURL)) {
            
            boolean executorEmpty = true;
            try {
                // The result is cast to Boolean and unboxed. A null result throws
                // NullPointerException, which the catch turns into the default true.
                executorEmpty = ((Boolean)Exec.doIt(context, null, validationQueueName, queueName,
                    new JPOInvocationParams(FCStoFSFclazz, null, isThreadpoolEmptyMethod,
                            null, Boolean.class))).booleanValue();
                
            } catch(Exception e) {
                logger.error("isThreadpoolEmpty failure!", e);
            }
            return executorEmpty;
                
        } else {
            // Remote FCS servers are assumed to have empty thread pools
            return true;
        }
    }

    /**
     * Stops each server's queue in turn. A failed ping or stop call on one server is logged by the
     * per-server overload and does not prevent the others.
     */
    public static void stopFCSQueues(Context context, Map<?, ?> fcsClientURLs) throws MatrixException
    {
        Iterator<?> urlsIterator   = fcsClientURLs.keySet().iterator();
        Iterator<?> queuesIterator = fcsClientURLs.values().iterator();
        while(urlsIterator.hasNext()) {
            String url = (String) urlsIterator.next();
            String validationQueueNameAndQueue = (String) queuesIterator.next();
            String validationQueueName = validationQueueNameAndQueue;
            String queueName = "";
            
            int semicolonLocation = validationQueueNameAndQueue.indexOf(';');
            if (semicolonLocation != -1) {
                validationQueueName = validationQueueNameAndQueue.substring(0, semicolonLocation);
                if (validationQueueNameAndQueue.length() > semicolonLocation+1) {
                    queueName = validationQueueNameAndQueue.substring(semicolonLocation+1);
                }
            }
            
            stopFCSQueues(context, url, validationQueueName, queueName);
        }
    }
    /**
     * Unlike resume, no arguments are packed: stopJobQueueFetch is invoked with null args.
     * Exceptions from the call are logged and swallowed.
     */
    public static void stopFCSQueues(Context context, String fcsClientURL, String validationQueueName, String queueName) throws MatrixException
    {
        if (fcsClientURL.length() > 0) {
            try {
                pingFCSServers(context, fcsClientURL);
            } catch(Exception e) {
                //Server is down. Do not send a stopJobQueueFetch request to this FCS Server
                logger.error("Attempt to stop FCS server index queue not successful.  URL={}", fcsClientURL, e);
                return;
            }
        }

        try {
            Exec.doIt(context, null, validationQueueName, queueName,
                    new JPOInvocationParams(FCStoFSFclazz, null, stopJobQueueFetchMethod,
                            null, null));
            
        } catch(Exception e) {
            try {
                logger.error("stopFCSQueues failure!", e);
            } catch(Exception e1) {
                logger.error("File index stop exception!", e1);
            }
        }
    }
    
    /**
     * Builds one block per server in the form "url :\n<status>\n". Servers whose status is null or
     * empty are left out. The per-server overload returns a warning line instead of throwing, so
     * unreachable servers still appear.
     */
    public static String statusFCSQueues(Context context, Map<?, ?> fcsClientURLs) throws MatrixException
    {
        StringBuffer combinedResult = new StringBuffer();
        Iterator<?> urlsIterator   = fcsClientURLs.keySet().iterator();
        Iterator<?> queuesIterator = fcsClientURLs.values().iterator();
        while(urlsIterator.hasNext()) {
            String url = (String) urlsIterator.next();
            String validationQueueNameAndQueue = (String) queuesIterator.next();
            String validationQueueName = validationQueueNameAndQueue;
            String queueName = "";
            
            int semicolonLocation = validationQueueNameAndQueue.indexOf(';');
            if (semicolonLocation != -1) {
                validationQueueName = validationQueueNameAndQueue.substring(0, semicolonLocation);
                if (validationQueueNameAndQueue.length() > semicolonLocation+1) {
                    queueName = validationQueueNameAndQueue.substring(semicolonLocation+1);
                }
            }
            
            String queueResult = statusFCSQueues(context, url, validationQueueName, queueName);
            if(queueResult!=null && queueResult.length()>0){
            	// Only the label changes; the call above already used the empty URL, which skipped
            	// the ping.
            	if("".equals(url))
                    url = "local";
                combinedResult.append(url + " :\n" + queueResult + "\n");
            }
            
        }
        return combinedResult.toString();
    }
    
    /**
     * Returns the remote status text as is. It returns a fixed warning line when the ping or the
     * call fails, so neither failure is thrown.
     */
    public static String statusFCSQueues(Context context, String fcsClientURL, String validationQueueName, String queueName) throws MatrixException
    {
        if (fcsClientURL.length() > 0) {
            try {
                pingFCSServers(context, fcsClientURL);
            
            } catch(Exception e) {
                //Server is down. Do not send a getJobQueueStatus request to this FCS Server
                logger.warn("Attempt to get status on FCS server index queue not successful.  URL={}", fcsClientURL, e);
                return "  Warning: Attempt to get status on FCS server index queue not successful.\n";
            }
        }

        try {
            // The String.class return type matches the cast of the Exec result.
            String result = (String) Exec.doIt(context, null, validationQueueName, queueName,
                    new JPOInvocationParams(FCStoFSFclazz, null, getJobQueueStatusMethod,
                            null, String.class));
            return result;
            
        } catch(Exception e) {
            return "  Warning: Attempt to get status on FCS server index queue not successful.\n";
        }
    }
    
    /**
     * Unlike stop and resume, a failed clear call throws out of the loop, so servers after it are
     * not cleared. A failed ping is still skipped.
     */
    public static void clearFCSQueues(Context context, Map<?, ?> fcsClientURLs) throws MatrixException
    {
        Iterator<?> urlsIterator   = fcsClientURLs.keySet().iterator();
        Iterator<?> queuesIterator = fcsClientURLs.values().iterator();
        while(urlsIterator.hasNext()) {
            String url = (String) urlsIterator.next();
            String validationQueueNameAndQueue = (String) queuesIterator.next();
            String validationQueueName = validationQueueNameAndQueue;
            String queueName = "";
            
            int semicolonLocation = validationQueueNameAndQueue.indexOf(';');
            if (semicolonLocation != -1) {
                validationQueueName = validationQueueNameAndQueue.substring(0, semicolonLocation);
                if (validationQueueNameAndQueue.length() > semicolonLocation+1) {
                    queueName = validationQueueNameAndQueue.substring(semicolonLocation+1);
                }
            }
            
            clearFCSQueues(context, url, validationQueueName, queueName);
        }
    }
    
    /**
     * A failed ping is logged and the server is skipped. A failed clear call is wrapped in
     * MatrixException and thrown to the caller.
     */
    public static void clearFCSQueues(Context context, String fcsClientURL, String validationQueueName, String queueName) throws MatrixException
    {
        if (fcsClientURL.length() > 0) {
            try {
                pingFCSServers(context, fcsClientURL);
            
            } catch(Exception e) {
                //Server is down. Do not send a clearJobQueue request to this FCS Server
                logger.error("Attempt to clear FCS server index queue not successful.  URL={}", fcsClientURL, e);
                return;
            }
        }

        try {
            Exec.doIt(context, null, validationQueueName, queueName,
                    new JPOInvocationParams(FCStoFSFclazz, null, clearJobQueueMethod,
                            null, null));
        } catch(Exception e) {
            throw new MatrixException(e);
        }
    }

    /**
     * Any URL other than "local" is passed to FcsClient.ping with an empty api string. Exceptions
     * from it propagate so that callers can skip that server.
     */
    private static void pingFCSServers(Context context, String fcsClientURL) throws Exception {
        if ("local".equals(fcsClientURL)){
            //Do not ping for local URL
            return;
        }else{
            String api     = "";       
            FcsClient.ping(fcsClientURL, api);
        }
    }

}
