/*
 * Holds the process-wide HTTP converter client in static fields, guarded by the class lock. The
 * constructor is called for its side effect: while no client is set, it asks the MAMI convert
 * manager for converter addresses, pings each, and keeps the first that answers as a convert
 * server. hasActiveLocalConverter re-pings that address at runtime, and noLocalConverter clears
 * the client so the next construction searches again.
 */
package com.calnera.search.index.file;

import com.exalead.cloudview.mami.client.MAMIClientFactory;
import com.exalead.converter.http.HTTPRemoteConverter;
import com.exalead.mercury.mami.convert.v10.ConvertAddresses;
import com.calnera.search.Log;

import exa.bee.StringValue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class StaticConvertAccessor {
  
  private static final String HTTP_PROTOCOL    = "http";
  private static final String CONVERT_PROTOCOL = "http";
  private static final String LOCALHOST        = "localhost";
  
  private static HTTPRemoteConverter _http = null;
  private static String _httpLocalConvertUrl = null;
  private static boolean isLocal = false;
  
  public StaticConvertAccessor(String basePort, String host) {
    synchronized (StaticConvertAccessor.class) {
      // If an earlier search found nothing, _http is still null, so each new construction retries
      // the lookup.
      if(null == _http){
        
        boolean found = false;
        if(!host.endsWith(":")) {
          host += ":";
        }
        if(!host.startsWith(HTTP_PROTOCOL)) {
          host = HTTP_PROTOCOL + "://" + host;
        }
        
        int port = Integer.parseInt(basePort) + 11;
        // isLocal depends on the host name alone, whether or not a converter is found.
        if(host.equals(CONVERT_PROTOCOL+"://"+LOCALHOST+":")) {
          isLocal = true;
        }
        
        String firstIp = null;
        try {
          ConvertAddresses addresses = MAMIClientFactory.build(host + Integer.toString(port), 20*60*1000).getMAMIManagers().getConvertManager().getConvertAddresses();
          if(addresses != null) {
            List<StringValue> values =  addresses.getStringValue();
            if(values != null){
              // The first address that passes the ping wins; a failing one is logged and the next
              // is tried.
              for(StringValue addr : values) {
                if (addr != null && addr.value != null && !addr.value.isEmpty()) {
                  try {
                    //checking if the port is running
                    pingConvertServer(CONVERT_PROTOCOL+"://"+ addr.value);
                    found = true;
                    firstIp = addr.value;
                    break;
                  } catch (Exception e) {
                    Log.OLOGGER.error(Log.getTenantMarker(), "Local Convert Exception during initialization: '" + addr.value + "'", e);
                  }
                }
              }
            }
          }
        } catch (Exception e) {
          Log.OLOGGER.error(Log.getTenantMarker(), "Local Convert Exception during initialization. ", e);
        }
        if(found){
          _http = new HTTPRemoteConverter(firstIp);
          _httpLocalConvertUrl = CONVERT_PROTOCOL+"://"+firstIp;
          Log.BLOGGER.info(Log.getTenantMarker(),"Convert process is running on {}", _httpLocalConvertUrl);
        } else  {
          Log.BLOGGER.warn(Log.getTenantMarker(),"WARNING: Local convert process not found.  File convert performed on index server.");
        }
      } else {
        if(Log.BLOGGER.isDebugEnabled()) {
          Log.BLOGGER.debug(Log.getTenantMarker(),"Convert access was already initialized.");
        }
      }
    }
  }
  
  /**
   * Succeeds only for a HEAD response with status 200 and a Server header containing ngconvert;
   * any other status or header, a timeout or an I/O error ends in an exception.
   */
  private static void pingConvertServer(String url) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
    con.setDoOutput(true);
    con.setRequestMethod("HEAD");
    con.setConnectTimeout(10000); //set timeout to 10 seconds
    con.setReadTimeout(10000);
    if(con.getResponseCode() == 200) {
      String serverInfo = con.getHeaderField("Server");
      if(serverInfo != null && serverInfo.indexOf("ngconvert") != -1) {
        return; // we have talked to a convert port
      }
    }
    throw new Exception("not a convert port");
  }
  
  public static boolean isLocal() {
    return isLocal;
  }
  
  /**
   * Check, at runtime that local instance is still up and running.
   */
  public static boolean hasActiveLocalConverter() {
    synchronized (StaticConvertAccessor.class) {
      if(_http != null) {
        try {
          pingConvertServer(_httpLocalConvertUrl);
          return true;
        } catch (Exception e) {
          Log.BLOGGER.info(Log.getTenantMarker(),"Local convert process at {} is down. Convert will happen on the main server, only if you have exported ALLOW_PUSHING_UNCONVERTED_CGRS_TO_CONSO.", _httpLocalConvertUrl);
        }
      }
      // Reached when no client exists or the ping failed. The client stays set, so
      // hasLocalConverter still returns true, while later calls here ping a null URL, fail and
      // return false.
      _httpLocalConvertUrl = null;
      return false;
      
    }
  }
  
  public static HTTPRemoteConverter getConverter(){
    synchronized (StaticConvertAccessor.class) {
      return _http;
    }
  }
  
  /**
   * Clearing the client lets the next constructor call search for a converter again.
   */
  public static void noLocalConverter() {
    synchronized (StaticConvertAccessor.class){
      _http = null;
    }
  }
  
  public static boolean hasLocalConverter() {
    synchronized (StaticConvertAccessor.class){
      return _http != null;
    }
  }

  
}
