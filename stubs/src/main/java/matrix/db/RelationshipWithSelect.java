/* Stand-in for the PLM kernel API (matrix.db): the selected values of one relationship (select -> values). */
package matrix.db;

import java.util.LinkedHashMap;
import java.util.Map;

import matrix.util.StringList;

public class RelationshipWithSelect {

    private final Map<String, StringList> data;

    public RelationshipWithSelect(Map<String, StringList> data) {
        this.data = new LinkedHashMap<>(data);
    }

    /** The (first) value of the select, "" when it has none. */
    public String getSelectData(String select) {
        StringList values = data.get(select);
        return values == null || values.isEmpty() ? "" : values.get(0);
    }
}
