package com.calnera.search.connection;

import com.exalead.searchapi.xmlv10.client.SearchClient;
import com.calnera.search.index.config.Connection;

import java.util.List;
import java.util.Locale;

import matrix.util.MatrixException;

/**
 * Factory that can be used for creating and retrieving clients (HA or NonHA)
 * 
 */
public class CVSearchClientFactory {
    /**
     * Returns a SearchClient object
     * 
     * @param appViewName The application view name.
     * @param locale Localization information
     * @param connections List of connection objects.
     * @param searchClientType Type of search client.
     * @param offsetIndex The offset index.
     * 
     * @return A SearchClient object. null if searchClientType is null.
     * @throws Exception
     */
    public static SearchClient getSearchClient(String appViewName, Locale locale, List<Connection> connections, SearchClientType searchClientType, int offsetIndex) throws Exception {
        // Stays null when searchClientType is null, so callers get a null client rather than an
        // exception.
        SearchClient searchClient = null;
        if (searchClientType != null) {
            switch (searchClientType) {
            case HA:
                // HA gets the whole connection list. The locale must not be null, because only its
                // language code is passed on.
                searchClient = CVClientsCreator.newInstance(appViewName).makeHASearchClient(locale.getLanguage(), connections);
                break;
            case NonHA:
                // NonHA uses a single connection. offsetIndex must lie within the connections
                // list, or get throws IndexOutOfBoundsException.
                searchClient = CVClientsCreator.newInstance(appViewName).makeNonHASearchClient(locale.getLanguage(), connections.get(offsetIndex), offsetIndex);
                break;
            default:
                // Reached only if SearchClientType gains a constant that has no case above.
                throw new MatrixException("Invalid SearchClientType: " + searchClientType);
            }
        }
        return searchClient;
    }

    /**
     * Defines the type of clients that are available.
     * 
     */
    public enum SearchClientType {
        /**
         * HA based clients.
         */
        HA,
        /**
         * Non HA based clients.
         */
        NonHA
    }
}
