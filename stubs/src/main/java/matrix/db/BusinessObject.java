/* Stand-in for the PLM kernel API (matrix.db): a kernel business object (selects through Kernel.mql). */
package matrix.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class BusinessObject {

    private final String objectId;

    public BusinessObject(String objectId) {
        this.objectId = objectId;
    }

    public String getObjectId() {
        return objectId;
    }

    /** Opens the object: nothing to fetch, the stand-in reads everything on select. */
    public void open(Context context) throws MatrixException {
    }

    public void close(Context context) throws MatrixException {
    }

    /** The selected values of this object ("print bus ID select ..."). */
    public BusinessObjectWithSelect select(Context context, StringList selects) throws MatrixException {
        BusinessObjectWithSelectList list = getSelectBusinessObjectData(context, new String[] { objectId }, selects);
        if (list.isEmpty()) {
            throw new MatrixException("Business object '" + objectId + "' does not exist");
        }
        return list.get(0);
    }

    public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context context, String[] ids,
            StringList selects) throws MatrixException {
        return getSelectBusinessObjectData(context, ids, selects, false);
    }

    /**
     * The selected values of each object ("print bus ID select ..."); the stand-in kernel answers the same
     * whatever {@code option}.
     */
    public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context context, String[] ids,
            StringList selects, boolean option) throws MatrixException {
        BusinessObjectWithSelectList list = new BusinessObjectWithSelectList();
        for (String id : ids) {
            List<String> args = new ArrayList<>();
            args.add(id);
            String command = "print bus $1" + Kernel.selectClause(selects, args);
            for (Map<String, StringList> data : Kernel.select(context, command, args)) {
                list.add(new BusinessObjectWithSelect(id, data));
            }
        }
        return list;
    }
}
