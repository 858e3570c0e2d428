/* Stand-in for the PLM kernel API (matrix.db): a list of relationships with their selected values. */
package matrix.db;

import java.util.ArrayList;
import java.util.Collection;

public class RelationshipWithSelectList extends ArrayList<RelationshipWithSelect> {

    private static final long serialVersionUID = 1L;

    public RelationshipWithSelectList() {
    }

    public RelationshipWithSelectList(Collection<RelationshipWithSelect> objects) {
        super(objects);
    }

    public RelationshipWithSelect getElement(int index) {
        return get(index);
    }
}
