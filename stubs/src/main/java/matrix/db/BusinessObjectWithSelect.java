/* Stand-in for the PLM kernel API (matrix.db): the selected values of one business object (select -> values). */
package matrix.db;

import java.util.LinkedHashMap;
import java.util.Map;

import matrix.util.StringList;

public class BusinessObjectWithSelect {

    private final String objectId;
    private final Map<String, StringList> data;

    public BusinessObjectWithSelect(String objectId, Map<String, StringList> data) {
        this.objectId = objectId;
        this.data = new LinkedHashMap<>(data);
    }

    public String getObjectId() {
        return objectId;
    }

    /** The (first) value of the select, "" when it has none. */
    public String getSelectData(String select) {
        StringList values = data.get(select);
        return values == null || values.isEmpty() ? "" : values.get(0);
    }

    /** All values of the select, or null when it was not selected. */
    public StringList getSelectDataList(String select) {
        return data.get(select);
    }
}
