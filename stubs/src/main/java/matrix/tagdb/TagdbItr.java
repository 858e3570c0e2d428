/* Stand-in for the PLM kernel's tag database (matrix.tagdb): a cursor over the entries whose keys start with a prefix. */
package matrix.tagdb;

import java.util.Iterator;
import java.util.Map;

public class TagdbItr {

    private final Iterator<Map.Entry<String, String>> entries;
    private Map.Entry<String, String> current;

    public TagdbItr(Tagdb tagdb, String prefix) {
        this.entries = tagdb.entries(prefix).entrySet().iterator();
    }

    /** Moves to the next entry; false when there is none. */
    public boolean next() {
        current = entries.hasNext() ? entries.next() : null;
        return current != null;
    }

    public String getKey() {
        return current.getKey();
    }

    public String getString() {
        return current.getValue();
    }
}
