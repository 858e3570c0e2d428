/*
 * Stand-in for the PLM application's JPO emxRelationshipLineage (a kernel program that the indexing config's
 * RELTYPES taxonomy selects as program[emxRelationshipLineage -method getLineage '${TYPE}']): the lineage of a
 * relationship type, computed by the project's RelationshipLineage over the kernel's relationship types.
 * Registered in $STANDIN_DIR/kernel/program.txt.
 */
package standin.jpo;

import com.calnera.search.index.impl.RelationshipLineage;

import matrix.db.Context;
import matrix.util.MatrixException;

public class emxRelationshipLineage {

    public String getLineage(Context context, String[] args) throws MatrixException {
        return RelationshipLineage.getLineage(context, args[0]);
    }
}
