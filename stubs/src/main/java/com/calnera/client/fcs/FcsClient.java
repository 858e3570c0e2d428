/* Stand-in for the FCS client (com.calnera.client.fcs): reaching an FCS server over HTTP. */
package com.calnera.client.fcs;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public final class FcsClient {

    private static final int TIMEOUT_MS = 10000;

    private FcsClient() {
    }

    /**
     * Checks that the FCS server at {@code url} answers an HTTP request.
     *
     * @param token access token sent as the {@code token} request parameter when not empty
     * @throws IOException if the server cannot be reached or answers with an error status
     */
    public static void ping(String url, String token) throws IOException {
        String target = url;
        if (token != null && !token.isEmpty()) {
            target += (url.indexOf('?') < 0 ? "?" : "&") + "token=" + java.net.URLEncoder.encode(token, "UTF-8");
        }
        URLConnection connection = new URL(target).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if (connection instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) connection;
            try {
                int status = http.getResponseCode();
                if (status >= 400) {
                    throw new IOException("FCS server " + url + " answered HTTP " + status);
                }
            } finally {
                http.disconnect();
            }
        } else {
            connection.connect();
        }
    }
}
