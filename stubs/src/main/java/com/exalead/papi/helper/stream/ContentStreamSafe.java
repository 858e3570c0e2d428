/* Stand-in for the CloudView push API (com.exalead.papi.helper.stream): the content of a document part. */
package com.exalead.papi.helper.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public interface ContentStreamSafe extends Serializable {

    InputStream getStream() throws IOException;

    long getStreamLength();

    ContentInputStream getContentInputStream() throws IOException;

    boolean canRead();
}
