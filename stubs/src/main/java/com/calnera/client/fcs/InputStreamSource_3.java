/* Stand-in for the FCS client (com.calnera.client.fcs): the files handed to a local checkin. */
package com.calnera.client.fcs;

import java.io.IOException;
import java.io.InputStream;

/**
 * An iteration over files to check in: {@link #reset()}, then while {@link #hasNext()} (which moves to the
 * next file) read the current file, then {@link #next()}.
 */
public interface InputStreamSource_3 {

    void reset();

    boolean hasNext();

    void next();

    String getFileName();

    String getFormat();

    long getFileSize();

    InputStream getInputStream() throws IOException;

    String getCorelationID();
}
