/* Stand-in for the CloudView push API (com.exalead.papi.helper.pipe.buffered): buffers deletions and sends them
 * in batches to the wrapped push API. */
package com.exalead.papi.helper.pipe.buffered;

import com.exalead.papi.helper.PushAPI;
import com.exalead.papi.helper.PushAPIException;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BufferedPushAPI implements Closeable {

    private static final int BATCH_SIZE = 1000;

    private final PushAPI papi;
    private final List<String> pendingDeletes = new ArrayList<>();

    public BufferedPushAPI(PushAPI papi) {
        this.papi = papi;
    }

    public void startPushSession() throws PushAPIException {
        papi.startPushSession();
    }

    public void stopPushSession(boolean clearProcessInfo) throws PushAPIException {
        flush();
        papi.stopPushSession(clearProcessInfo);
    }

    public synchronized void deleteDocument(String uri) throws PushAPIException {
        pendingDeletes.add(uri);
        if (pendingDeletes.size() >= BATCH_SIZE) {
            flush();
        }
    }

    public synchronized void deleteDocumentList(String[] uris) throws PushAPIException {
        for (String uri : uris) {
            deleteDocument(uri);
        }
    }

    private synchronized void flush() throws PushAPIException {
        if (!pendingDeletes.isEmpty()) {
            papi.deleteDocumentList(pendingDeletes.toArray(new String[0]));
            pendingDeletes.clear();
        }
    }

    /** Sends what is still buffered. */
    @Override
    public void close() throws IOException {
        try {
            flush();
        } catch (PushAPIException e) {
            throw new IOException(e);
        }
    }
}
