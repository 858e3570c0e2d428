// J18 file indexing: does the indexing context's part (IndexingContextXL / FileIndexingModule) for the files named
// on the command line: one ConvertJob per file, handed to FCSBopsSubmitter (-> IndexingFilesActionXL.submitBopsToFCS
// -> FCS Exec of IndexingFilesXL.submitJobToQueue -> persistent queue -> converter -> push), then waits, as the
// indexer does, until the file server's queue is empty, and prints the file documents of the engine.
// Usage (after `stubs/bin/mql -c "set system searchindex file examples/config/indexing-config-files.xml"`):
//   java -cp $CP examples/FileIndexing.java PHYSICALID:FORMAT:FILE:STORE ...
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.helper.ConvertJob;
import com.calnera.search.index.helper.FCSBopsSubmitter;
import com.calnera.search.index.helper.PQ.StaticPQ;
import com.lanvebex.derived_object.FCSParams;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Properties;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import standin.StandinDir;

public class FileIndexing {
    public static void main(String[] args) throws Exception {
        Context ctx = new Context("");
        CrawlerConfig crawlerConfig = Config.getInstance(ctx).getCrawlerConfig();
        FCSBopsSubmitter submitter = new FCSBopsSubmitter();
        for (String arg : args) {
            // Each argument needs at least four colon-separated parts; fewer throw, and a colon
            // inside the file name shifts every later field.
            String[] f = arg.split(":"); // physicalid, format, file, store (synchronized to the store itself)
            BusinessObjectProxy bop = new BusinessObjectProxy(f[0], f[1], f[2], f[0] + "/" + f[1], false, false);
            // File.length() is 0 for a missing file, so a wrong STORE or physical id still submits
            // a job, with size 0.
            bop.setSize(new File(StandinDir.get("fcs/" + f[3] + "/" + f[0]), f[2]).length());
            FCSParams params = new FCSParams.ForDocuments(f[1], f[2]);
            params.setConfiguredServerGroup(new FCSParams.ConfiguredServerGroup("", new ArrayList<>()));
            submitter.addJob(new ConvertJob(f[3] + ";" + f[3], params, bop, f[0] + "/" + f[2], f[0]));
        }
        // Jobs are submitted inside the transaction, and the queue is polled only after the
        // commit.
        ctx.start(false);
        submitter.submitBopsToFCS(ctx, crawlerConfig, crawlerConfig.doFileIndexing());
        ctx.commit();
        // Polls every 500 ms with no time limit; if the queue never empties, the program never
        // ends.
        while (!StaticPQ.isThreadpoolEmpty(ctx, null)) {
            Thread.sleep(500);
        }
        // listFiles returns null when the directory is missing; that counts as no documents.
        File[] docs = StandinDir.get("cloudview/localhost/documents").listFiles((d, n) -> n.endsWith(".properties"));
        for (File doc : docs == null ? new File[0] : docs) {
            Properties p = new Properties();
            try (FileReader r = new FileReader(doc)) {
                p.load(r);
            }
            for (String key : p.stringPropertyNames()) {
                // key.replace turns every ".name" into ".value", e.g. meta.3.name -> meta.3.value,
                // the key printed as the value.
                if (key.endsWith(".name") && key.startsWith("meta.") && p.getProperty(key).equals("mxfileinfo")) {
                    // The part path is derived from the document file name, e.g. X.properties ->
                    // X.0.part.
                    String part = new File(doc.getParentFile(), doc.getName().replace(".properties", ".0.part")).getPath();
                    System.out.println(p.getProperty("uri") + " mxfileinfo=" + p.getProperty(key.replace(".name", ".value"))
                            + " part " + part);
                }
            }
        }
        // System.exit ends the JVM even while other non-daemon threads are still running.
        System.exit(0);
    }
}
