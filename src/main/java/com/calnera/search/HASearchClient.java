package com.calnera.search;

import com.exalead.search.v10.Answer;
import com.exalead.searchapi.xmlv10.client.SearchAnswer;
import com.exalead.searchapi.xmlv10.client.SearchClient;
import com.exalead.searchapi.xmlv10.client.SearchClientException;
import com.exalead.searchapi.xmlv10.client.SearchQuery;
import com.calnera.search.connection.CVClientsCreator;
import com.calnera.search.index.config.Config;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;

import org.w3c.dom.Document;

/**
 * Search client over the replicated search servers of a deployment: a query is sent to the server that
 * answered last and, when it fails, to the next servers in turn, so that a search succeeds while one
 * server is up.
 */
public class HASearchClient implements SearchClient {

	/** Where one search server is reached. */
	public static class SearchClientInfo {
		/** Base URL of the server: protocol, host and port */
		public String baseUrl;
		/** Name of the connector of the server, used to read its checkpoints */
		public String connector;
		/** Search target of the server */
		public String associatedTarget;
		/** Connect timeout in milliseconds, negative for the default */
		public int urlconnectionTimeout = -1;
	}

	/** One request sent to one server */
	private interface Request<T> {
		T send(SearchClient client, SearchQuery query) throws SearchClientException;
	}

	private final String tenant;

	private final List<SearchClient> searchClients;

	private final List<SearchClientInfo> searchClientInfos;

	/** Index of the server that answered last */
	private volatile int current = 0;

	public HASearchClient(String tenant, List<SearchClient> searchClients, List<SearchClientInfo> searchClientInfos) {
		// Clients and server infos are paired by index, so both lists must have the same size.
		if (searchClients.size() != searchClientInfos.size()) {
			throw new IllegalArgumentException("Got " + searchClients.size() + " search clients for " + searchClientInfos.size() + " servers");
		}
		this.tenant = tenant;
		// The lists are copied, so later changes by the caller do not change the rotation.
		this.searchClients = new ArrayList<>(searchClients);
		this.searchClientInfos = new ArrayList<>(searchClientInfos);
	}

	/** Tells whether the search servers of the context's tenant answer a query. */
	public static boolean getCloudViewStatus(Context context) {
		final String tenant = Config.getTenant(context);
		try {
			final HASearchClient client = CVClientsCreator.newInstance(tenant).makeHASearchClient(context);
			final SearchQuery query = new SearchQuery();
			query.setLanguage(context.getLocale().getLanguage());
			query.setQuery("xxtestxx");
			query.setResultsSetLength(1);
			query.setResultsSetStart(0);
			query.setSearchLogic("validate");
			// Any exception, including a failure on every server, reports the servers as
			// unavailable.
			client.getResults(query);
			return true;
		} catch (Exception e) {
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "CloudView search servers are not available", e);
			return false;
		}
	}

	@Override
	public SearchAnswer getResults(SearchQuery query) throws SearchClientException {
		return send(query, SearchClient::getResults);
	}

	@Override
	public Document getResultsAsDocument(SearchQuery query) throws SearchClientException {
		return send(query, SearchClient::getResultsAsDocument);
	}

	@Override
	public Answer getResultsAsObject(SearchQuery query) throws SearchClientException {
		return send(query, SearchClient::getResultsAsObject);
	}

	@Override
	public InputStream getResultsAsStream(SearchQuery query) throws SearchClientException {
		return send(query, SearchClient::getResultsAsStream);
	}

	@Override
	public String getResultsAsString(SearchQuery query) throws SearchClientException {
		return send(query, SearchClient::getResultsAsString);
	}

	/**
	 * Every client is closed even when one fails; only the last IOException is thrown.
	 */
	public void close() throws IOException {
		IOException failure = null;
		for (SearchClient searchClient : searchClients) {
			try {
				searchClient.close();
			} catch (IOException e) {
				failure = e;
			}
		}
		if (failure != null) {
			throw failure;
		}
	}

	private <T> T send(SearchQuery query, Request<T> request) throws SearchClientException {
		if (searchClients.isEmpty()) {
			throw new SearchClientException("No search server configured for tenant: " + tenant);
		}
		// current is read once, so a concurrent update cannot shift the order of servers tried
		// during this call.
		final int first = current;
		final int count = searchClients.size();
		for (int i = 0; i < count; i++) {
			// The servers are tried in turn starting from the last one that answered. For example,
			// with count 3 and first 2, the order is 2, 0, 1.
			final int index = (first + i) % count;
			final SearchClientInfo info = searchClientInfos.get(index);
			try {
				if (Log.BLOGGER.isDebugEnabled()) {
					Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Trying query on {}", info.baseUrl);
				}
				// The query object is changed for each server, so after the call it holds the
				// target of the last server tried.
				query.setParameter("target", info.associatedTarget);
				final T answer = request.send(searchClients.get(index), query);
				// The next query starts on this server.
				current = index;
				return answer;
			} catch (SearchClientException e) {
				Log.OLOGGER.error(Log.getTenantMarker(tenant), "HASearchClient: error on query on host: {}; trying next server", info.baseUrl, e);
			}
		}
		throw new SearchClientException("Search failed on all servers of tenant: " + tenant);
	}
}
