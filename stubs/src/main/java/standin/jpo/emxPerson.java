/*
 * Stand-in for the PLM application's JPO emxPerson (a kernel program that MIB recent content selects as
 * execute[emxPerson -method getFullName 'branch.owner']): the full name of the person args[0], the "fullname" key
 * of its record in $STANDIN_DIR/kernel/person.txt, else the person's name. Registered in
 * $STANDIN_DIR/kernel/program.txt.
 */
package standin.jpo;

import matrix.db.Context;
import matrix.db.kernel.KernelState;
import matrix.util.MatrixException;

public class emxPerson {

    public String getFullName(Context context, String[] args) throws MatrixException {
        for (KernelState.Rec record : KernelState.load("person")) {
            if (record.str("name").equals(args[0]) && record.has("fullname")) {
                return record.str("fullname");
            }
        }
        return args[0];
    }
}
