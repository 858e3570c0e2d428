package com.calnera.search.index.helper;

import com.calnera.search.index.CrawlerCache;

import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Process-wide location lookups that are built lazily. Each map is built once from the first
 * caller's context and never refreshed, and every access holds the class lock.
 */
public class FCSHelper {

    private static Map<String, String>   fcsURLLookup;
    private static Map<String, String>   locationPortLookup;
    private static Map<String, String>   locationProxyLookup;
    private static Map<String, String>   locationHostLookup;

    /**
     * Synchronized method that populate the FCS URL lookup
     * 
     * @param context
     * @return a map of location to the corresponding FCS URL with ProxyHostValue
     * @throws MatrixException 
     */
    public static synchronized Map<?, ?> getFcsURLLookup(Context context)
            throws MatrixException {
        
        // Returns the shared map itself, so any change to it is seen by every later caller.
        FCSHelper.initFcsURLLookup(context);
        return(FCSHelper.fcsURLLookup);
    }

    /**
     * This method will initialize the FCS URLs in the FCS URL lookup
     * @param context
     * @throws MatrixException
     */
    private static synchronized void initFcsURLLookup(Context context)
            throws MatrixException {

        // If the build throws, the field stays null and the next call tries again. A null result
        // is rebuilt on every call.
        if (FCSHelper.fcsURLLookup == null) {
            FCSHelper.fcsURLLookup = CrawlerCache.buildFcsURLLookup(context);
        }
    }

    /**
     * Synchronized method that populate the location port lookup.  This location is for the FCS.
     * 
     * @param context
     * @return a map of location to the corresponding port
     * @throws MatrixException 
     */
    public static synchronized Map<String, String> getLocationPortLookup(Context context)
            throws MatrixException {
        
        FCSHelper.initLocationPortLookup(context);
        return(FCSHelper.locationPortLookup);
    }

    /**
     * Synchronized method that populate the location proxy lookup
     * 
     * @param context
     * @return a map of location to the corresponding proxy
     * @throws MatrixException 
     */
    public static synchronized Map<String, String> getLocationProxyLookup(Context context)
            throws MatrixException {
        
        FCSHelper.initLocationProxyLookup(context);
        return(FCSHelper.locationProxyLookup);
    }

    /**
     * This method will initialize the Location Proxy in the location Proxy lookup
     * @param context
     * @throws MatrixException
     */
    private static synchronized void initLocationProxyLookup(Context context)
            throws MatrixException {

        if (FCSHelper.locationProxyLookup == null) {
            FCSHelper.locationProxyLookup = CrawlerCache.buildLocationProxyLookup(context);
        }
    }

    /**
     * This method will initialize the Location Port in the location port lookup
     * @param context
     * @throws MatrixException
     */
    private static synchronized void initLocationPortLookup(Context context)
            throws MatrixException {

        if (FCSHelper.locationPortLookup == null) {
            FCSHelper.locationPortLookup = CrawlerCache.buildLocationPortLookup(context);
        }
    }

    /**
     * Synchronized method that populate the location host lookup.  This location is for the FCS.
     * 
     * @param context
     * @return a map of location to the corresponding host name
     * @throws MatrixException 
     */
    public static synchronized Map<String, String> getLocationHostLookup(Context context)
            throws MatrixException {
                
        FCSHelper.initLocationHostLookup(context);
        return(FCSHelper.locationHostLookup);
    }

    /**
     * This method will initialize the Location Host in the location host lookup
     * @param context
     * @throws MatrixException
     */
    private static synchronized void initLocationHostLookup(Context context)
            throws MatrixException {

        if (FCSHelper.locationHostLookup == null) {
            FCSHelper.locationHostLookup = CrawlerCache.buildLocationHostLookup(context);
        }
    }
    
    /**
     * This method will stop the Actual Index Pull Queues by hitting FCS2.
     * 
     * @param context
     *            Standard Context
     * @throws MatrixException
     */
    public static void stopFCSQueues(Context context) throws MatrixException {
        // Acts on every URL in the lookup. Each map value carries "<params>;<execStr>".
        FCSQueuesHelper.stopFCSQueues(context, getFcsURLLookup(context) );
    }

   
    /**
     * 
     * This method will Clear the Actual Index Pull Queues by hitting FCS2.
     * 
     * @param context
     *            Standard Context
     * @throws MatrixException
     */
    public static void clearFCSQueues(Context context) throws MatrixException {
        FCSQueuesHelper.clearFCSQueues(context, getFcsURLLookup(context) );
    }
    
    /**
     * 
     * This method will get Status of the Index Queues by hitting FCS2.
     * @param context standard context
     * @throws MatrixException
     */
    public static String statusFCSQueues(Context context) throws MatrixException 
    {
        // Returns one block per URL that produced status text.
        return FCSQueuesHelper.statusFCSQueues(context, getFcsURLLookup(context) );
    }

}
