/* Stand-in for the PLM kernel API (matrix.db): the object kinds and events that event type codes stand for. */
package matrix.db;

import matrix.util.MatrixException;

public class ObjectEventTypes {

    private final String[] objects;
    private final String[] events;

    public ObjectEventTypes(String[] objects, String[] events) {
        this.objects = objects;
        this.events = events;
    }

    /** The object kinds and events of the event type codes (the kernel's table of event types). */
    public static ObjectEventTypes get(int[] eventTypes) throws MatrixException {
        throw Kernel.unsupported("the table of event types");
    }

    public String[] getObjects() {
        return objects;
    }

    public String[] getEvents() {
        return events;
    }
}
