/* Stand-in for the CloudView search API client (com.exalead.searchapi.xmlv10.client): the URL of a search server. */
package com.exalead.searchapi.xmlv10.client;

import java.net.MalformedURLException;
import java.net.URL;

public class ServerInfos {

    private final URL url;

    public ServerInfos(String url) throws MalformedURLException {
        this.url = new URL(url);
    }

    public URL getUrl() {
        return url;
    }
}
