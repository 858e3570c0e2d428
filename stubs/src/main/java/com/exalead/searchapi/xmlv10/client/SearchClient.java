/* Stand-in for the CloudView search API client (com.exalead.searchapi.xmlv10.client): runs search queries. */
package com.exalead.searchapi.xmlv10.client;

import com.exalead.search.v10.Answer;

import java.io.Closeable;
import java.io.InputStream;

import org.w3c.dom.Document;

public interface SearchClient extends Closeable {

    SearchAnswer getResults(SearchQuery query) throws SearchClientException;

    Answer getResultsAsObject(SearchQuery query) throws SearchClientException;

    Document getResultsAsDocument(SearchQuery query) throws SearchClientException;

    InputStream getResultsAsStream(SearchQuery query) throws SearchClientException;

    String getResultsAsString(SearchQuery query) throws SearchClientException;
}
