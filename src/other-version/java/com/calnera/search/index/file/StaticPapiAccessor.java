/*
 * Keeps one PushAPI client per connection, keyed by the connection's index URL, in a static map
 * shared by all instances and callers. The constructor fills the map from a connection list; it
 * builds each client from the consolidation URL and leaves out any connection whose client could
 * not be built. getPapi looks clients up by the key that getConnectionKey derives, so a connection
 * must have been passed to a constructor before its key is used.
 */
package com.calnera.search.index.file;

import com.exalead.papi.helper.PushAPI;
import com.exalead.papi.helper.PushAPIException;
import com.calnera.search.connection.CVClientsCreator;
import com.calnera.search.index.config.Connection;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used to share PAPI between multiple objects.
 */
public class StaticPapiAccessor {
     
        /** Class logger */
        private static final Logger LOGGER= LoggerFactory.getLogger(StaticPapiAccessor.class);
       
        
        /** Map where the key is the connection's index URL and the value is the push api connected to that connection's consolidation server. */
        private static final ConcurrentMap<String, PushAPI> PUSH_APIS = new ConcurrentHashMap<>();
        
        /**
         * computeIfAbsent builds a client only for new keys; a null result stores nothing, so a
         * later construction retries that key. A connection with a null index URL gives a null
         * key, which ConcurrentHashMap rejects with NullPointerException.
         */
        public StaticPapiAccessor(final List<Connection> connections) {
             if(connections != null){
                 for (Connection connection : connections) {
                        final String key = getConnectionKey(connection);
                       
                        PUSH_APIS.computeIfAbsent(key, k -> {
                           try {
                               LOGGER.info("Creating file indexing PushAPI: {}", key);
                               return createPapi(connection);
                           } catch ( final Exception e) {
                               LOGGER.error("Failed to create PushAPI: " + key, e);
                               return null;
                           }
                        });
                    }
             }
        }
        
       /** Get the pushAPI using its connection key. */
       public static PushAPI getPapi(final String key) {     
           
           // A missing entry, including one whose client failed to build, throws instead of
           // returning null.
           final  PushAPI result = PUSH_APIS.get(key);
           if(result == null){
               throw new RuntimeException("No PushAPI available for connection key '" + key + "'");
           }
          
           return result;
        }
          
        /**
         * A null connection gives a null key.
         */
        public static String getConnectionKey(final Connection connection) {
            String result = null;
            
            if(connection != null){
                result =connection.getCfgIndexUrl();    
            }
            
            return result;
        }  
      
           
        /**
        * Returns pipeline connection key.
        */
       public static List<String> getAllConnectionKeys(final List<Connection> connections, final Logger logger) {
           final List<String> result = new ArrayList<>();
       
           // Null or empty keys are logged and left out; a null element in the list throws
           // NullPointerException at getHost.
           for(Connection connection : connections){ 
               final String newKey = getConnectionKey(connection);
               if(newKey == null || newKey.isEmpty()) {
                   logger.error("Unable to create key for " + connection.getHost());
               } else {
                   result.add(newKey);
               }
           }
       
           return result;
       }
          
          
       private PushAPI createPapi(Connection connection) throws Exception{ 
           PushAPI pushAPI  = null;
                 
           String papiUrl = connection.getConsolidationUrl();
           String[] tabUrlParts = papiUrl.split(":"); 
          
           try {
               if (tabUrlParts == null || tabUrlParts.length!=2) {
                   throw new Exception("Invalid Consolidation Url!!! "+papiUrl);
               }
               pushAPI = CVClientsCreator.newInstance().makePAPIClient(tabUrlParts[0], Integer.valueOf(tabUrlParts[1].replaceAll("/", "")), "default",connection.isHttps(), connection.getTimeout());
               
           }catch (PushAPIException e) {
               LOGGER.error("Unable to create a pushAPI to connect to consolidation server at {} ", papiUrl, e);
           } catch (Exception e) {
               LOGGER.error("Unable to create a pushAPI to connect to consolidation server at {} ", papiUrl, e);
           }	
        
           // Null whenever the URL is invalid, the port is not numeric or the client cannot be
           // created, because the catches above log these errors without rethrowing.
           return pushAPI; 
       } 
}
