/* Stand-in for the CloudView management API client (com.exalead.cloudview.mami.client): makes clients of the engine stand-in. */
package com.exalead.cloudview.mami.client;

public final class MAMIClientFactory {
    private MAMIClientFactory() {
    }

    /** A client of the engine that serves this URL (http://host:port). */
    public static MAMIClient build(String url) {
        return new MAMIClient(new ConfigStore(url));
    }

    /** As {@link #build(String)}; the stand-in answers at once, so the timeout has no use. */
    public static MAMIClient build(String url, int timeoutMs) {
        return build(url);
    }
}
