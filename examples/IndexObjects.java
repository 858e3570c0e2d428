// J11: the kernel's part of indexing given objects (IndexerImpl.index / updateFieldValues; no MQL verb maps
// to them). Needs the example config installed, from the repo root:
//   rm -rf standin && cp -r examples/standin standin && cp -r examples/config/cloudview standin/
//   stubs/bin/mql -c "set system searchindex file examples/config/indexing-config.xml"
//   java -cp target/classes:$(cat target/cp.txt) examples/IndexObjects.java [index|update] BO_IDS [REL_IDS]
// BO_IDS and REL_IDS are comma-separated object / connection physical ids (the indexer queries physicalid;
// e.g. A1000000000000000000000000000001 B1000000000000000000000000000001). "index" pushes their documents
// (IndexerImpl.index), "update" re-pushes them (IndexerImpl.updateFieldValues); then the documents of the
// engine the installed config names are listed by URI.
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeSet;

import com.calnera.search.index.config.Config;
import com.calnera.search.index.impl.IndexerImpl;
import com.calnera.search.index.impl.SXIThreadPoolExecutor;

import matrix.db.Context;
import standin.StandinDir;

public class IndexObjects {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: IndexObjects index|update BO_IDS [REL_IDS]");
            System.exit(2);
        }
        // "".split(",") would give one empty id, so an empty BO_IDS becomes no objects instead.
        String[] objects = args[1].isEmpty() ? new String[0] : args[1].split(",");
        // REL_IDS is optional; an absent or empty argument means no connections.
        String[] connections = args.length > 2 && !args[2].isEmpty() ? args[2].split(",") : new String[0];
        Context context = new Context("");
        try {
            // Any first argument other than "update" indexes, including misspellings.
            if (args[0].equals("update")) {
                IndexerImpl.updateFieldValues(context, objects, connections, "", "");
            } else {
                new IndexerImpl().index(context, objects, connections, false);
            }
        } finally {
            // as the kernel keeps running: the tenant's pools finish their pushes
            SXIThreadPoolExecutor.shutDownTenantExecutor(Config.getTenant(context));
        }
        // Only the first host of the first HA-mapped group is listed; an empty mapping throws
        // NoSuchElementException.
        String host = Config.getInstance(context).getCrawlerConfig().getHAMappedConnections().iterator().next().get(0).getHost();
        // listFiles returns null when the directory is missing; that lists zero documents.
        File[] files = StandinDir.get("cloudview/" + host + "/documents").listFiles((dir, name) -> name.endsWith(".properties"));
        // The TreeSet sorts the URIs and drops duplicates found in several files.
        TreeSet<String> uris = new TreeSet<>();
        for (File file : files == null ? new File[0] : files) {
            // Read as ISO-8859-1, the charset Properties uses for byte streams.
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1)) {
                if (line.startsWith("uri=")) {
                    // Undoes only the "\:" escape, e.g. "uri=a\:b" gives "a:b"; other escapes stay
                    // as written.
                    uris.add(line.substring(4).replace("\\:", ":"));
                }
            }
        }
        System.out.println("documents: " + uris.size());
        uris.forEach(System.out::println);
    }
}
