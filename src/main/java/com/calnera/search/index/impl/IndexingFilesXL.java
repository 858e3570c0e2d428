/*
 * Coordinates file indexing through class-wide state: PushAPI clients keyed by host, an optional
 * local convert server, and one persistent job queue with its fetcher. The constructor unpacks JPO
 * arguments, looks for a local converter by asking a service at the base port plus 11 for
 * addresses and pinging each one, then creates a PushAPI for every connection host not yet known.
 * submitJobToQueue lazily creates the queue and fetcher under the workspace root, starts the
 * fetcher and adds the job under a hash of its id; the status, clear, stop and resume calls act on
 * that same queue. sendFileContentToIndex and syncContentToIndex look clients up by host, so they
 * depend on an earlier construction having registered that host. isSDCActive is switched on by a
 * five-argument submission and read by the constructor to choose the host key and client type.
 */
package com.calnera.search.index.impl;

import com.exalead.cloudview.sdk.CloudviewAPIClientsFactory;
import com.exalead.converter.http.HTTPRemoteConverter;
import com.exalead.papi.helper.Document;
import com.exalead.papi.helper.Part;
import com.exalead.papi.helper.PushAPI;
import com.exalead.papi.helper.http.V3.HttpPushAPI;
import com.calnera.fcs.common.Resources;
import com.calnera.search.index.Config;
import com.calnera.search.index.parser.XLConvertConfigDfltHandler;

import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.JPO;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

public class IndexingFilesXL {
     /**
      * Used as the name of the queue directory under the workspace root.
      */
     protected static final String tag = "FILEINDEXING";
     /**
      * Keys are "acihost:agrport" or, once isSDCActive is set, the connection's configured index
      * URL, so the same connection can end up under two different keys.
      */
     private static Map<String, PushAPI> _papis = null;
     private static HTTPRemoteConverter _http = null;
     private static String _httpLocalConvertUrl = null;
     final static Logger logger = LoggerFactory.getLogger(IndexingFilesXL.class);
    private static PersistentQueue _pqueue = null;
    private static PersistentQueueFetcher _fetcher = null;
    private static boolean isSDCActive = false;
    /**
     * Reports empty only when the queue is absent or holds no entries and the fetcher's pool is
     * also empty.
     */
    public static boolean isThreadpoolEmpty(){
         if (_pqueue != null) {
            if (_pqueue.size() != 0) {
                return false;
            }
        }
         return PersistentQueueFetcher.isThreadpoolEmpty();
     }

     private static String getRoot() {
         // Backslashes become slashes and a trailing slash is ensured, so "C:\ws" and "C:/ws/"
         // both become "C:/ws/FILEINDEXING".
         String s = Resources.getWorkspaceRoot().replace('\\', '/');
         if (!s.endsWith("/")) {
             s += '/';
         }
         return s += tag;
     }
     
     public int getThreadpoolCount() {
    	 return PersistentQueueFetcher.getThreadpoolCount();
	 }
     
     protected static PersistentQueueFetcher getFetcher() {
    	 return _fetcher;
     }
     
     public IndexingFilesXL(Context c, String[] args) {
         try {
             if (args != null && args.length != 0) {
                 // a[0] is the base port as a string and a[1] is the list of index connections.
                 Object[] a = (Object[])JPO.unpackArgs(args);
                 String basePort = (String)a[0];
                 List<Config.Connection> conns = (List)a[1];
                 // The class lock guards the static map and converter fields, which every instance
                 // and static helper shares.
                 synchronized(IndexingFilesXL.class) {
                     if (_papis == null) {
                         logger.info("WORKSPACE: {}", getRoot());
                         _papis = new HashMap();
                     }
                     if (_http == null) {
                         boolean local = false;
                         // the convert addresses service listens on the base port + 11
                         int lowport = Integer.parseInt(basePort) + 11;
                         String addy = null;
                         try {
                             // The reply is parsed as XML into a list of converter address
                             // strings.
                             String s = XLIndexingUtils.httpGetContents("http://" +"localhost"+":"+ Integer.toString(lowport) + "/mami/convert/getConvertAddresses");
                             if (s != null) {
                                 InputSource cbody = new InputSource(new StringReader(s));
                                 ArrayList<String> convs = (ArrayList)XLIndexingUtils.parseXML(new XLConvertConfigDfltHandler(), cbody);
                                 if (convs != null) {
                                     Iterator<String> convIt = convs.iterator();
                                     // The first address that passes the ping is kept and the loop
                                     // stops; a failing address is logged and the next one is
                                     // tried.
                                     while(convIt.hasNext()) {
                                         String c1 = convIt.next();
                                         try {
                                             pingConvertServer("http://" + c1);
                                             local = true;
                                             addy = c1;
                                             break;
                                         } catch (Exception e) {
                                             logger.error("Local Convert Exception during initialization. ", e);
                                         }
                                     }
                                 }
                             }
                         } catch (Exception e) {
                             logger.error("Local Convert Exception during initialization. ", e);
                         }
                         
                         // When no address answers, _http stays null, so the next construction
                         // runs the discovery again.
                         if (local) {
                             _http = new HTTPRemoteConverter(addy);
                             _httpLocalConvertUrl = "http://" + addy;
                             logger.info("Convert process is running on " + _httpLocalConvertUrl + "");
                         } else {
                             logger.warn("WARNING: Local convert process not found.  File convert performed on index server.");
                         }
                     }
                 }
                 Iterator<Config.Connection> connIt = conns.iterator();
                 while (connIt.hasNext()) {
                    Config.Connection conn = connIt.next();
                    // For acihost "idx1" and agrport 10002 the key is "idx1:10002".
                    String host = isSDCActive ? conn.getCfgIndexUrl() : conn.acihost + ":" + conn.agrport;
                    synchronized(IndexingFilesXL.class) {
                         // Each host gets a client once; a failed creation is logged and leaves no
                         // entry, so a later construction retries it.
                         if (_papis.get(host) == null) {
                             try {
                                 logger.info("Create file indexing PushAPI: {}", host);
                                 _papis.put(host, isSDCActive ? createPapi(host, conn.buildgroup) : createPapi(conn.acihost, conn.agrport));
                             } catch (Exception e) {
                                 logger.error("File indexing PushAPI error!", e);
                             }
                         }
                     }
                 }
             }
         } catch (Exception e) {
             logger.error("File indexing error!", e);
         }
     }
     
     public static boolean isThreadpoolEmpty(Context c, String[] args) {
    	 return isThreadpoolEmpty();
     }
     
     public void submitJobToQueue(Context c, String[] args) throws MatrixException{
         try {
             if (_pqueue == null) {
                 _pqueue = new PersistentQueue(getRoot());
             }
             if (_fetcher == null) {
            	 // Created once and reused; startFetcher is still called on every submission
            	 // below.
            	 _fetcher = new PersistentQueueFetcher(_pqueue, 2);
             }
             _fetcher.startFetcher();
             
             HashMap userMap = new HashMap();
             String job_id = args[0];
             String job_root = args[1];
             String job_type = args[2];
            
             // A five-argument call carries a packed user map in args[3] and args[4], and it also
             // switches isSDCActive on for the whole class, which changes how later constructions
             // key and create PushAPI clients.
             if (args.length == 5) {
            	 isSDCActive = true;
            	 String paklen = args[3];
            	 String paklenv = args[4];
            	 String[] packedargs = new String[] {paklen, paklenv};
            	 Object[] unpacked = (Object[])JPO.unpackArgs(packedargs);
            	 userMap = (HashMap)unpacked[0];
             }

             IndexingFilesJobXL job = new IndexingFilesJobXL(job_id, job_root, job_type, userMap);
             // The job is added and then committed under the same key, which is derived from the
             // job id alone.
             String key = IndexingUtils.getHash(job_id);
             _pqueue.add(key, job);
             _pqueue.commitID(key);
         } catch (Exception e) {
             logger.error("File indexing error!", e);
         }
     }
     
     public String getJobQueueStatus(Context c, String[] args) throws MatrixException{
    	 String res = "";
         try {
            if (_pqueue == null) {
                _pqueue = new PersistentQueue(getRoot());
            }
            res = _pqueue.status();
        } catch (Exception e) {
            logger.error("file indexing job queue status error!", e);
        }
        return res;
     }
     
     public void clearJobQueue(Context c, String[] args) throws MatrixException{
         try {
        	 // The fetcher is stopped and cleared before the queue is emptied.
        	 if (_fetcher != null) {
	             _fetcher.stopFetcher();
	             _fetcher.clear();
        	 }
            
            if (_pqueue == null) {
                _pqueue = new PersistentQueue(getRoot());
            }
           
            _pqueue.clear();
         } catch (Exception e) {
             logger.error("File indexing clear job queue error!", e);
         }
     }
     
     public void stopJobQueueFetch(Context c, String args[]) throws MatrixException {
         try {
             if (_pqueue == null) {
                 _pqueue = new PersistentQueue(getRoot());
             }
             // Only the queue is acted on here; the fetcher object and its _stopped flag are left
             // unchanged.
             _pqueue.cleanup();
         } catch (Exception e) {
             logger.error("File indexing stop job queue error!", e);
         }
     }
     
     public void resumeJobQueueFetch(Context c, String args[]) throws MatrixException {
         try {
        	if (_fetcher != null) {
         		// A fetcher that exists and is not stopped means fetching is already running, so
         		// nothing is done.
         		if (!_fetcher._stopped) {
         			return;
         		}
         	}
        	
            if (_pqueue == null) {
                _pqueue = new PersistentQueue(getRoot());
            }
            // The queue is resumed before the fetcher is created or started.
            _pqueue.resume();
            if (_fetcher == null) {
            	_fetcher = new PersistentQueueFetcher(_pqueue, 2);
            }
            _fetcher.startFetcher();
            
         } catch (Exception e) {
             logger.error("File indexing resume job queue error!", e);
         }
     }
     
     /**
      * On success the caller's list is cleared for reuse. On an Exception, including the
      * NullPointerException from an unknown host, the URIs are logged and the error is rethrown as
      * a MatrixException with the list left intact. Other Throwables are only logged, and the
      * success message below still runs. In every case the finally block closes each part's
      * content stream.
      */
     public static void sendFileContentToIndex(List<Document> docList, String host) throws Exception {
         if (null == docList || docList.isEmpty())
             return;
         Document[] docs = docList.toArray(new Document[0]);
         try {
             getPapi(host).addDocumentList(docs);
             docList.clear();
         } catch (Exception e) {
                 StringBuffer sb = new StringBuffer();
                 for (Document d : docs) {
                     sb.append(d.getUri());
                     sb.append(" ");
                 }
                logger.error("UNSuccessful File Index : {}", sb.toString(), e);
                throw new MatrixException(e);
         } catch (Throwable e) { 
                logger.error("Failed to send file content for indexing. \n Throwable Trace:",e);
                e.printStackTrace();
         } finally {
        	for (Document d : docs) {
             	for (Part p : (List<Part>) (List) d.getPartContainer().getList()) {
                     try {
                         InputStream in = p.getContentStreamSafe().getStream();
                         if (in != null)
                        	 in.close();
                     } catch (Exception e) {
                        logger.error("Error closing Part stream!", e);
                     }
                 }
        	}
         }
         logger.info("Successful File Index");
     }

     public static void syncContentToIndex(String host) throws Exception {
         try {
             // Any exception from sync is dropped, and the success message is logged regardless.
             getPapi(host).sync();
         } catch (Exception e) {
 
         }
         logger.info("Successful File Index");
     }
 
     public static PushAPI getPapi(String host) {
         synchronized(IndexingFilesXL.class) {
             return _papis.get(host);
         }
     }
 
     public static PushAPI createPapi(String host, int agrport) throws Exception {
         // The aggregation port is passed as a string, with "default" and three null arguments.
         return new HttpPushAPI(host, agrport + "", "default", (String)null, (String)null, (String)null);
     }

     public static PushAPI createPapi(String host, String buildgroup) throws Exception {
         return CloudviewAPIClientsFactory.newInstance("http://" + host).newPushAPI(buildgroup, "default", null, null, true);
    }
 
     public static HTTPRemoteConverter getConverter() {
         synchronized(IndexingFilesXL.class) {
             return _http;
         }
     }
 
     public static void noLocalConverter() {
         synchronized(IndexingFilesXL.class) {
             // Afterwards hasLocalConverter returns false, until a later construction finds a
             // converter again.
             _http = null;
         }
     }
 
     public static boolean hasLocalConverter() {
         synchronized(IndexingFilesXL.class) {
             return _http != null;
         }
     }
 
     public static boolean hasActiveLocalConverter() {
         synchronized(IndexingFilesXL.class) {
             // A successful ping returns before the URL is cleared. A failed ping clears the URL
             // but keeps _http, so hasLocalConverter can still return true while later calls here
             // fail at once on the null URL and return false.
             if (_http != null) {
                 try {
                     pingConvertServer(_httpLocalConvertUrl);
                     return true;
                 } catch (Exception e) {
                     logger.info("Local convert process at " + _httpLocalConvertUrl + " is down. Convert will happen on the main server.");
                 }
             }
             _httpLocalConvertUrl = null;
             return false;
         }
     }
 
     private static void pingConvertServer(String addy) throws Exception {
         // Sends a HEAD request with 10-second connect and read timeouts.
         HttpURLConnection hc = (HttpURLConnection)(new URL(addy)).openConnection();
         hc.setDoOutput(true);
         hc.setRequestMethod("HEAD");
         hc.setConnectTimeout(10000);
         hc.setReadTimeout(10000);
         
         // The server is accepted only on a 200 reply whose Server header contains "ngconvert";
         // anything else throws, which callers treat as "not a converter".
         if (hc.getResponseCode() == 200) {
             String server = hc.getHeaderField("Server");
             if (server != null && server.indexOf("ngconvert") != -1) {
                 return;
             }
         }
 
         throw new Exception("not a convert port");
     }
}
