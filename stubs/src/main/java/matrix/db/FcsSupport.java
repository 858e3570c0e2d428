/* Stand-in for the PLM kernel API (matrix.db): file server (FCS) support. */
package matrix.db;

import matrix.util.MatrixException;

public final class FcsSupport {

    private FcsSupport() {
    }

    /** The URL of the file server for a file operation. */
    public static String getURL(Context context, String purpose, boolean option, String store, String key,
            String location, String fcsUrl) throws MatrixException {
        throw Kernel.unsupported("file server URLs");
    }
}
