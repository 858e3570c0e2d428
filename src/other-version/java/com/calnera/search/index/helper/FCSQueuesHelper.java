/*
 * Pauses, resumes, clears and reports the index job queues of the FCS servers, and tells whether
 * their thread pools are idle. Each method that takes a map walks the location-to-value lookup,
 * splits each value into a host name and port, and calls the per-location overload. That overload
 * pings the location through FcsClient and invokes a named method of the remote queue class
 * through Exec. Remote failures are logged, and only a failed remote clear is rethrown. An empty
 * location skips the ping, and for every operation except resume it skips the remote call too.
 */
package com.calnera.search.index.helper;

import com.calnera.client.fcs.FcsClient;
import com.calnera.fcs.mcs.Exec;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.helper.PQ.StaticPQ;

import java.util.Iterator;
import java.util.Map;

import matrix.db.Context;
import matrix.db.JPO;
import matrix.util.JPOInvocationParams;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper for FCS Queues (pause, resume ...etc)
 *
 */
public class FCSQueuesHelper {

	static final Logger               logger                                 = LoggerFactory
	                                                                                 .getLogger(FCSQueuesHelper.class);
    /**
     * Class invoked on the remote side; the same class, imported as StaticPQ, is also queried in
     * process for the local thread pool.
     */
    private final static String RemotePQclazz         = "com.calnera.search.index.helper.PQ.StaticPQ";


    /**
     * Method names are passed with RemotePQclazz in JPOInvocationParams, so each must match a
     * method of that class.
     */
    private static final String getJobQueueStatusMethod = "getJobQueueStatus";
    private static final String clearJobQueueMethod = "clearJobQueue";
    private static final String  resumeJobQueueFetchMethod             = "resumeJobQueueFetch";
    private static final String  isThreadpoolEmptyMethod             = "isThreadpoolEmpty";
    private static final String  stopJobQueueFetchMethod             = "stopJobQueueFetch";
    
    public static void resumeFCSQueues(Context context, CrawlerConfig crawlerConfig, Map<?, ?> fcsURLLookup, Map<?, ?> locationHostLookup)
			throws MatrixException {

    	// Keys and values are read through two iterators in step, which relies on both views of
    	// the map iterating in the same order so that each location is paired with its own value.
    	Iterator<?> locations = fcsURLLookup.keySet().iterator();
    	Iterator<?> urlsIterator = fcsURLLookup.values().iterator();
    	while(locations.hasNext()){
    		String location = (String) locations.next();
    		String urls = (String) urlsIterator.next();
            // Values have the form host;port: "fcs01;8080" gives host "fcs01" and port "8080",
            // "fcs01;" leaves the port empty, and a value without ';' is all host name.
            String hName = urls;
            String port = "";
            int semColPos = urls.indexOf(';');
            if(semColPos!=-1){
                hName = urls.substring(0, semColPos);
                if(urls.length()>semColPos+1)
                    port = urls.substring(semColPos+1);
            }
            // The per-location overload logs its own failures, so one unreachable location does
            // not stop the others from being resumed.
            resumeFCSQueues(context,crawlerConfig,location,locationHostLookup,hName,port);
    	}
	}
   
    public static void resumeFCSQueues(Context context, CrawlerConfig crawlerConfig, String location, Map<?, ?> locationHostLookup, String hName, String port)
			throws MatrixException {

        // Only a non-empty location is pinged, but the remote resume below runs even for an empty
        // one.
        if (location.length() > 0) {
            // ping the location
            try {
            	pingFCSServers(context, location);
            } catch (Exception e) {
                logger.error("Attempt to resume FCS server index queue not successful.  URL={}", location, e);
                // A failed ping ends the resume for this location after a log entry, and no
                // exception reaches the caller.
                return;
            }
        }

        // The outer try catches failures while packing the arguments, and the inner one catches
        // failures of the remote call; neither is propagated.
        try{
        	// The configured thread pool size is packed as the only argument of the remote resume.
        	String[] args = JPO.packArgsRemote(new Object[]{crawlerConfig.getFcsThreadpoolSize()});
            try {
                
                Exec.doIt(context, null, hName, port, new JPOInvocationParams(RemotePQclazz, null, resumeJobQueueFetchMethod, args, null));                   
            } catch (Exception e) {
                logger.error("resumeFCSQueues failure (remote call), URL={}", location, e);
            }
        }catch(Exception e){
        	logger.error("Packing args in resumeFCSQueues failure! URL={}", location, e);
        }
    }

    public static boolean isThreadpoolEmpty(Context context,Map<?, ?> fcsURLLookup) throws MatrixException {
    	// An empty lookup returns true without ever checking the local pool.
    	boolean result = true;
    	Iterator<?> locations = fcsURLLookup.keySet().iterator();
    	Iterator<?> urlsIterator = fcsURLLookup.values().iterator();
    	while(locations.hasNext()){
    		String location = (String) locations.next();
    		String urls = (String) urlsIterator.next();
            String hName = urls;
            String port = "";
            int semColPos = urls.indexOf(';');
            if(semColPos!=-1){
                hName = urls.substring(0, semColPos);
                if(urls.length()>semColPos+1)
                    port = urls.substring(semColPos+1);
            }
            // The loop stops at the first location whose remote or local pool is busy, so later
            // locations are not queried.
            result = isThreadpoolEmpty(context,location,hName,port);
            if(result == false)
            	return result;
    	}
    	
    	return result;
    }
    
    public static boolean isThreadpoolEmpty(Context context,String location,String hName, String port) throws MatrixException {
    	boolean result = true;
    	// An empty location skips the remote query and leaves result true.
    	if ( location.length() > 0 ) {
            try {
            	result = (Boolean) Exec.doIt(context, null, hName, port, new JPOInvocationParams(RemotePQclazz, null, isThreadpoolEmptyMethod, null, Boolean.class));
            } catch (Exception e) {
                // A failed remote query is logged, and result stays true, so that location counts
                // as empty.
                logger.error("isThreadpoolEmpty failure (remote call) !", e);           
            }
    	}
    	
    	// The local StaticPQ pool is checked first on every call, and both pools must be empty to
    	// return true.
    	return StaticPQ.isThreadpoolEmpty(context,null) && result;
    }
    
    public static void stopFCSQueues(Context context, Map<?, ?> fcsURLLookup) throws MatrixException {
    	Iterator<?> locations = fcsURLLookup.keySet().iterator();
    	Iterator<?> urlsIterator = fcsURLLookup.values().iterator();
    	while(locations.hasNext()){
    		String location = (String) locations.next();
    		String urls = (String) urlsIterator.next();
            String hName = urls;
            String port = "";
            int semColPos = urls.indexOf(';');
            if(semColPos!=-1){
                hName = urls.substring(0, semColPos);
                if(urls.length()>semColPos+1)
                    port = urls.substring(semColPos+1);
            }
            stopFCSQueues(context,location,hName,port);
    	}
    }
    
    public static void stopFCSQueues(Context context,String location,String hName, String port) throws MatrixException {
        // Nothing happens for an empty location; a failed ping or a failed remote stop is only
        // logged.
        if (location.length() > 0) {
            // ping the location
            try {
            	pingFCSServers(context, location);
            } catch (Exception e) {
                logger.error("Attempt to stop FCS server index queue not successful (remote call).  URL={}", location, e);
                return;
            }
            try {
                Exec.doIt(context, null, hName, port, new JPOInvocationParams(RemotePQclazz, null, stopJobQueueFetchMethod, null, null));

            } catch (Exception e) {
                logger.error("stopFCSQueues failure (remote call)!", e);
            }
        }
    }

    /**
     * Static method that find out the status for the FCS2 Queue
     * 
     * @param context
     *            standard context object
     * @throws MatrixException
     */
    public static String statusFCSQueues(Context context, Map<?, ?> fcsURLLookup) throws MatrixException {
    	// Collects one block per location, labelled with the location, or "local" when the
    	// location is empty.
    	StringBuffer status = new StringBuffer();
    	Iterator<?> locations = fcsURLLookup.keySet().iterator();
    	Iterator<?> urlsIterator = fcsURLLookup.values().iterator();
    	while(locations.hasNext())
    	{
    		String location = (String) locations.next();
    		String urls = (String) urlsIterator.next();
            String hName = urls;
            String port = "";
            int semColPos = urls.indexOf(';');
            if(semColPos!=-1)
            {
                hName = urls.substring(0, semColPos);
                if(urls.length()>semColPos+1)
                    port = urls.substring(semColPos+1);
            }
            String s = statusFCSQueues(context, location, hName, port);
            // The per-location overload always returns text starting with "For remote queue : ",
            // so every location contributes a block.
            if(s != null && s.length() > 0)
            {
            	if("".equals(location))
            		location = "local";
            	status.append(location+" :\n"+s+"\n");
            }
    	}
        return status.toString();
        
    }
    
    public static String statusFCSQueues(Context context, String location, String hName, String port) throws MatrixException {
    	StringBuilder status = new StringBuilder();
        // This default is reported when the location is empty, when the ping fails or when the
        // remote call throws before assigning sStatus.
        String sStatus = "Warning: Attempt to get status on FCS server index queue not successful (remote call).\n";
        if (location.length() > 0) {
            // ping the location
            try {
            	pingFCSServers(context, location);
                try {
                    sStatus = (String) Exec.doIt(context, null, hName, port, new JPOInvocationParams(RemotePQclazz, null, getJobQueueStatusMethod, null, String.class));
                } catch (Exception e) {
                	// A remote failure is logged only as a warning, so one location's status
                	// report does not stop the others.
                	logger.warn("Attempt to get status on FCS server index queue not successful (remote call).  URL={}", location, e);
                }
            } catch (Exception e) {
            	logger.warn("Attempt to ping FCS server to get index queue status not successful (remote call).  URL={}", location, e);
            }
        }
        
        status.append("For remote queue : " + sStatus+"\n");
        return status.toString();
    }

    /**
     * Static method that clear the status for the FCS2 Queue
     * 
     * @param context
     *            standard context object
     * @throws MatrixException
     */
    public static void clearFCSQueues(Context context, Map<?, ?> fcsURLLookup) throws MatrixException {
    	Iterator<?> locations = fcsURLLookup.keySet().iterator();
    	Iterator<?> urlsIterator = fcsURLLookup.values().iterator();
    	while(locations.hasNext())
    	{
    		String location = (String) locations.next();
    		String urls = (String) urlsIterator.next();
            String hName = urls;
            String port = "";
            int semColPos = urls.indexOf(';');
            if(semColPos!=-1)
            {
                hName = urls.substring(0, semColPos);
                if(urls.length()>semColPos+1)
                    port = urls.substring(semColPos+1);
            }
            clearFCSQueues(context, location, hName, port);
    	}
    }
    
    public static void clearFCSQueues(Context context,String location, String hName, String port) throws MatrixException {
        // An empty location clears nothing and returns normally.
        if (location.length() > 0) {
            // ping the location
            try {
            	pingFCSServers(context, location);
            } catch (Exception e) {
            	logger.error("Attempt to ping FCS server to clear FCS server index queue not successful (remote call).  URL={}", location, e);
            	// A failed ping just logs and returns, so the caller moves on to the next
            	// location.
            	return;
            }
            try {
                Exec.doIt(context, null, hName, port, new JPOInvocationParams(RemotePQclazz, null, clearJobQueueMethod, null, null));
            } catch (Exception e) {
            	logger.error("Attempt to clear FCS server index queue not successful (remote call).  URL={}", location, e);
                // Unlike the ping failure, a failed remote clear is rethrown, which also ends the
                // caller's loop, so later locations are not cleared.
                throw new MatrixException(e);
            }
        }
    }

    private static void pingFCSServers(Context context, String location) throws Exception
    {
    	// The location "local" is never pinged; any other is pinged through FcsClient, and callers
    	// treat any exception as a failed ping.
    	if("local".equals(location)) return;
    	FcsClient.ping(location, "");
    }
}
