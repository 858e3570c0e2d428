/* Stand-in for the PLM kernel API (matrix.db): a cursor over a BusinessObjectWithSelectList (next() then obj()). */
package matrix.db;

public class BusinessObjectWithSelectItr {

    private final BusinessObjectWithSelectList list;
    private int index = -1;

    public BusinessObjectWithSelectItr(BusinessObjectWithSelectList list) {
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
    public BusinessObjectWithSelect obj() {
        return list.get(index);
    }
}
