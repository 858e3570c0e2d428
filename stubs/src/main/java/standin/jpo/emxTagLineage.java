/*
 * Stand-in for the PLM application's JPO emxTagLineage (a kernel program that the default indexing config
 * selects as execute[emxTagLineage -method getPredicateForType classinterface 'interface'] and, with RDF
 * classes, execute[emxTagLineage -method getPredicateForType[WithHierarchy] classtype 'type']): the predicates
 * of the object's type or interfaces, computed by the project's TagLineage (through CrawlerCache) over the
 * kernel's properties. Registered in $STANDIN_DIR/kernel/program.txt.
 */
package standin.jpo;

import com.calnera.search.index.impl.TagLineage;

import matrix.db.Context;

public class emxTagLineage {

    public String getLineage(Context context, String[] args) throws Exception {
        return TagLineage.getLineage(context, args);
    }

    public String getPredicateForType(Context context, String[] args) throws Exception {
        return TagLineage.getPredicateForType(context, args);
    }

    public String getPredicateForTypeWithHierarchy(Context context, String[] args) throws Exception {
        return TagLineage.getPredicateForTypeWithHierarchy(context, args);
    }
}
