/* Stand-in for the PLM kernel API (matrix.db): reads the events logged by an event monitor, chunk by chunk. */
package matrix.db;

import matrix.util.MatrixException;

public final class ObjectEventMonitor {

    /** Receives the events of a monitor. */
    public interface objectEventProcessor {

        /** Handles one chunk of events; returns false to stop. */
        boolean processChunk(Context context, ObjectEventList events);

        /** Called once all chunks are handled. */
        void done(Context context);

        /** Whether the events read may now be purged from the monitor. */
        boolean purgeAll();
    }

    private ObjectEventMonitor() {
    }

    /**
     * Hands the events of the monitor (in the vaults of the pattern, of the object kinds and events, on
     * objects of the given business and relationship types) to the processor in chunks of at most
     * {@code chunkSize}.
     */
    public static void processObjectEvents(Context context, String monitor, String vaultPattern, String[] objects,
            String[] events, String[] businessTypes, String[] relationshipTypes, boolean option1, boolean filtered,
            boolean option2, int chunkSize, objectEventProcessor processor, boolean option3) throws MatrixException {
        throw Kernel.unsupported("reading event monitors");
    }
}
