/*
 * Stand-in for the PLM kernel API (matrix.db): reads the events logged by an event monitor ($STANDIN_DIR/kernel/
 * event.txt, see KernelState), chunk by chunk. Object type codes: 30 business object, 31 relationship, 0 admin.
 */
package matrix.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import matrix.db.kernel.KernelState;
import matrix.db.kernel.KernelState.Rec;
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
        if (businessTypes.length > 0 || relationshipTypes.length > 0) {
            throw Kernel.unsupported("reading event monitors for given object types");
        }
        Rec monitorRecord = null;
        for (Rec record : KernelState.load("eventmonitor")) {
            if (record.str("name").equals(monitor)) {
                monitorRecord = record;
            }
        }
        if (monitorRecord == null) {
            throw new MatrixException("eventmonitor '" + monitor + "' does not exist");
        }
        // filtered: leave out the events on the types the monitor's filters exclude ("TYPEKIND exclude T")
        List<String> excluded = filtered ? monitorRecord.all("filter") : new ArrayList<>();
        Pattern vaults = Pattern.compile(Pattern.quote(vaultPattern).replace("*", "\\E.*\\Q"));
        List<Rec> selected = new ArrayList<>();
        for (Rec event : KernelState.load("event")) {
            String object = event.str("object");
            String typeKind = object.equals("businessobject") ? "businesstype" : "relationshiptype";
            if (!event.str("monitor").equals(monitor) || !vaults.matcher(event.str("vault")).matches()
                    || excluded.contains(typeKind + " exclude " + event.str("type"))) {
                continue;
            }
            for (int i = 0; i < objects.length; i++) {
                if (objects[i].equals(object) && events[i].equals(event.str("event"))) {
                    selected.add(event);
                    break;
                }
            }
        }
        boolean completed = true;
        for (int from = 0; from < selected.size() && completed; from += Math.max(chunkSize, 1)) {
            ObjectEventList chunk = new ObjectEventList();
            for (Rec event : selected.subList(from, Math.min(from + Math.max(chunkSize, 1), selected.size()))) {
                String object = event.str("object");
                int code = ObjectEventTypes.code(object, event.str("event"));
                int basic = event.str("event").equals("delete") ? ObjectEventTypes.code(object, "delete") : code;
                int objectType = object.equals("businessobject") ? 30 : object.equals("relationship") ? 31 : 0;
                chunk.add(new ObjectEvent(code, basic, objectType, event.str("vault"), event.str("id"),
                        event.str("physicalid"), event.str("details")));
            }
            completed = processor.processChunk(context, chunk);
        }
        processor.done(context);
        if (completed && processor.purgeAll() && !selected.isEmpty()) {
            List<Map<String, List<String>>> read = new ArrayList<>();
            selected.forEach(event -> read.add(event.fields()));
            KernelState.update("event", records -> records.removeIf(r -> read.contains(r.fields())));
        }
    }
}
