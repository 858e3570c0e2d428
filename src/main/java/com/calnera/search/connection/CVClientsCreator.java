/*
 * Creates search, push and management clients for configured servers, and caches the search
 * clients in static state shared by all creator instances. A search client is built from a
 * Connection: a SearchClientInfo is filled from it, the client is created with the newer API
 * version over commons-httpclient or else the older version without it, and then a one-result
 * validate query health-checks it. The HA client is kept in _api and non-HA clients per connection
 * index. Both build paths lock CVClientsCreator.class and wait 60 seconds after a failed check
 * before retrying, each with its own timestamp.
 */
package com.calnera.search.connection;

import com.exalead.cloudview.mami.client.MAMIClient;
import com.exalead.cloudview.mami.client.MAMIClientFactory;
import com.exalead.papi.helper.PushAPI;
import com.exalead.papi.helper.PushAPIException;
import com.exalead.papi.helper.PushAPIFactory;
import com.exalead.papi.helper.PushAPIVersion;
import com.exalead.searchapi.client.CloudViewV6R2012XRelevanceQueryBuilder;
import com.exalead.searchapi.xmlv10.client.SearchAPIVersion;
import com.exalead.searchapi.xmlv10.client.SearchClient;
import com.exalead.searchapi.xmlv10.client.SearchClientFactory;
import com.exalead.searchapi.xmlv10.client.SearchQuery;
import com.exalead.searchapi.xmlv10.client.ServerInfos;
import com.calnera.search.HASearchClient;
import com.calnera.search.Log;
import com.calnera.search.NonHASearchClient;
import com.calnera.search.connection.CVSearchClientFactory.SearchClientType;
import com.calnera.search.exception.MatrixSearchException;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.Connection;
import com.calnera.search.index.config.CrawlerConfig;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import matrix.db.Context;

/**
 * This class is used for creating a SearchClient / PushAPI / MAMI client
 */
public class CVClientsCreator {

	/** reference to the single instance of this class */
	private static class CVClientsCreatorHolder{
		/**
		 * Assigned only by the holder's constructor; while it stays null, newInstance returns a
		 * new creator on each call.
		 */
		private static CVClientsCreator INSTANCE = null;

		private CVClientsCreatorHolder(final String tenant){
			INSTANCE = new CVClientsCreator(tenant); 
		}
	}

	/**
	 * Read once when the class initializes.
	 */
	private static final String ENV_MX_CVCLIENTSCREATOR_PUSHAPI_VERSION = System.getenv("MX_CVCLIENTSCREATOR_PUSHAPI_VERSION");
	/**
	 * An unset variable selects PAPI_V4. A value that is not an enum constant name makes valueOf
	 * throw, which fails class initialization.
	 */
	private static final PushAPIVersion PUSHAPI_VERSION = ENV_MX_CVCLIENTSCREATOR_PUSHAPI_VERSION != null ? PushAPIVersion.valueOf(ENV_MX_CVCLIENTSCREATOR_PUSHAPI_VERSION) : PushAPIVersion.PAPI_V4;
	
    /**
     * The two names are joined around a connection index, so index 0 gives the connector
     * "consolidation-sxiconsolidation0_default".
     */
    public static final String CONSOLIDATION_SERVER_CONNECTOR_NAME = "default";
    public static final String INDEXING_SERVER_CONNECTOR_NAME = "consolidation-sxiconsolidation";
    
    private static final long HEALTHCHECK_TIMEOUT = 60 * 1000; // 60 seconds
    /**
     * Time of the last failed HA health check in epoch milliseconds; because it starts at 0, the
     * first attempt is never held back.
     */
    private static long searchServerTimeLastHealthCheck = 0;
    /**
     * The same for non-HA clients, with one timestamp for all connection indexes; it is set only
     * when a check fails.
     */
    private static long nonHASearchServerTimeLastHealthCheck = 0;
    
    private String tenant;
	
	// Clients shared by all instances; guarded by CVClientsCreator.class
    private static HASearchClient _api = null;
    /**
     * Keyed by connection index; an entry is added or replaced only after its health check
     * succeeds.
     */
    private static Map<Integer, NonHASearchClient> nonHASearchClients = new HashMap<>();

    /**
     * Returns the shared instance if one exists, otherwise a new one
     * 
     * @return CVClientsCreator - reference to this class
     */
	public static CVClientsCreator newInstance(String tenant) {
		// When a shared instance exists, the tenant argument is ignored.
		if(CVClientsCreatorHolder.INSTANCE != null ) {
			return CVClientsCreatorHolder.INSTANCE;
		} 
		else {
			return new CVClientsCreator(tenant);
		}
	}
	
	@Deprecated
	public static CVClientsCreator newInstance() {
		if(CVClientsCreatorHolder.INSTANCE != null ) {
			return CVClientsCreatorHolder.INSTANCE;
		} 
		else {
			return new CVClientsCreator("******");
		}
	}

    public MAMIClient makeMAMIClient(String server, int port, boolean secure) {
        StringBuilder serverUrlBuilder = new StringBuilder(server);
        serverUrlBuilder.append(":").append(port);
        final String serverURL;
        if (secure) {
            serverURL = serverUrlBuilder.insert(0, "https://").toString();
        } else {
            serverURL = serverUrlBuilder.insert(0, "http://").toString();
        }
        if (Log.BLOGGER.isDebugEnabled()) {
            Log.BLOGGER.debug(Log.getTenantMarker(tenant),"makeMAMIClient. URL={}", serverURL);
        }
        // Maximum total time of the request: 20 minutes
        int reqTimeout = 20 * 60 * 1000;
        return MAMIClientFactory.build(serverURL, reqTimeout);
    }

    /* Creates the client and tests the connection to the server */
    public PushAPI makePAPIClient(String server, int port, String connector, boolean secure, int timeout) {
    	
    	// Credentials from Config are sent only over HTTPS; the HTTP client gets null login and
    	// password.
    	final String login = secure ? Config.login : null;
    	final String password = secure ? Config.password : null;

    	String serverUrl = (secure ? "https://"+server+":"+port : "http://"+server+":"+port) + "/papi/4/connectors/"+connector+"/ping";

    	if (Log.BLOGGER.isDebugEnabled()) {
    		Log.BLOGGER.debug(Log.getTenantMarker(tenant),"makePAPIClient. URL={}", serverUrl);
    	}

        PushAPI pushAPIObj = null;

        try {

        	pushAPIObj = secure ? PushAPIFactory.createHttps(PUSHAPI_VERSION, server, String.valueOf(port), connector, null, login, password)
                :PushAPIFactory.createHttp(PUSHAPI_VERSION, server, String.valueOf(port), connector, null, null,null);
        	//Health check of the server
        	pushAPIObj.ping();

        } catch (PushAPIException pae) {
        	// Only logged; the caller gets null instead of an exception
            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to create a pushAPI to connect to CV server at url: {}; connector: {} ", serverUrl,
                    connector, pae);
            pushAPIObj = null;
        }

        return pushAPIObj;
    }

    /**
     * Creates a HA search client
     */
	public HASearchClient makeHASearchClient(Context context) throws Exception {
		// Index -1 is passed for HA clients, which cover a whole list of connections.
		return (HASearchClient) makeSearchClient(context, SearchClientType.HA, -1);
	}
	
	public NonHASearchClient makeNonHASearchClient(Context context, final int connectionIndex) throws Exception {
		// Uses the first HA-mapped connection list from the crawler configuration.
		return (NonHASearchClient) makeSearchClient(context, SearchClientType.NonHA, connectionIndex);
	}

	public NonHASearchClient makeNonHASearchClient(Context context, List<Connection> connections,
			final int connectionIndex) throws Exception {
		return (NonHASearchClient) makeSearchClient(context, SearchClientType.NonHA, connections, connectionIndex);
	}

	private SearchClient makeSearchClient(Context context, SearchClientType searchClientType, final int connectionIndex) throws Exception {
        final CrawlerConfig crawlerConfig = Config.getInstance(context).getCrawlerConfig();
        final Set<List<Connection>> connections = crawlerConfig.getHAMappedConnections();
        // An empty set makes get(0) throw IndexOutOfBoundsException; with several lists, the one
        // taken is the first in the set's iteration order.
        return makeSearchClient(context, searchClientType, new ArrayList<>(connections).get(0), connectionIndex);
	}
	
	private SearchClient makeSearchClient(Context context, SearchClientType searchClientType, List<Connection> connections, final int connectionIndex) throws Exception {
        // Forwards the tenant fixed at construction and the context's locale to the factory.
        return CVSearchClientFactory.getSearchClient(tenant, context.getLocale(), connections, searchClientType, connectionIndex);
	}
	
	public HASearchClient makeHASearchClient(final Locale locale, List<Connection> connections) throws Exception {
		// Unlike the language overload below, this goes straight to the factory, without the class
		// lock or the _api cache.
		return (HASearchClient) CVSearchClientFactory.getSearchClient(tenant, locale, connections, SearchClientType.HA, -1);
	}
	
	/**
	 * Creating a Thread safe Singleton
	 */
	public HASearchClient makeHASearchClient(final String language, List<Connection> connections) throws Exception {
		try {
			// The class lock guards _api and its timestamp across all creator instances, so only
			// one thread at a time builds and checks the client.
			synchronized(CVClientsCreator.class) {
				long currentTime = System.currentTimeMillis();

				//if it has been more than [HEALTHCHECK_TIMEOUT] since last failed connection attempt, and _api is null,
				// reset and do a health check on search server
				if (_api == null && currentTime - searchServerTimeLastHealthCheck>=HEALTHCHECK_TIMEOUT) {
					// searchClients and searchClientInfos are appended together, so entry i of
					// each describes the same connection.
					List<HASearchClient.SearchClientInfo> searchClientInfos = new ArrayList<>();
					int index = 0;
					List<SearchClient> searchClients = new ArrayList<>();
					for (Connection connection : connections) {
						String serverURL = connection.isHttps()? "https://" + connection.getBaseUrl() : "http://" + connection.getBaseUrl();
						Log.BLOGGER.info(Log.getTenantMarker(tenant), "makeHASearchClient. URL={} ", serverURL);
						HASearchClient.SearchClientInfo searchClientInfo = new HASearchClient.SearchClientInfo();
				    	searchClientInfo.baseUrl = connection.isHttps() ? "https://" + connection.getBaseUrl() : "http://" + connection.getBaseUrl();
				    	searchClientInfo.associatedTarget = connection.getSearchTarget();
				    	searchClientInfo.urlconnectionTimeout = connection.getTimeout();
				    	// The connector name follows list position: the third connection gets
				    	// "consolidation-sxiconsolidation2_default".
				    	searchClientInfo.connector = INDEXING_SERVER_CONNECTOR_NAME + Integer.toString(index++) + "_" + CONSOLIDATION_SERVER_CONNECTOR_NAME;
						Log.BLOGGER.info(Log.getTenantMarker(tenant), "creating search for host {}", searchClientInfo.baseUrl);
						ServerInfos serverInfo = null;
						try {
							// A malformed search URL is logged and turned into an Error, which
							// stops the whole build.
							serverInfo = new ServerInfos(searchClientInfo.baseUrl+"/search-api/search");
						} catch (MalformedURLException e1) {
							Log.OLOGGER.error(Log.getTenantMarker(tenant), "HA SearchClient Creation Exception on URL: {}", searchClientInfo.baseUrl+"/search-api/search", e1);
							throw new Error(searchClientInfo.baseUrl+"/search-api/search");
						}
						try 
						{
							// Force commons-http!!!!!!
							Class.forName("org.apache.commons.io.IOUtils");
							// If either class is missing, Class.forName throws and the catch below
							// retries with V6R2012X and commons-httpclient disabled; any Throwable
							// from creation takes the same route.
							Class.forName("org.apache.commons.httpclient.HttpClient");
							Properties props = new Properties();
							props.put("http.socket.timeout", String.valueOf(connection.getTimeout()));
							searchClients.add(SearchClientFactory.createSearchClient(new ServerInfos[] { serverInfo}, SearchAPIVersion.V6R2015X,props));
							searchClientInfos.add(searchClientInfo);
						} catch (Throwable e) {
							try 
							{
								Properties props = new Properties();
								props.put("http.use_commons-httpclient_if_available","false");
								searchClients.add(SearchClientFactory.createSearchClient(new ServerInfos[] { serverInfo }, SearchAPIVersion.V6R2012X, props));
								searchClientInfos.add(searchClientInfo);
							} catch (Throwable ut) {
								final String error = ut.toString() + " on URL: " + searchClientInfo.baseUrl;
								Log.OLOGGER.error(Log.getTenantMarker(tenant),"Error: {}", error, ut);
								// If the fallback also fails, the error is logged and thrown as
								// Error, so no HA client is built from the remaining connections.
								throw new Error(new Throwable(error));
							}
						}
					}
					// Receives both lists in the same order.
					HASearchClient haSearchClient = new HASearchClient(tenant, searchClients, searchClientInfos);
					try 
					{
						Log.BLOGGER.info(Log.getTenantMarker(tenant),"Checking if exalead server is up and running...");
				    	final SearchQuery query = new SearchQuery();
				    	query.setLanguage(language);
				    	// The probe asks for one result for a fixed term under the "validate"
				    	// search logic; only whether the call throws matters.
				    	query.setQuery("xxtestxx");
				    	query.setResultsSetLength(1);
				    	query.setResultsSetStart(0);
				    	query.setSearchLogic("validate"); 
				    	CloudViewV6R2012XRelevanceQueryBuilder qb = new CloudViewV6R2012XRelevanceQueryBuilder(query);
						qb.addSortBy("text_relevance", false);
						haSearchClient.getResults(query);
					} catch (Exception e2) {
						Log.OLOGGER.error(Log.getTenantMarker(tenant),"servers unavailable for search", e2);
						// Recording the time here starts the 60-second window in which later calls
						// return null without retrying.
						searchServerTimeLastHealthCheck = System.currentTimeMillis();
						throw new MatrixSearchException(MatrixSearchException.MSGSERVERUNAVAILABLE);
					} catch (Throwable ut) {
						final String error = "Throwable Error from CVClientCreator->HASearchClient->getResult()!";
						Log.OLOGGER.error(Log.getTenantMarker(tenant),error, ut);
						throw new Error(new Throwable(error));
					}
					// Cached only after the probe succeeded.
					_api = haSearchClient;
				}
				return _api;
			}
		} catch (final Exception exception) {
			// Rethrown unchanged; the method's throws clause covers it.
			throw exception;
		}
	}

	/**
	 * Uses the same class lock as the HA path, so HA and non-HA builds never run at the same time.
	 */
	public NonHASearchClient makeNonHASearchClient(String language, Connection connection,
			final int connectionIndex) throws Exception {
		try {
			synchronized(CVClientsCreator.class) {
				long currentTime = System.currentTimeMillis();

				//if it has been more than [HEALTHCHECK_TIMEOUT] since last failed connection attempt, or nonHASearchClients does not contain an entry yet,
				// reset and do a health check on search server
				if (currentTime - nonHASearchServerTimeLastHealthCheck>=HEALTHCHECK_TIMEOUT || !nonHASearchClients.containsKey(connectionIndex)) {
						String serverURL = connection.isHttps()? "https://" + connection.getBaseUrl() : "http://" + connection.getBaseUrl();
						Log.BLOGGER.info(Log.getTenantMarker(tenant), "makeNonHASearchClient. URL={} ", serverURL);
						HASearchClient.SearchClientInfo searchClientInfo = new HASearchClient.SearchClientInfo();
				    	searchClientInfo.baseUrl = serverURL;
				    	searchClientInfo.associatedTarget = connection.getSearchTarget();
				    	searchClientInfo.urlconnectionTimeout = connection.getTimeout();
				    	// Uses connectionIndex rather than a list position, so index 1 gives
				    	// "consolidation-sxiconsolidation1_default".
				    	searchClientInfo.connector = INDEXING_SERVER_CONNECTOR_NAME + Integer.toString(connectionIndex) + "_" + CONSOLIDATION_SERVER_CONNECTOR_NAME;
						Log.BLOGGER.info(Log.getTenantMarker(tenant), "creating search for host {}", searchClientInfo.baseUrl);
						ServerInfos serverInfo = null;
						SearchClient searchClient;
						
						// Here a malformed URL is caught before the generic handler and becomes an
						// Error with no fallback. Any other failure, including missing commons
						// classes, retries with V6R2012X.
						try {
							serverInfo = new ServerInfos(searchClientInfo.baseUrl+"/search-api/search");
							// Force commons-http!!!!!!
							Class.forName("org.apache.commons.io.IOUtils");
							Class.forName("org.apache.commons.httpclient.HttpClient");
							Properties props = new Properties();
							props.put("http.socket.timeout", connection.getTimeout());
							searchClient = SearchClientFactory.createSearchClient(new ServerInfos[] { serverInfo}, SearchAPIVersion.V6R2015X,props);
						} catch (MalformedURLException e1) {
							Log.OLOGGER.error(Log.getTenantMarker(tenant), "Non-HA SearchClient Creation Exception on URL: {}", searchClientInfo.baseUrl+"/search-api/search", e1);
							throw new Error(searchClientInfo.baseUrl+"/search-api/search");
						} catch (Throwable ut) {
							try
							{
								Properties props = new Properties();
								props.put("http.use_commons-httpclient_if_available","false");
								searchClient = SearchClientFactory.createSearchClient(new ServerInfos[] { serverInfo }, SearchAPIVersion.V6R2012X, props);
							}
							catch (Throwable ut1) {
								final String error = ut1.toString() + " on URL: " + searchClientInfo.baseUrl;
								Log.OLOGGER.error(Log.getTenantMarker(tenant),"Error: {}", error, ut1);
								throw new Error(new Throwable(error));
							}
						} 
					try {
						// The probe runs through the wrapper, so it also carries the connection's
						// target parameter.
						NonHASearchClient newNonHASearchClient = new NonHASearchClient(tenant, searchClient, searchClientInfo);
						Log.BLOGGER.info(Log.getTenantMarker(tenant),"Checking if exalead server is up and running!!!");
				    	final SearchQuery query = new SearchQuery();
				    	query.setLanguage(language);
				    	query.setQuery("xxtestxx");
				    	query.setResultsSetLength(1);
				    	query.setResultsSetStart(0);
				    	query.setSearchLogic("validate"); 
				    	CloudViewV6R2012XRelevanceQueryBuilder qb = new CloudViewV6R2012XRelevanceQueryBuilder(query);
						qb.addSortBy("text_relevance", false);
						newNonHASearchClient.getResults(query);
						// Stored only after the probe succeeds, replacing any earlier client for
						// this index.
						nonHASearchClients.put(connectionIndex, newNonHASearchClient);
					} catch (Exception e2) {
						Log.OLOGGER.error(Log.getTenantMarker(tenant),"server:{} unavailable for search", connection.getBaseIndexUrl(), e2);
						// A failed probe leaves any earlier client for this index in the map.
						nonHASearchServerTimeLastHealthCheck = System.currentTimeMillis();
						throw new MatrixSearchException(MatrixSearchException.MSGSERVERUNAVAILABLE);
					} catch (Throwable ut) {
						final String error = "Throwable Error from CVClientCreator->HASearchClient->getResult()!";
						Log.OLOGGER.error(Log.getTenantMarker(tenant),error, ut);
						throw new Error(new Throwable(error));
					}
				}
				// Returns the client just stored or, when the block was skipped, the cached one.
				return nonHASearchClients.get(connectionIndex);
			}
		} catch (final Exception exception) {
			throw exception;
		}
	}
    
    /**
     * Creates a new instance for the class Saves the tenant name
     * 
     * @param tenant - name of the tenant
     */
    private CVClientsCreator(final String tenant) {
    	// Private, so instances come only from newInstance or the holder.
    	this.tenant = tenant;
    	if (Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Inside CVClientsCreator constructor");
		}
    }

	
}
