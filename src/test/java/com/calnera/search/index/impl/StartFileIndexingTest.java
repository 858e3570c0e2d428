package com.calnera.search.index.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnera.search.SearchFactory;
import com.calnera.search.SearchRefinement;
import com.calnera.search.SearchResult;
import com.calnera.search.TextRefinement;
import com.calnera.search.index.config.Config;
import com.sun.net.httpserver.HttpServer;

import matrix.db.Context;


/**
 * J18 through "start searchindex": with file indexing on, the files of the indexed objects are converted and pushed;
 * the search (J14) finds an object by the text its aggregation rule takes from the files; the CGR of a 3D
 * representation becomes its octree document.
 */
class StartFileIndexingTest {

    @TempDir
    Path dir;
    private String previous;
    private HttpServer convertPort;

    @BeforeEach
    void standinAndConverter() throws Exception {
        previous = System.getProperty("standin.dir");
        try (Stream<Path> walk = Files.walk(Paths.get("examples/standin"))) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                Path t = dir.resolve("standin").resolve(Paths.get("examples/standin").relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(t);
                } else {
                    Files.copy(p, t);
                }
            }
        }
        // the freshly deployed engine's configuration, as in the README
        try (Stream<Path> files = Files.list(Paths.get("examples/config/cloudview/localhost"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, dir.resolve("standin/cloudview/localhost").resolve(f.getFileName()));
            }
        }
        System.setProperty("standin.dir", dir.resolve("standin").toString());
        convertPort = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        convertPort.createContext("/", x -> {
            x.getResponseHeaders().set("Server", "ngconvert");
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        convertPort.start();
        Files.writeString(dir.resolve("standin/cloudview/localhost/ConvertAddresses.xml"),
                "<ConvertAddresses><stringValue><value>localhost:" + convertPort.getAddress().getPort()
                        + "</value></stringValue></ConvertAddresses>");
    }

    @AfterEach
    void restore() {
        convertPort.stop(0);
        if (previous == null) {
            System.clearProperty("standin.dir");
        } else {
            System.setProperty("standin.dir", previous);
        }
    }

    @Test
    void fullIndexingPushesTheTextOfTheFiles() throws Exception {
        Path config = dir.resolve("config.xml");
        Files.writeString(config, Files.readString(Path.of("examples/config/indexing-config-files.xml"))
                .replace("<SUGGEST", "<DATASETS path=\"" + dir + "\"/>\n  <SUGGEST"));
        // the kernel (IndexerImpl.setIndexProperty, startIndexing) and its file server's queue in a process of
        // their own: the file server keeps one persistent queue per process
        ProcessBuilder mql = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dstandin.dir=" + dir.resolve("standin"),
                "-Dlogback.configurationFile=stubs/bin/logback.xml", "matrix.db.kernel.MqlHost", "-c",
                "set system searchindex file '" + config + "'; set searchindex crawler property octreedepth 4;"
                        + " start searchindex full vault vplm")
                .redirectErrorStream(true).redirectOutput(dir.resolve("mql.out").toFile());
        Process process = mql.start();
        assertTrue(process.waitFor(120, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue(), Files.readString(dir.resolve("mql.out")));
        // each job of a batch checks out into a workspace of its own, which is removed when the job ends
        try (Stream<Path> left = Files.list(dir.resolve("standin/fcs/workspace"))) {
            assertEquals(List.of(), left.filter(p -> p.getFileName().toString().startsWith("ctx")).collect(Collectors.toList()));
        }

        File notes = document("eno:file:A1000000000000000000000000000004__global__:generic:bracket-notes.txt");
        assertEquals("ENDINDEX", meta(notes, "mxfileinfo"));
        assertTrue(Files.readString(Paths.get(notes.getPath().replace(".properties", ".0.part"))).contains("gusset plates"));
        // the converter takes plain text only: the PDF is pushed as an error document
        assertEquals("ERRORINDEX", meta(document("eno:file:A1000000000000000000000000000005__global__:pdf:test-report.pdf"), "mxfileinfo"));
        // the 3D representation: its CGR is sent to the converter with the crawler's octree depth, and the answer is
        // pushed as the octree document of the object
        File octree = document("eno:octree:A1000000000000000000000000000006__global__");
        assertEquals("eno:bo:A1000000000000000000000000000006__global__\toctree\t", meta(octree, "__sdc_arc"));
        assertTrue(Files.readString(Paths.get(octree.getPath().replace(".properties", ".0.part"))).contains("maxdepth=4"));

        // the config's aggregation rule (includefile, Part -> Part Specification -> Document) is stored in the engine's
        // consolidation config: the Part is found by a word of its specification document's file
        Context ctx = new Context("");
        ctx.setUser("alice");
        Config.flush(ctx);
        try {
            SearchResult found = SearchFactory.createSearch(ctx).search(ctx,
                    new SearchRefinement[] { new TextRefinement("galvanized") }, 0);
            assertEquals(1, found.getTotalCount());
            assertEquals("A1000000000000000000000000000001", found.getRecords()[0].getPhysId());
        } finally {
            Config.flush(ctx);
        }
    }

    private File document(String uri) throws IOException {
        File[] files = dir.resolve("standin/cloudview/localhost/documents").toFile().listFiles((d, n) -> n.endsWith(".properties"));
        for (File file : files == null ? new File[0] : files) {
            if (uri.equals(properties(file).getProperty("uri"))) {
                return file;
            }
        }
        throw new AssertionError("no document " + uri);
    }

    private static String meta(File document, String name) throws IOException {
        Properties p = properties(document);
        for (String key : p.stringPropertyNames()) {
            if (key.matches("meta\\.\\d+\\.name") && p.getProperty(key).equals(name)) {
                return p.getProperty(key.replace(".name", ".value"));
            }
        }
        return null;
    }

    private static Properties properties(File file) throws IOException {
        Properties p = new Properties();
        try (java.io.Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }
}
