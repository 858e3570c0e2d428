/* Stand-in for the CloudView push API (com.exalead.papi.helper.stream): an input stream handed out by a content stream. */
package com.exalead.papi.helper.stream;

import java.io.InputStream;

public interface ContentInputStream {

    InputStream getStreamReference();
}
