/* Stand-in for the CloudView search API client (com.exalead.searchapi.xmlv10.client): protocol versions. */
package com.exalead.searchapi.xmlv10.client;

public enum SearchAPIVersion {
    V6R2012X,
    V6R2015X
}
