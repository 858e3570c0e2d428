/* Stand-in for the PLM kernel API (matrix.db): file server (FCS) support. */
package matrix.db;

import matrix.util.MatrixException;

public final class FcsSupport {

    private FcsSupport() {
    }

    /**
     * The URL of the file server for a file operation on the store or location named key: the "url" of its
     * record in $STANDIN_DIR/kernel/store.txt or location.txt if it has one, else the FCS URL given (null for
     * none or "local": the store is served by the kernel's own file server).
     */
    public static String getURL(Context context, String purpose, boolean option, String store, String key,
            String location, String fcsUrl) throws MatrixException {
        for (String kind : new String[] { "store", "location" }) {
            for (matrix.db.kernel.KernelState.Rec record : matrix.db.kernel.KernelState.load(kind)) {
                if (record.str("name").equals(key) && record.has("url")) {
                    return record.str("url");
                }
            }
        }
        return fcsUrl == null || fcsUrl.trim().isEmpty() || fcsUrl.equals("local") ? null : fcsUrl;
    }
}
