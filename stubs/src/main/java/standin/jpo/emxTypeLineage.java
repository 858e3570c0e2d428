/*
 * Stand-in for the PLM application's JPO emxTypeLineage (a kernel program that the indexing config's TYPES
 * taxonomy selects as program[emxTypeLineage -method getLineage '${TYPE}']): the lineage of a business type,
 * computed by the project's TypeLineage over the kernel's types. Registered in $STANDIN_DIR/kernel/program.txt.
 */
package standin.jpo;

import com.calnera.search.index.impl.TypeLineage;

import matrix.db.Context;
import matrix.util.MatrixException;

public class emxTypeLineage {

    public String getLineage(Context context, String[] args) throws MatrixException {
        return TypeLineage.getLineage(context, args[0]);
    }
}
