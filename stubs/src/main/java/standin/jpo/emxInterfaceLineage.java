/*
 * Stand-in for the PLM application's JPO emxInterfaceLineage (a kernel program that the default indexing
 * config's INTERFACES taxonomy selects as execute[emxInterfaceLineage -method getLineage interface]): the
 * lineage of each of the object's interfaces (args[0]: their names joined by the BEL character), built as the
 * project's IndexingUtils.buildTypeHierarchy builds type lineages (ancestors first, joined by BEL) from the
 * kernel's interfaces ($STANDIN_DIR/kernel/interface.txt, key derived); the lineages are joined by '|', the
 * separator of taxonomy values. Registered in $STANDIN_DIR/kernel/program.txt.
 */
package standin.jpo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.kernel.KernelState;
import matrix.util.MatrixException;

public class emxInterfaceLineage {

    public String getLineage(Context context, String[] args) throws MatrixException {
        if (args.length == 0 || args[0].isEmpty()) {
            return "";
        }
        Map<String, String> parents = new HashMap<>();
        for (KernelState.Rec record : KernelState.load("interface")) {
            parents.put(record.str("name"), record.get("derived"));
        }
        List<String> lineages = new ArrayList<>();
        for (String name : args[0].split("\u0007")) {
            String lineage = name;
            for (String parent = parents.get(name); parent != null && !parent.isEmpty(); parent = parents.get(parent)) {
                lineage = parent + "\u0007" + lineage;
            }
            lineages.add(lineage);
        }
        return String.join("|", lineages);
    }
}
