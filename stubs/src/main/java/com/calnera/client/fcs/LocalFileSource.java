/* Stand-in for the FCS client (com.calnera.client.fcs): receiver of the files of a local checkout. */
package com.calnera.client.fcs;

import java.util.HashMap;

/**
 * Told by {@link com.calnera.fcs.common.JobTicketXLife#localCheckout} about each checked-out file.
 */
public interface LocalFileSource {

    /** A file has been fully written at {@code path}. */
    void fileAvailable(String path);

    /**
     * A file has been fully written at {@code path}; {@code correlationId} is its path inside the file store.
     * Sources that do not use the correlation id get {@link #fileAvailable(String)}.
     */
    default void fileAvailable(String path, String correlationId) {
        fileAvailable(path);
    }

    /** A file of {@code size} bytes is about to be written at {@code path}. */
    default void fileStart(String path, long size) {
    }

    /**
     * A file could not be checked out. The map holds {@code path} (where it was to be written),
     * {@code file} (its path inside the store) and {@code error} (the reason).
     */
    void fileError(HashMap<String, String> fileError, Exception e);
}
