package com.calnera.search.index.impl;

import com.calnera.search.Log;
import com.calnera.search.index.parser.XLConvertConfigDfltHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * HTTP and XML helpers used to talk to the XL index servers.
 */
public final class XLIndexingUtils {

    /**
     * 30 seconds, applied separately to opening the connection and to each read.
     */
    private static final int HTTP_TIMEOUT_MS = 30000;

    private XLIndexingUtils() {
    }

    /**
     * Reads the contents returned by a GET on the given URL.
     *
     * @param url the full URL
     * @return the response body, or an empty string when the server cannot be reached
     */
    public static String httpGetContents(String url) {
        return httpGetContents(null, url);
    }

    /**
     * Reads the contents returned by a GET on the given URL.
     *
     * @param tenant the tenant, for logging
     * @param url the full URL
     * @return the response body, or an empty string when the server cannot be reached
     */
    public static String httpGetContents(String tenant, String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(HTTP_TIMEOUT_MS);
            connection.setReadTimeout(HTTP_TIMEOUT_MS);
            final int status = connection.getResponseCode();
            // Any status other than 200 gives the same empty string as an unreachable server, so
            // callers cannot tell an empty body from a failure.
            if (status != HttpURLConnection.HTTP_OK) {
                Log.OLOGGER.error(Log.getTenantMarker(tenant), "GET {} answered HTTP status {}", url, status);
                return "";
            }
            try (InputStream in = connection.getInputStream()) {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // The body is decoded as UTF-8 whatever charset the server declares.
                return out.toString(StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to GET {}", url, e);
            return "";
        } finally {
            // The connection is released on every path, including a failed status and an
            // IOException.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Parses an XML document with the given SAX handler.
     *
     * @param handler the handler collecting the values
     * @param source the XML document
     * @return what the handler collected: the convert server addresses for a {@link XLConvertConfigDfltHandler},
     *         the handler itself otherwise
     * @throws Exception if the document cannot be parsed
     */
    public static Object parseXML(DefaultHandler handler, InputSource source) throws Exception {
        final SAXParserFactory factory = SAXParserFactory.newInstance();
        // Secure processing is on and external general and parameter entities are not resolved, so
        // the document cannot pull in outside resources while it is parsed.
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.newSAXParser().parse(source, handler);
        // The type of the returned object depends on the handler, and callers cast it accordingly.
        if (handler instanceof XLConvertConfigDfltHandler) {
            return ((XLConvertConfigDfltHandler) handler).getConvertUrls();
        }
        return handler;
    }
}
