/* Stand-in for the PLM kernel API (matrix.db): the deleted objects a query found, with their selected values. */
package matrix.db;

import java.util.List;
import java.util.stream.Stream;

import matrix.util.MatrixException;

public class DeletedObjectIterator implements AutoCloseable {

    /** Deleted business objects or relationships. */
    public enum Kind {
        businessobject, relationship
    }

    private final List<BusinessObjectWithSelect> objects;

    public DeletedObjectIterator(List<BusinessObjectWithSelect> objects) {
        this.objects = objects;
    }

    public Stream<BusinessObjectWithSelect> stream() {
        return objects.stream();
    }

    @Override
    public void close() throws MatrixException {
    }
}
