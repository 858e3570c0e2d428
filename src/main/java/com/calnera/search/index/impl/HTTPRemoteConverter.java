/*
 * Sends an input stream by HTTP POST to a conversion service at host:port under the /convert path,
 * and returns the reply either as a lazily read stream or as a byte array. Query arguments are
 * given as alternating name and value objects, which buildUrl encodes into the URL.
 * processToStreamO writes the whole request body before it returns. The returned HTTPContentStream
 * asks for the response code only when its stream or length is first requested. The convertToNDoc
 * methods fix the mode, url and timeout arguments for the ndoc mode.
 */
package com.calnera.search.index.impl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class HTTPRemoteConverter {

    /**
     * Wraps a connection whose request body has already been written. The response is examined at
     * most once, on the first call to any of the three accessors, and the outcome is kept in the
     * fields below.
     */
    public static class HTTPContentStream implements ContentStream {
        protected final HttpURLConnection httpConnection;
        /**
         * Set before the response is examined, so a failed fetch is never retried. Later calls
         * rely on is or pending instead.
         */
        protected boolean fetched = false;
        protected InputStream is;
        /**
         * Content length from the response header. It is meaningful only once fetched is true and
         * no exception was recorded.
         */
        protected int length;
        /**
         * Holds the exception from the first failed fetch so that getStream can throw it again on
         * later calls.
         */
        protected IOException pending;

        public HTTPContentStream(HttpURLConnection httpConnection) {
            this.httpConnection = httpConnection;
        }

        /**
         * A non-200 status, or a response without Content-Length (reported as -1), counts as
         * failure. Any IOException is stored in pending and thrown. Second and later calls return
         * at once, even after a failure, so callers must check is.
         */
        protected void getResponse() throws IOException {
            if (fetched)
                 return;
            fetched = true;
            try {
                 if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                      throw new IOException("conversion failed: " +
                              httpConnection.getResponseMessage());
                 }
                 length = httpConnection.getContentLength();
                 if (length == -1)
                      throw new IOException("unexpectedly missing Content-Length");
                 is = httpConnection.getInputStream();
            }
            catch (IOException e) {
                 pending = e;
                 throw pending;
            }
        }

        public InputStream getStream() throws IOException {
            getResponse();
            // is stays null when the first fetch failed, so a repeat call throws the stored
            // exception instead of returning null.
            if (is != null)
                 return is;
            throw pending;
        }

        /**
         * Any failure yields a zero-length stream, so callers cannot tell a failed conversion from
         * an empty result.
         */
        public InputStream getStreamUnsafe() {
            try {
                return getStream();
            }
            catch (IOException e) {
                return new ByteArrayInputStream(new byte[0]);
            }
        }

        /**
         * Returns 0 instead of throwing when fetching the response fails.
         */
        public long getStreamLength() {
            try {
                getResponse();
                return length;
            }
            catch (IOException e) {
                return 0L;
            }
        }
    }

	public static interface ContentStream {
        /**
         * @throws IOException on I/O problems or other failure of the conversion.
         */
        public InputStream getStream() throws IOException;

        /**
         * Note: May return an empty InputStream, instead of throwing an exception
         *  and failing, if any error occurs.
         */
        public InputStream getStreamUnsafe();

        public long getStreamLength();
	}

    protected final String address;

	public HTTPRemoteConverter(InetSocketAddress address) {
	    // getHostString returns the name or literal the address was created with, without a
	    // reverse lookup. For example, localhost and port 8080 give localhost:8080.
	    this(address.getHostString() + ":" + address.getPort());
	}

	public HTTPRemoteConverter(String address) {
	    this.address = address;
	}

	/**
	 * args alternate name and value: index 0 is preceded by '?', other even indexes by '&', and
	 * odd indexes by '='. For example, {"mode","ndoc","timeout",500L} yields
	 * /convert?mode=ndoc&timeout=500. Each element is turned into text with toString and
	 * URL-encoded as UTF-8, so a null element throws NullPointerException.
	 */
	protected URL buildUrl(Object[] args) throws MalformedURLException {
        StringBuilder sb = new StringBuilder();
        sb.append("http://").append(address).append("/convert");
        for (int i = 0 ; i < args.length ; ++i) {
            if (i == 0)
                 sb.append('?');
            else if (i%2 == 0)
                 sb.append('&');
            else
                 sb.append('=');
            try {
                 sb.append(URLEncoder.encode(args[i].toString(), "UTF-8"));
            }
            catch (UnsupportedEncodingException e) {
                 // Every Java platform must support UTF-8, so this branch is not expected to run.
                 throw new RuntimeException("UTF-8 is broken");
            }
        }
        return new URL(sb.toString());
	}

    /**
     * Copies byte by byte through buffers until end of stream, then flushes. Both the input and
     * the output are closed even on failure, so callers must not use either stream afterwards.
     */
    protected void copyStream(InputStream a, OutputStream b) throws IOException {
        BufferedInputStream in = new BufferedInputStream(a);
        BufferedOutputStream out = new BufferedOutputStream(b);
        try {
            for (;;) {
                int c = in.read();
                if (c == -1)
                    break;
                out.write(c);
            }
            out.flush();
        }
        finally {
            if (in != null)
                 in.close();
            if (out != null)
                 out.close();
        }
    }

    /**
     * The two public overloads dispatch on the static type of src to the matching
     * processToStreamO.
     */
    public ContentStream processToStream(InputStream src, Object... args) throws IOException {
        return processToStreamO(src, args);
    }

    public ContentStream processToStream(ContentStream src, Object... args) throws IOException {
        return processToStreamO(src, args);
    }

    protected ContentStream processToStreamO(InputStream a, Object[] args) throws IOException {
        // -1 marks an unknown length, so the body is sent without fixed-length streaming.
        return processToStreamO(a, -1, args);
    }

    protected ContentStream processToStreamO(ContentStream cs, Object[] args) throws IOException {
        // getStream runs before getStreamLength, so the source's response is fetched first and a
        // failed source throws here. The long length is cast to int.
        return processToStreamO(cs.getStream(), (int) cs.getStreamLength(), args);
    }

    /**
     * Opens the connection and writes the entire input as the POST body before returning. The
     * server's reply is requested only later, through the returned HTTPContentStream. copyStream
     * closes the input.
     */
    protected ContentStream processToStreamO(InputStream input,
            int length, Object[] args) throws IOException {
        URL url = buildUrl(args);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // With a positive length, the body is streamed with a Content-Length header instead of
        // being buffered by HttpURLConnection. The bytes copied must then match that length.
        if (length > 0)
             c.setFixedLengthStreamingMode(length);
        OutputStream output = c.getOutputStream();
        try {
            copyStream(input, output);
            output.flush();
        }
        finally {
            output.close();
        }
        return new HTTPContentStream(c);
    }

    public byte[] processToBuffer(InputStream src, Object... args) throws IOException {
        // getStream throws the stored IOException unless the server answered 200 with a
        // Content-Length, so a failed conversion surfaces here rather than as an empty buffer.
        InputStream a = processToStreamO(src, args).getStream();
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        copyStream(a, bout);
        return bout.toByteArray();
    }

    /**
     * timeoutMS is sent only as a query value next to url.
     */
    public byte[] convertToNDocBuffer(InputStream src, String url, long timeoutMS)
            throws IOException {
        return processToBuffer(src, "mode", "ndoc",
                "url", url, "timeout", timeoutMS);
    }

    public ContentStream convertToNDocStream(InputStream src, String url, long timeoutMS)
            throws IOException {
        return processToStream(src, "mode", "ndoc",
                "url", url, "timeout", timeoutMS);
    }

    public ContentStream convertToNDocStream(ContentStream src, String url, long timeoutMS)
            throws IOException {
        return processToStream(src, "mode", "ndoc",
                "url", url, "timeout", timeoutMS);
    }
}
