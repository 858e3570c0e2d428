/*
 * Runs file indexing end to end: FCSBopsSubmitter hands convert jobs to the StaticPQ queue, and
 * the engine writes the documents and the serial under the shared temp directory. A single setup
 * before all tests copies examples/standin into that directory and points standin.dir at it. It
 * starts a local HTTP server that answers every request with 200, writes that server's port into
 * ConvertAddresses.xml and installs indexing-config-files.xml. Every test shares the static
 * context, config, directory and queue. Results are read back from the .properties documents only
 * after waitForQueue lets the thread pool drain.
 */
package com.calnera.search.index.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.file.IndexingFilesJobXL;
import com.calnera.search.index.file.IndexingFilesXL;
import com.calnera.search.index.helper.PQ.StaticPQ;
import com.lanvebex.derived_object.FCSParams;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.JPO;
import matrix.db.kernel.Mql;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J18: file indexing on the file server, from the indexing context's hand-over to FCSBopsSubmitter. */
class FCSBopsSubmitterTest {

    /**
     * Physical ids used as the oid of the two convert jobs, and looked up again inside the
     * document uri by document().
     */
    static final String NOTES = "A1000000000000000000000000000004";
    static final String REPORT = "A1000000000000000000000000000005";

    /**
     * Static, so one directory is shared by the static setup, the helpers and every test; JUnit
     * deletes it after the last test.
     */
    @TempDir
    static Path dir;
    /**
     * Previous value of standin.dir, which restore puts back, or clears when it was null.
     */
    static String oldStandin;
    static HttpServer convertPort;
    static Context ctx;
    static CrawlerConfig config;

    @BeforeAll
    static void engineKernelAndConverter() throws Exception {
        oldStandin = System.getProperty("standin.dir");
        copy(Paths.get("examples/standin"), dir);
        System.setProperty("standin.dir", dir.toString());
        // Port 0 lets the OS choose a free port; response length -1 means the reply has no body.
        convertPort = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        convertPort.createContext("/", x -> {
            x.getResponseHeaders().set("Server", "ngconvert");
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        convertPort.start();
        // Written after start so getPort returns the bound port; Files.writeString replaces the
        // copy of this file taken from examples.
        Files.writeString(dir.resolve("cloudview/localhost/ConvertAddresses.xml"), "<ConvertAddresses><stringValue><value>localhost:"
                + convertPort.getAddress().getPort() + "</value></stringValue></ConvertAddresses>");
        ctx = new Context("");
        // The config must be installed before Config.reload, or the reloaded CrawlerConfig would
        // not carry the file indexing settings.
        Mql.run(ctx, "set system searchindex file '" + Paths.get("examples/config/indexing-config-files.xml").toAbsolutePath() + "'");
        config = Config.reload(ctx).getCrawlerConfig();
    }

    @AfterAll
    static void restore() {
        // stop(0) returns at once without waiting for open exchanges.
        convertPort.stop(0);
        if (oldStandin == null) {
            System.clearProperty("standin.dir");
        } else {
            System.setProperty("standin.dir", oldStandin);
        }
    }

    @Test
    void textFileIndexedAndRefusedFormatReported() throws Exception {
        FCSBopsSubmitter submitter = new FCSBopsSubmitter();
        submitter.addJob(job(NOTES, "generic", "bracket-notes.txt"));
        submitter.addJob(job(REPORT, "pdf", "test-report.pdf"));
        // The submit runs between ctx.start and ctx.commit, and the documents are read only after
        // waitForQueue, because the conversion completes on the queue's threads.
        ctx.start(false);
        submitter.submitBopsToFCS(ctx, config, config.doFileIndexing());
        ctx.commit();
        waitForQueue();

        // The text file converts normally: its mxfileinfo is ENDINDEX and its extracted text sits
        // in the .0.part file.
        Properties notes = fileDocument(NOTES, "generic", "bracket-notes.txt");
        assertEquals("ENDINDEX", meta(notes, "mxfileinfo"));
        assertTrue(part(NOTES, "generic", "bracket-notes.txt").contains("galvanized steel"));
        // the converter refuses the binary file: pushed as the error document with its raw content
        assertEquals("ERRORINDEX", meta(fileDocument(REPORT, "pdf", "test-report.pdf"), "mxfileinfo"));
    }

    @Test
    @SuppressWarnings({ "rawtypes", "unchecked" })
    void queuedJobsSurviveARestartAndRunOnce() throws Exception {
        // Built with the constructor args that getConstructorArgsForRemoteExec derives for source
        // and target store STORE, before the fetcher starts.
        new IndexingFilesXL(ctx, IndexingFilesActionXLUtils.getConstructorArgsForRemoteExec(ctx, "STORE", "STORE", config));
        StaticPQ.initAndStartFetcher(ctx, 1);
        StaticPQ.getFetcher().stopFetcher(); // the file server goes down
        // Gives the stopped fetcher time to stop before a job is queued.
        Thread.sleep(1000);
        HashMap<String, Object> params = new HashMap<>();
        config.fcsSideConfig.putInMap(params);
        // The key oid/file matches the STORE:oid/file id of the job, so the job finds its
        // FCSParams beside the fcs side config.
        params.put(NOTES + "/bracket-notes.txt", job(NOTES, "generic", "bracket-notes.txt").fcsParams);
        StaticPQ.Producer._pqueue.addAndCommit("restartjob", new IndexingFilesJobXL("STORE:" + NOTES + "/bracket-notes.txt",
                false, false, "__global__", (HashMap) params, new LinkedBlockingQueue<>()));
        // While the fetcher is stopped the job stays queued (size 1) and the serial is unchanged,
        // so nothing has been pushed yet.
        String serial = serial();
        Thread.sleep(1000);
        assertEquals(1, StaticPQ.Producer._pqueue.size());
        assertEquals(serial, serial());

        // After the resume, the queue, the PersistentQueue root and the serial all show that the
        // job ran and that its persisted entry was removed.
        StaticPQ.resumeJobQueueFetch(ctx, JPO.packArgs(new Object[] { "1" })); // restarted
        waitForQueue();
        assertEquals(0, StaticPQ.Producer._pqueue.size());
        assertTrue(new File(com.calnera.search.index.helper.PQ.PersistentQueue.getRoot()).list().length == 0);
        assertTrue(!serial.equals(serial()));
        String done = serial();

        // A second stop and resume finds nothing on disk, so the serial stays at done and the job
        // does not run twice.
        StaticPQ.getFetcher().stopFetcher();
        Thread.sleep(1000);
        StaticPQ.resumeJobQueueFetch(ctx, JPO.packArgs(new Object[] { "1" }));
        Thread.sleep(1000);
        waitForQueue();
        assertEquals(done, serial()); // not run again
    }

    @Test
    void jobThatCannotBeWrittenIsNotCommitted() throws Exception {
        // Taken relative to the current size, because the static queue is shared with the other
        // tests.
        int queued = StaticPQ.Producer._pqueue.size();
        assertThrows(IOException.class, () -> StaticPQ.Producer._pqueue.addAndCommit("unwritablejob", new Object()));
        // Deletes the temp_ file that the failed write leaves in the queue root, so the empty-root
        // check of the restart test holds in any test order; delete() just returns false when the
        // file is absent.
        new File(com.calnera.search.index.helper.PQ.PersistentQueue.getRoot(), "temp_unwritablejob").delete();
        assertEquals(queued, StaticPQ.Producer._pqueue.size());
    }

    /** The convert job of one file as FileIndexingModule makes it (store synchronized to itself). */
    static ConvertJob job(String oid, String format, String file) {
        // One job per file: its key is oid/file, and the store pair STORE;STORE names the same
        // store on both sides.
        BusinessObjectProxy bop = new BusinessObjectProxy(oid, format, file, oid + "/" + format, false, false);
        FCSParams params = new FCSParams.ForDocuments(format, file);
        params.setConfiguredServerGroup(new FCSParams.ConfiguredServerGroup("", new ArrayList<>()));
        return new ConvertJob("STORE;STORE", params, bop, oid + "/" + file, oid);
    }

    static void waitForQueue() throws Exception {
        // Polls every 200 ms for at most 100 rounds (about 20 s), then waits 300 ms more. It
        // returns even if the pool never empties, so a timeout shows up as a failed assertion
        // afterwards.
        for (int i = 0; i < 100 && !StaticPQ.isThreadpoolEmpty(ctx, null); i++) {
            Thread.sleep(200);
        }
        Thread.sleep(300);
    }

    static Properties fileDocument(String oid, String format, String file) throws IOException {
        Properties p = new Properties();
        // Documents are read as UTF-8 properties.
        try (FileReader r = new FileReader(document(oid, format, file), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    static String part(String oid, String format, String file) throws IOException {
        // The extracted text lies beside the document under the same name, with .properties
        // replaced by .0.part.
        return Files.readString(Paths.get(document(oid, format, file).getPath().replace(".properties", ".0.part")));
    }

    static File document(String oid, String format, String file) throws IOException {
        // The uri is compared after Properties.load has unescaped it, for example
        // eno:file:<NOTES>__global__:generic:bracket-notes.txt. Every document is scanned, and an
        // AssertionError naming the uri fails the test when none matches.
        String uri = "eno:file:" + oid + "__global__:" + format + ":" + file;
        for (File f : docs()) {
            Properties p = new Properties();
            try (FileReader r = new FileReader(f, StandardCharsets.UTF_8)) {
                p.load(r);
            }
            if (uri.equals(p.getProperty("uri"))) {
                return f;
            }
        }
        throw new AssertionError("no file document " + uri);
    }

    static String meta(Properties p, String name) {
        for (Map.Entry<Object, Object> e : p.entrySet()) {
            // Meta entries come in pairs meta.N.name and meta.N.value. If meta.3.name=mxfileinfo,
            // the value of meta.3.value is returned, and null is returned when no name matches.
            if (e.getKey().toString().matches("meta\\.\\d+\\.name") && e.getValue().equals(name)) {
                return p.getProperty(e.getKey().toString().replace(".name", ".value"));
            }
        }
        return null;
    }

    static File[] docs() {
        // listFiles returns null when the documents directory does not exist yet, and that case
        // becomes an empty array.
        File[] docs = new File(dir.toFile(), "cloudview/localhost/documents").listFiles((d, n) -> n.endsWith(".properties"));
        return docs == null ? new File[0] : docs;
    }

    static String serial() throws IOException {
        Path serial = dir.resolve("cloudview/localhost/serial");
        // The empty string stands for a missing serial, so the comparisons still work before the
        // first push.
        return Files.exists(serial) ? Files.readString(serial).trim() : "";
    }

    static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> walk = Files.walk(from)) {
            // Files.walk lists a directory before its contents, so each directory exists before
            // its files are copied. The root relativizes to the empty path, which resolves to the
            // target itself. Files.copy fails if a target file already exists.
            for (Path p : (Iterable<Path>) walk::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(t);
                } else {
                    Files.copy(p, t);
                }
            }
        }
    }
}
