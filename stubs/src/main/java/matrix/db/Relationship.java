/* Stand-in for the PLM kernel API (matrix.db): kernel relationships (selects through Kernel.mql). */
package matrix.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class Relationship {

    /**
     * The selected values of each relationship ("print connection ID select ..."); the stand-in kernel
     * answers the same whatever {@code option}.
     */
    public static RelationshipWithSelectList getSelectRelationshipData(Context context, String[] ids,
            StringList selects, boolean option) throws MatrixException {
        RelationshipWithSelectList list = new RelationshipWithSelectList();
        for (String id : ids) {
            List<String> args = new ArrayList<>();
            args.add(id);
            String command = "print connection $1" + Kernel.selectClause(selects, args);
            for (Map<String, StringList> data : Kernel.select(context, command, args)) {
                list.add(new RelationshipWithSelect(data));
            }
        }
        return list;
    }
}
