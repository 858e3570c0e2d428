/* Stand-in for the PLM kernel API (matrix.db): a cursor over a RelationshipWithSelectList (next() then obj()). */
package matrix.db;

public class RelationshipWithSelectItr {

    private final RelationshipWithSelectList list;
    private int index = -1;

    public RelationshipWithSelectItr(RelationshipWithSelectList list) {
        this.list = list;
    }

    /** Moves to the next object; false when there is none. */
    public boolean next() {
        if (index < list.size()) {
            index++;
        }
        return index < list.size();
    }

    /** The current object. */
    public RelationshipWithSelect obj() {
        return list.get(index);
    }
}
