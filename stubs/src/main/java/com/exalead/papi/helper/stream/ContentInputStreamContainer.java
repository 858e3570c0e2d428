/* Stand-in for the CloudView push API (com.exalead.papi.helper.stream): a content input stream over a given stream. */
package com.exalead.papi.helper.stream;

import java.io.InputStream;

public class ContentInputStreamContainer implements ContentInputStream {

    private final InputStream stream;
    private final long length;

    public ContentInputStreamContainer(InputStream stream, long length) {
        this.stream = stream;
        this.length = length;
    }

    @Override
    public InputStream getStreamReference() {
        return stream;
    }

    @Override
    public String toString() {
        return "ContentInputStreamContainer[" + length + " bytes]";
    }
}
