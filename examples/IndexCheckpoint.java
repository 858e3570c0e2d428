// J10: the kernel's part of setting and reading an indexing checkpoint (IndexerImpl.setCheckpoint /
// getCheckpoint; no MQL verb maps to them). Needs the example config installed, from the repo root:
//   rm -rf standin && cp -r examples/standin standin && cp -r examples/config/cloudview standin/
//   stubs/bin/mql -c "set system searchindex file examples/config/indexing-config.xml"
//   java -cp target/classes:$(cat target/cp.txt) examples/IndexCheckpoint.java NAME [VALUE]
// With VALUE, sets the checkpoint NAME of the engine's push connector first; then prints NAME=value.
import com.calnera.search.index.config.Config;
import com.calnera.search.index.impl.IndexerImpl;
import com.calnera.search.index.impl.SXIThreadPoolExecutor;

import matrix.db.Context;

public class IndexCheckpoint {

    public static void main(String[] args) throws Exception {
        // Exit code 2 means a usage error; nothing is read or written.
        if (args.length < 1) {
            System.err.println("usage: IndexCheckpoint NAME [VALUE]");
            System.exit(2);
        }
        Context context = new Context("");
        IndexerImpl indexer = new IndexerImpl();
        try {
            if (args.length > 1) {
                indexer.setCheckpoint(context, args[0], args[1]);
                // the kernel keeps running between two calls: the checkpoint write, handed to a pool, ends first
                SXIThreadPoolExecutor.shutDownTenantExecutor(Config.getTenant(context));
            }
            // The read always happens, after the optional write.
            System.out.println(args[0] + "=" + indexer.getCheckpoint(context, args[0]));
        } finally {
            // Runs on every path, including failures, and on the set path runs a second time for
            // the same tenant.
            SXIThreadPoolExecutor.shutDownTenantExecutor(Config.getTenant(context));
        }
    }
}
