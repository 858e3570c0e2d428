/* Stand-in for the CloudView push API (com.exalead.papi.helper.stream): part content held in memory. */
package com.exalead.papi.helper.stream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ByteArrayContentStream implements ContentStreamSafe {

    private static final long serialVersionUID = 1L;

    private final byte[] data;

    public ByteArrayContentStream(byte[] data) {
        this.data = data == null ? new byte[0] : data;
    }

    @Override
    public InputStream getStream() {
        return new ByteArrayInputStream(data);
    }

    @Override
    public long getStreamLength() {
        return data.length;
    }

    @Override
    public ContentInputStream getContentInputStream() {
        return new ContentInputStreamContainer(getStream(), data.length);
    }

    @Override
    public boolean canRead() {
        return true;
    }
}
