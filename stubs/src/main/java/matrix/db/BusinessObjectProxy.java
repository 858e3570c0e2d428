/* Stand-in for the PLM kernel API (matrix.db): names a file checked in on a business object (object, format, file). */
package matrix.db;

import java.io.Serializable;

public class BusinessObjectProxy implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String oid;
    private final String format;
    private final String fileName;
    private final String path;
    private final boolean lock;
    private final boolean append;
    private long size = -1;

    /** The file of the object in the format, with no lock and no append. */
    public BusinessObjectProxy(String oid, String format, String fileName) {
        this(oid, format, fileName, null, false, false);
    }

    public BusinessObjectProxy(String oid, String format, String fileName, String path, boolean lock,
            boolean append) {
        this.oid = oid;
        this.format = format;
        this.fileName = fileName;
        this.path = path;
        this.lock = lock;
        this.append = append;
    }

    public String getOID() {
        return oid;
    }

    public String getFormat() {
        return format;
    }

    public String getFileName() {
        return fileName;
    }

    /** Where the file goes on checkout, or null. */
    public String getPath() {
        return path;
    }

    /** The size of the file in bytes, -1 when not known. */
    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
