/* Stand-in for the PLM kernel API (matrix.db): a list of business objects with their selected values. */
package matrix.db;

import java.util.ArrayList;
import java.util.Collection;

public class BusinessObjectWithSelectList extends ArrayList<BusinessObjectWithSelect> {

    private static final long serialVersionUID = 1L;

    public BusinessObjectWithSelectList() {
    }

    public BusinessObjectWithSelectList(Collection<BusinessObjectWithSelect> objects) {
        super(objects);
    }

    public BusinessObjectWithSelect getElement(int index) {
        return get(index);
    }
}
