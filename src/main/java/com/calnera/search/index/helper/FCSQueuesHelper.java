/*
 * Drives operations on remote job queues (resume, stop, status, clear and an emptiness check) by
 * invoking static methods of StaticPQ through Exec.doIt. Each map-taking method walks a map from
 * FCS URL to a "<params>;<execStr>" string, splits each value at its first semicolon, and hands
 * the URL and both parts to the per-URL overload with the same name. All per-URL overloads except
 * isThreadpoolEmpty ping the server first, and the URL 'local' is exempt from that ping. For an
 * empty URL, stop, status, clear and isThreadpoolEmpty skip the remote call, while resume still
 * makes it. Failures are logged and swallowed, except in clearFCSQueues, which rethrows
 * remote-call failures.
 */
package com.calnera.search.index.helper;

import com.calnera.client.fcs.FcsClient;
import com.calnera.fcs.mcs.Exec;
import com.calnera.search.Log;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.helper.PQ.StaticPQ;

import java.util.Iterator;
import java.util.Map;

import matrix.db.Context;
import matrix.db.JPO;
import matrix.util.JPOInvocationParams;
import matrix.util.MatrixException;

/**
 * Helper functions for managing FCS and related index queues. 
 */
public class FCSQueuesHelper {

	/**
	 * Fully qualified name of the class whose static methods, named by the constants below, are
	 * invoked on the remote node; it matches the imported StaticPQ.
	 */
	private static final String RemotePQclazz = "com.calnera.search.index.helper.PQ.StaticPQ";
	private static final String getJobQueueStatusMethod = "getJobQueueStatus";
	private static final String clearJobQueueMethod = "clearJobQueue";
	private static final String resumeJobQueueFetchMethod = "resumeJobQueueFetch";
	private static final String isThreadpoolEmptyMethod = "isThreadpoolEmpty";
	private static final String stopJobQueueFetchMethod = "stopJobQueueFetch";

	public static void resumeFCSQueues(Context ctx, CrawlerConfig crawlerConfig, Map<?, ?> fcsUrls, Map<?, ?> io) throws MatrixException
	{
		// Keys and values come from two separate iterators and are paired by position, so the
		// map's key and value views must iterate in the same order, as they do for the JDK map
		// implementations.
		Iterator<?> urls = fcsUrls.keySet().iterator();
		Iterator<?> pushStr = fcsUrls.values().iterator();
		String url;
		String execStr;
		String params;
		int   semiValue;
		while(urls.hasNext()) {
			url = (String) urls.next();
			execStr = (String) pushStr.next(); // "<params>;<execStr>"
			// Only the first semicolon splits the value: "p;a;b" gives params "p" and execStr
			// "a;b", "p;" gives "p" and "", and "p" with no semicolon gives "p" and "".
			semiValue = execStr.indexOf(';');
			if (semiValue != -1) {
				params = execStr.substring(0, semiValue);
				if (execStr.length() > semiValue + 1) {
					execStr  = execStr.substring(semiValue +1);
				} else {
					execStr = "";
				}
			} else
			{
				params = execStr;
				execStr = "";
			}
			resumeFCSQueues(ctx, crawlerConfig, url, io, params, execStr);
		}
	}
	
	/**
	 * 
	 * @param fcsUrl should always be a valid FCS URL that maps to an imprint by an FCS URL to Imprint map. 
	 *               if set to 'local' instead of http://<host>:<port> then the server ping is skipped
	 * @param params params to the exec string to execute the MQL code on the fcs scheduler node, found in Imprint
	 */
	public static void resumeFCSQueues(Context ctx, CrawlerConfig crawlerConfig, String fcsUrl, Map<?, ?> io, String params, String execStr) throws MatrixException
	{
		// An empty URL skips only the ping; unlike the other per-URL methods, the remote resume
		// below is still attempted.
		if (fcsUrl.length() > 0) {
			try {
				pingFCSServers(ctx, fcsUrl);
			}
			catch (Exception e)
			{
				Log.OLOGGER.error(Log.getTenantMarker(ctx), "Attempt to resume FCS server index queue not successful.  URL={}", fcsUrl, e);
				// A failed ping ends the call without attempting the resume.
				return;
			}
		}
		try
		{
			// The configured threadpool size is the only argument passed to the remote
			// resumeJobQueueFetch.
			String[] packedArgs = JPO.packArgsRemote(new Object[] { crawlerConfig.getFcsThreadpoolSize() });
	
			try {
				// Remote failures are logged, not thrown, so the map-level loop goes on to the
				// next URL.
				Exec.doIt(ctx, null, params, execStr, new JPOInvocationParams(RemotePQclazz, null, resumeJobQueueFetchMethod, packedArgs, null));	
			}
			catch (Exception e)
			{
				Log.OLOGGER.error(Log.getTenantMarker(ctx), "resumeFCSQueues failure (remote call), URL={}", fcsUrl, e);
			}
		}
		catch (Exception e)
		{
			Log.OLOGGER.error(Log.getTenantMarker(ctx), "Packing args in resumeFCSQueues failure! URL={}", fcsUrl, e);
		}		
	}
	
	public static boolean isThreadpoolEmpty(Context ctx, Map<?, ?> fcsUrls) throws MatrixException
	{
		boolean lRet = true;
		Iterator<?> urls = fcsUrls.keySet().iterator();
		Iterator<?> pushStr = fcsUrls.values().iterator();
		String url;
		String execStr;
		String params;
		int   semiValue;
		
		while(urls.hasNext()) {
			url = (String) urls.next();
			execStr = (String) pushStr.next(); // "<params>;<execStr>"
			semiValue = execStr.indexOf(';');
			if (semiValue != -1) {
				params = execStr.substring(0, semiValue);
				if (execStr.length() > semiValue + 1) {
					execStr  = execStr.substring(semiValue +1);
				} else {
					execStr = "";
				}
			} else
			{
				params = execStr;
				execStr = "";
			}
			lRet = isThreadpoolEmpty(ctx, url, params, execStr);
			// Stops at the first node that reports work. An empty map returns true.
			if (!lRet) return lRet;
		}
		return lRet;
	}
	
	/**
	 * 
	 * @param fcsUrl should always be a valid FCS URL that maps to an imprint by an FCS URL to Imprint map.
	 * @return true if the threadpool work queues are deemed to be empty 
	 */
	public static boolean isThreadpoolEmpty(Context ctx, String fcsUrl, String params, String execStr) throws MatrixException
	{
		boolean lRet = true;
		
		// An empty URL skips the remote check, and a failed remote call is logged and leaves lRet
		// true; in both cases the result rests on the local check alone.
		if (fcsUrl.length() > 0) {
			try {
				lRet = (Boolean) Exec.doIt(ctx, null, params, execStr, new JPOInvocationParams(RemotePQclazz, null, isThreadpoolEmptyMethod, null, Boolean.class));	
			}
			catch (Exception e)
			{
				Log.OLOGGER.error(Log.getTenantMarker(ctx), "isThreadpoolEmpty failure (remote call) !", e);
			}
		}
		// The threadpool of the StaticPQ in this process must be empty too, so the result is true
		// only if both checks pass.
		return StaticPQ.isThreadpoolEmpty(ctx, null) && lRet;
	}
	
	public static void stopFCSQueues(Context ctx, Map<?, ?> fcsUrls) throws MatrixException
	{
		Iterator<?> urls = fcsUrls.keySet().iterator();
		Iterator<?> pushStr = fcsUrls.values().iterator();
		String url;
		String execStr;
		String params;
		int   semiValue;
		while(urls.hasNext()) {
			url = (String) urls.next();
			execStr = (String) pushStr.next(); // "<params>;<execStr>"
			semiValue = execStr.indexOf(';');
			if (semiValue != -1) {
				params = execStr.substring(0, semiValue);
				if (execStr.length() > semiValue + 1) {
					execStr  = execStr.substring(semiValue +1);
				} else {
					execStr = "";
				}
			} else
			{
				params = execStr;
				execStr = "";
			}			
			stopFCSQueues(ctx, url, params, execStr);
		}
	}

	/**
	 * 
	 * @param fcsUrl should always be a valid FCS URL that maps to an imprint by an FCS URL to Imprint map. 
	 *               if set to 'local' instead of http://<host>:<port> then the server ping is skipped
	 */
	public static void stopFCSQueues(Context ctx, String fcsUrl, String params, String execStr) throws MatrixException
	{
		// Nothing is done for an empty URL. A failed ping skips the stop call and is logged by the
		// outer catch, while a failed stop call is logged by the inner one.
		if (fcsUrl.length() > 0) {
			try {
				pingFCSServers(ctx, fcsUrl);
				try {
					Exec.doIt(ctx, null, params, execStr, new JPOInvocationParams(RemotePQclazz, null, stopJobQueueFetchMethod, null, null));	
				}
				catch (Exception e)
				{
					Log.OLOGGER.error(Log.getTenantMarker(ctx), "stopFCSQueues failure (remote call)!", e);
				}
			}
			catch (Exception e)
			{
				Log.OLOGGER.error(Log.getTenantMarker(ctx), "Attempt to stop FCS server index queue not successful (remote call).  URL={}", fcsUrl, e);
			}
		}				
	}

	public static String statusFCSQueues(Context ctx, Map<?, ?> fcsUrls) throws MatrixException
	{
		StringBuffer sb = new StringBuffer();
		String fcsUrl;
		String ret;
		Iterator<?> urls = fcsUrls.keySet().iterator();
		Iterator<?> pushStr = fcsUrls.values().iterator();
		String url;
		String execStr;
		String params;
		int   semiValue;
		while(urls.hasNext()) {
			url = (String) urls.next();
			execStr = (String) pushStr.next(); // "<params>;<execStr>"
			semiValue = execStr.indexOf(';');
			if (semiValue != -1) {
				params = execStr.substring(0, semiValue);
				if (execStr.length() > semiValue + 1) {
					execStr  = execStr.substring(semiValue +1);
				} else {
					execStr = "";
				}
			} else
			{
				params = execStr;
				execStr = "";
			}	
			ret = statusFCSQueues(ctx, url, params, execStr);
			// The per-URL overload always returns a non-empty "For remote queue" line, so every
			// URL gets an entry. An empty key is labelled "local", giving "local :\nFor remote
			// queue : Warning: ...\n\n".
			if (ret != null && ret.length() > 0) {
				fcsUrl = url;
				if ("".equals(fcsUrl)) {
					fcsUrl = "local";
				}
				sb.append(fcsUrl + " :\n" + ret + "\n");
			}
		}
		return sb.toString();
	}

	
	public static String statusFCSQueues(Context ctx, String fcsUrl, String params, String execStr) throws MatrixException
	{
		StringBuilder sb = new StringBuilder(32);
		// This default text is returned when the URL is empty, the ping fails or the remote call
		// fails; only a successful call replaces it.
		String ret = "Warning: Attempt to get status on FCS server index queue not successful (remote call).\n";
		if (fcsUrl.length() > 0) {
			try {
				pingFCSServers(ctx, fcsUrl);
				try {
					ret = (String) Exec.doIt(ctx, null, params, execStr, new JPOInvocationParams(RemotePQclazz, null, getJobQueueStatusMethod, null, String.class));	
				}
				catch (Exception e)
				{
					Log.BLOGGER.warn(Log.getTenantMarker(ctx), "Attempt to get status on FCS server index queue not successful (remote call).  URL={}", fcsUrl, e);
				}
			}
			catch (Exception e)
			{
				Log.BLOGGER.warn(Log.getTenantMarker(ctx), "Attempt to ping FCS server to get index queue status not successful (remote call).  URL={}", fcsUrl, e);
			}
		}
		sb.append("For remote queue : " + ret + "\n");
		return sb.toString();
	}

	public static void clearFCSQueues(Context ctx, Map<?, ?> fcsUrls) throws MatrixException
	{
		Iterator<?> urls = fcsUrls.keySet().iterator();
		Iterator<?> pushStr = fcsUrls.values().iterator();
		String url;
		String execStr;
		String params;
		int   semiValue;
		while(urls.hasNext()) {
			url = (String) urls.next();
			execStr = (String) pushStr.next(); // "<params>;<execStr>"
			semiValue = execStr.indexOf(';');
			if (semiValue != -1) {
				params = execStr.substring(0, semiValue);
				if (execStr.length() > semiValue + 1) {
					execStr  = execStr.substring(semiValue +1);
				} else {
					execStr = "";
				}
			} else
			{
				params = execStr;
				execStr = "";
			}	
			// The per-URL overload rethrows remote failures, so one failing node ends this loop
			// and the URLs after it are not cleared.
			clearFCSQueues(ctx, url, params, execStr);
		}
	}
	
	/**
	 * 
	 * @param fcsUrl should always be a valid FCS URL that maps to an imprint by an FCS URL to Imprint map. 
	 *               if set to 'local' instead of http://<host>:<port> then the server ping is skipped
	 */
	public static void clearFCSQueues(Context ctx, String fcsUrl, String params, String execStr) throws MatrixException
	{
		if (fcsUrl.length() > 0) {
			try {
				pingFCSServers(ctx, fcsUrl);
			}
			catch (Exception e)
			{
				Log.OLOGGER.error(Log.getTenantMarker(ctx), "Attempt to ping FCS server to clear FCS server index queue not successful (remote call).  URL={}", fcsUrl, e);
				// A failed ping is logged and the method returns without throwing; only a failed
				// clear call throws.
				return;
			}
			try {
				Exec.doIt(ctx, null, params, execStr, new JPOInvocationParams(RemotePQclazz, null, clearJobQueueMethod, null, null));					
			}
			catch (Exception e)
			{
				Log.OLOGGER.error(Log.getTenantMarker(ctx), "Attempt to clear FCS server index queue not successful (remote call).  URL={}", fcsUrl, e);
				throw new MatrixException(e);
			}
		}		
	}
	
	private static void pingFCSServers(Context ctx, String fcsUrl)
	throws Exception
	{
		// Any exception from FcsClient.ping propagates to the caller, which logs it and skips its
		// remote step.
		if ("local".equals(fcsUrl)) return; // do not ping 'local' FCS server queue
		// ping with an empty token
		FcsClient.ping(fcsUrl, "");
	}

}
