/* Stand-in for the PLM kernel API (matrix.db): the object kinds and events that event type codes stand for. */
package matrix.db;

import java.util.HashMap;
import java.util.Map;

import matrix.util.MatrixException;

public class ObjectEventTypes {

    private final String[] objects;
    private final String[] events;

    public ObjectEventTypes(String[] objects, String[] events) {
        this.objects = objects;
        this.events = events;
    }

    /**
     * The kernel's table of event types: code -> object kind and event, as the event monitor commands name
     * them. Set by the project's uses: deletes 1/2 (BO_DELETE_EVENTS, REL_DELETE_EVENTS, the basic event type
     * of a delete), the add/modify events of business objects within {6, 7, 3, 4} and of relationships within
     * {8, 10, 9, 12, 11, 5} (LatticeTypeProcessor), and the events whose object the add/mod handler re-indexes
     * (XLSynchronizer.getPhysicalIdFromEvent: 1, 3, 4, 5): bus custom 3, bus modify 4, rel custom 5 (the
     * project asks for re-indexing by logging custom events: IndexUpdateHelper, the validate repair script,
     * MarkForUpdatePersons; its AdvancedSearch monitor itself only records deletes).
     */
    private static final Map<Integer, String[]> TABLE = new HashMap<>();

    static {
        String[] rows = { "1 businessobject delete", "2 relationship delete", "3 businessobject custom",
                "4 businessobject modify", "5 relationship custom", "6 businessobject bestsofar", "7 businessobject add",
                "8 relationship add", "9 relationship bestsofar", "10 relationship modify",
                "11 relationship modifyto", "12 relationship modifyfrom", "15 admin add", "16 admin modify",
                "17 admin delete", "34 businessobject obsoleteov", "35 relationship obsoleteov" };
        for (String row : rows) {
            String[] words = row.split(" ");
            TABLE.put(Integer.valueOf(words[0]), new String[] { words[1], words[2] });
        }
    }

    /** The object kinds and events of the event type codes (the kernel's table of event types). */
    public static ObjectEventTypes get(int[] eventTypes) throws MatrixException {
        String[] objects = new String[eventTypes.length];
        String[] events = new String[eventTypes.length];
        for (int i = 0; i < eventTypes.length; i++) {
            String[] row = TABLE.get(eventTypes[i]);
            if (row == null) {
                throw new MatrixException("PLM kernel stand-in: unknown event type " + eventTypes[i]);
            }
            objects[i] = row[0];
            events[i] = row[1];
        }
        return new ObjectEventTypes(objects, events);
    }

    /** The code of the object kind and event, or -1. */
    public static int code(String object, String event) {
        for (Map.Entry<Integer, String[]> row : TABLE.entrySet()) {
            if (row.getValue()[0].equals(object) && row.getValue()[1].equals(event)) {
                return row.getKey();
            }
        }
        return -1;
    }

    public String[] getObjects() {
        return objects;
    }

    public String[] getEvents() {
        return events;
    }
}
