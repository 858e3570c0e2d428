/* Stand-in for the PLM kernel API (matrix.db): a chunk of events read from an event monitor. */
package matrix.db;

import java.util.ArrayList;

public class ObjectEventList extends ArrayList<ObjectEvent> {

    private static final long serialVersionUID = 1L;

    public ObjectEvent getElement(int index) {
        return get(index);
    }

    /** The first event, or null when there is none. */
    public ObjectEvent firstElement() {
        return isEmpty() ? null : get(0);
    }
}
