/*
 * Stand-in for the CloudView SDK client factory (com.exalead.cloudview.sdk): builds API clients for the engine behind
 * a gateway URL. The engine stand-in keeps one document store per host ($STANDIN_DIR/cloudview/<host>/), which every
 * build group of that host shares.
 */
package com.exalead.cloudview.sdk;

import com.exalead.papi.helper.PushAPI;
import com.exalead.papi.helper.http.V3;

import java.net.URI;

public final class CloudviewAPIClientsFactory {
    private final String host;
    private final String port;

    private CloudviewAPIClientsFactory(String host, String port) {
        this.host = host;
        this.port = port;
    }

    /** The factory for the engine whose gateway answers at the URL (http://host:port). */
    public static CloudviewAPIClientsFactory newInstance(String gatewayUrl) {
        URI uri = URI.create(gatewayUrl.trim());
        if (uri.getHost() == null || uri.getHost().isEmpty()) {
            throw new IllegalArgumentException("CloudView SDK stand-in: no host in URL " + gatewayUrl);
        }
        return new CloudviewAPIClientsFactory(uri.getHost(), uri.getPort() < 0 ? null : Integer.toString(uri.getPort()));
    }

    /** A push API client of the connector, pushing to the build group's documents (the host's document store). */
    public PushAPI newPushAPI(String buildGroup, String connector, String login, String password, boolean option) {
        return new V3.HttpPushAPI(host, port, connector, null, login, password);
    }
}
