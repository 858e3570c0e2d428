/*
 * Wraps one search client that is bound to a single server and search target, and reads that
 * server's serial checkpoints. Query calls set the target on the query and then pass it to the
 * wrapped client. select() fetches the checkpoint XML over HTTP and returns it as a SearcherState.
 * Both paths read the same SearchClientInfo, which is set at construction, and every checkpoint
 * read reuses the XML parser factory configured in the constructor. Instances come from
 * CVClientsCreator, which health-checks them and caches them by connection index.
 */
package com.calnera.search;

import com.exalead.search.v10.Answer;
import com.exalead.searchapi.xmlv10.client.SearchAnswer;
import com.exalead.searchapi.xmlv10.client.SearchClient;
import com.exalead.searchapi.xmlv10.client.SearchClientException;
import com.exalead.searchapi.xmlv10.client.SearchQuery;
import com.calnera.search.connection.CVClientsCreator;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import matrix.db.Context;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class NonHASearchClient implements SearchClient {
	
	/**
	 * Configured once in the constructor; each getCheckpointValues call creates a fresh
	 * DocumentBuilder from it.
	 */
	private DocumentBuilderFactory factory; 
	private SearchClient searchClient;
	/**
	 * Supplies baseUrl, associatedTarget, urlconnectionTimeout and connector to both queries and
	 * checkpoint reads, and nothing here replaces it after construction.
	 */
	private HASearchClient.SearchClientInfo searchClientInfo;
	private final String tenant;
	
	/**
	 * Looks up the tenant from the context's configuration and passes the locale's language, which
	 * the health-check query uses. The creator returns the cached client for this index or builds
	 * and checks a new one, and throws MatrixSearchException when the server fails the check.
	 */
	public static NonHASearchClient makeNonHASearchClient(Context context, Connection connection, int index) throws Exception
	{
		return CVClientsCreator.newInstance(Config.getTenant(context)).makeNonHASearchClient(context.getLocale().getLanguage(), connection, index);
	}
	
    public NonHASearchClient(String tenant, SearchClient searchClient, HASearchClient.SearchClientInfo searchClientInfo ) {
    	this.tenant = tenant;
        this.searchClientInfo = searchClientInfo;
        this.searchClient = searchClient;
        factory = DocumentBuilderFactory.newInstance();
        // Keep the checkpoint parser from resolving external entities
        try {
        	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
        	Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to disable external entities!", e);
        }
        // These two settings apply whether or not the features above were accepted.
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
    }
    
    /**
     * Builds a map from shortened checkpoint keys to their string values. It returns null only
     * when reading or parsing the response stream throws IOException. Parser setup and SAX errors
     * are logged and the entries collected so far are returned. A malformed URL or a failure to
     * open the connection gives an empty map without logging.
     */
    private Map<String, String> getCheckpointValues(final String connector, final String attributeName) {
    	Map<String, String> checkpoints = new HashMap<>();
    	try {
    		final String indexedCheckpointURL = searchClientInfo.baseUrl+"/checkpoints?target="+searchClientInfo.associatedTarget;
    		final URL url = new URL(indexedCheckpointURL);
    		final HttpURLConnection connection = (HttpURLConnection)url.openConnection();
    		// A negative value keeps the default connect timeout, and zero is passed on, which
    		// HttpURLConnection treats as no timeout; only the connect timeout is set, not the
    		// read timeout.
    		if (searchClientInfo.urlconnectionTimeout >= 0) {
    			connection.setConnectTimeout(searchClientInfo.urlconnectionTimeout);
    		}
    		// With connector "c0" and attribute "serial", any key that starts with "c0_serial"
    		// matches.
    		final String idxCheckpointKey = connector + "_"+ attributeName;
    		try {
    			final DocumentBuilder builder = factory.newDocumentBuilder();
    			final Document document = builder.parse(connection.getInputStream());
    			final Element rootElement = document.getDocumentElement();
    			final NodeList connectorElements = rootElement.getChildNodes();
    			// Each child of the root must be an element named IndexedCheckpoints, and each of
    			// its children a KeyValue element. Any other name throws Error, which is not an
    			// Exception and so also passes through select()'s handler.
    			for (int j = 0; j < connectorElements.getLength(); j++) {
    				final Node myNode = connectorElements.item(j);
    				final Element myElement = (Element)myNode;
    				if (!"IndexedCheckpoints".equals(myElement.getNodeName())) {
    					throw new Error("BAD XML 1" + myElement.getNodeName());
    				}
    				final NodeList indexedCheckpointElements = myElement.getChildNodes();
    				for (int k = 0; k < indexedCheckpointElements.getLength(); k++) {
    					final Node kNode = indexedCheckpointElements.item(k);
    					final Element kElement = (Element)kNode;
    					if (!"KeyValue".equals(kElement.getNodeName())) {
    						throw new Error("BAD XML 2: " + kElement.getNodeName());
    					}
    					final String keyName = kElement.getAttribute("key");
    					// Only the first matching key in each IndexedCheckpoints group is kept,
    					// because break leaves that group's loop. Later groups are still scanned,
    					// and a repeated shortened key overwrites the earlier value.
    					if (keyName.startsWith(idxCheckpointKey)) {
    						// The stored key starts at the first occurrence of the attribute name:
    						// key "c0_serial_2" with attribute "serial" is stored as "serial_2".
    						checkpoints.put(keyName.substring(keyName.indexOf(attributeName)), kElement.getAttribute("value"));
    						break;
    					}
    				}
    			}
    		}
    		catch(IOException e) {
    			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while getting checkpoint values!", e);
    			// This null makes select() return no state.
    			return null;
    		}
    		catch(ParserConfigurationException e) {
    			// Unlike an IOException, parser setup and parse errors do not give null, so the
    			// caller gets a partial or empty map.
    			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while getting checkpoint values!", e);
    		}
    		catch(SAXException e) {
    			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while parsing checkpoint URL: {}", url, e);
    		}
    	} catch (NumberFormatException | MalformedURLException e) {	
    	} catch (IOException e) {
    	}
    	return checkpoints;
    }
    
    /**
     * Holds the same map instance that select() built; the field is package-private.
     */
    public static class SearcherState
    {
    	Map<String, String> allSerialCheckPoints;
    	
    	SearcherState(Map<String, String> allSerialCheckPoints)
    	{
    		this.allSerialCheckPoints = allSerialCheckPoints;
    	}
    }
    
    /**
     * Returns null when the checkpoint read returns null or anything in the try throws an
     * Exception, such as a non-numeric value. Otherwise it returns a state holding the normalized
     * map.
     */
    public SearcherState select()
    {
    	final Map<String, String> allSerialCheckPoints;
    	SearcherState searcherState = null;
    	Log.BLOGGER.info(Log.getTenantMarker(tenant), "Get checkpoint values on server {}. {}. {}", searchClientInfo.connector, searchClientInfo.baseUrl, searchClientInfo.associatedTarget);
    	try {
    		allSerialCheckPoints = getCheckpointValues(searchClientInfo.connector, "serial");
    		if (allSerialCheckPoints !=null ) {
    			Log.BLOGGER.info(Log.getTenantMarker(tenant), "HASearchClient : list(). allSerialCheckPoints = " + allSerialCheckPoints.keySet().toString());
    			final Set<Entry<String, String>> serialEntrySet = allSerialCheckPoints.entrySet();
	        	// The loop only replaces values of keys already present, so the HashMap is not
	        	// structurally changed while its entry set is being iterated.
	        	for (final Entry<String, String> e : serialEntrySet) {
	                Log.BLOGGER.info(Log.getTenantMarker(tenant),"Index: --> Checkpoint name: {}; value: {}", e.getKey(),e.getValue());
	                // parseLong throws NumberFormatException for a value that is not a decimal
	                // long, which ends select with null. Only Long.MAX_VALUE itself fails the test
	                // below, so "9223372036854775807" becomes "0" while "42" is written back
	                // unchanged.
	                long cpVal = Long.parseLong(e.getValue());
			        if (cpVal < Long.MAX_VALUE) {
			        	allSerialCheckPoints.put(e.getKey(), e.getValue());
			        } else {
			        	allSerialCheckPoints.put(e.getKey(), Long.toString(0));
			        }
	        	}
	        	Log.BLOGGER.info(Log.getTenantMarker(tenant),"For searchserver, connector is {}; serial checkpoint keys: {}; serial checkpoint values: {}", searchClientInfo.connector, allSerialCheckPoints.keySet(),
	        			allSerialCheckPoints.values());
	        	
	        	searcherState = new SearcherState(allSerialCheckPoints);
    		}
    	} catch (Exception e) {
			// The exception object is not passed to the logger, so only the connector name is
			// recorded.
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while get checkpoint values on server {}. Continue to next searchclient.", searchClientInfo.connector);
		}   
    	
    	return searcherState;
    }

    /**
     * Each query method sets "target" on the caller's query, and it stays set after return. On
     * failure the new exception carries only the base-URL message; the original is logged with its
     * cause.
     */
    @Override
    public Document getResultsAsDocument(SearchQuery query) throws SearchClientException {
    	try {
    		Log.BLOGGER.info(Log.getTenantMarker(tenant), "Trying query on {}", searchClientInfo.baseUrl);
    		query.setParameter("target", searchClientInfo.associatedTarget);
    		return searchClient.getResultsAsDocument(query);
    	} catch (SearchClientException e) {
    		Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error on query on host: {}", searchClientInfo.baseUrl, e);
    		throw new SearchClientException("Search failed on server: " + searchClientInfo.baseUrl);
    	}
    }

    @Override
    public Answer getResultsAsObject(SearchQuery query) throws SearchClientException {
    	try {
    		Log.BLOGGER.info(Log.getTenantMarker(tenant), "Trying query on {}", searchClientInfo.baseUrl);
    		query.setParameter("target", searchClientInfo.associatedTarget);
    		return searchClient.getResultsAsObject(query);
    	} catch (SearchClientException e) {
    		Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error on query on host: {}", searchClientInfo.baseUrl, e);
    		throw new SearchClientException("Search failed on server: " + searchClientInfo.baseUrl);
    	}
    }

	/**
	 * Not marked as an override; it calls the wrapped client's getResults, the same call
	 * getResults makes below.
	 */
	public SearchAnswer getResultsAsSimplifiedObject(SearchQuery query) throws SearchClientException {
    	try {
    		Log.BLOGGER.info(Log.getTenantMarker(tenant), "Trying query on {}", searchClientInfo.baseUrl);
    		query.setParameter("target", searchClientInfo.associatedTarget);
    		return searchClient.getResults(query);
    	} catch (SearchClientException e) {
    		Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error on query on host: {}", searchClientInfo.baseUrl, e);
    		throw new SearchClientException("Search failed on server: " + searchClientInfo.baseUrl);
    	}
    }

    @Override
    public InputStream getResultsAsStream(SearchQuery query) throws SearchClientException {
    	try {
    		Log.BLOGGER.info(Log.getTenantMarker(tenant), "Trying query on {}", searchClientInfo.baseUrl);
    		query.setParameter("target", searchClientInfo.associatedTarget);
    		return searchClient.getResultsAsStream(query);
    	} catch (SearchClientException e) {
    		Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error on query on host: {}", searchClientInfo.baseUrl, e);
    		throw new SearchClientException("Search failed on server: " + searchClientInfo.baseUrl);
    	}
    }

    @Override
    public String getResultsAsString(SearchQuery query) throws SearchClientException {
    	try {
    		Log.BLOGGER.info(Log.getTenantMarker(tenant), "Trying query on {}", searchClientInfo.baseUrl);
    		query.setParameter("target", searchClientInfo.associatedTarget);
    		return searchClient.getResultsAsString(query);
    	} catch (SearchClientException e) {
    		Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error on query on host: {}", searchClientInfo.baseUrl, e);
    		throw new SearchClientException("Search failed on server: " + searchClientInfo.baseUrl);
    	}
    }

    @Override
    public SearchAnswer getResults(SearchQuery query) throws SearchClientException {
    	try {
    		Log.BLOGGER.info(Log.getTenantMarker(tenant), "Trying query on {}", searchClientInfo.baseUrl);
    		query.setParameter("target", searchClientInfo.associatedTarget);
       		return searchClient.getResults(query);
    	} catch (SearchClientException e) {
    		Log.OLOGGER.error(Log.getTenantMarker(tenant), "NonHASearchClient->getResults(). Error on query on host: {}", searchClientInfo.baseUrl, e);
    		throw new SearchClientException("Search failed on server: " + searchClientInfo.baseUrl);
    	}
    }

	/**
	 * Does nothing; the wrapped client is not closed here.
	 */
	public void close() throws IOException {
		
	}

	/**
	 * The returned query has no target yet; the target is added when the query is passed to one of
	 * the query methods.
	 */
	public SearchQuery newSearchQuery() {
		return new SearchQuery();
	}
}
