package com.calnera.search.index.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.Connection;
import com.calnera.search.index.validate.ValidateIndexXL;

import matrix.db.Context;
import matrix.db.kernel.Mql;

/** J13: validate searchindex finds what the engine lacks or holds too much, and the repair puts it right. */
class ValidateIndexingTest {

    /**
     * Physical IDs of the three objects; documents are matched to them through the ID in their
     * URI.
     */
    static final String P100 = "A1000000000000000000000000000001";
    static final String P101 = "A1000000000000000000000000000002";
    static final String P102 = "A1000000000000000000000000000003";

    /**
     * A fresh folder per test matters because Files.copy without options throws when the target
     * already exists.
     */
    @TempDir
    Path dir;
    private String previous;
    private Path standin;

    @BeforeEach
    void standin() throws Exception {
        // Saved so that restore can put back the caller's value, or clear the property if it was
        // unset.
        previous = System.getProperty("standin.dir");
        standin = dir.resolve("standin");
        copy(Paths.get("examples/standin/kernel"), standin.resolve("kernel"));
        copy(Paths.get("examples/config/cloudview"), standin.resolve("cloudview"));
        // Files.copy is called without options, so this only succeeds if the copied cloudview tree
        // holds no DeploymentConfig.xml of its own.
        Files.copy(Paths.get("examples/validate/DeploymentConfig.xml"), standin.resolve("cloudview/localhost/DeploymentConfig.xml"));
        System.setProperty("standin.dir", standin.toString());
    }

    @AfterEach
    void restore() {
        if (previous == null) {
            System.clearProperty("standin.dir");
        } else {
            System.setProperty("standin.dir", previous);
        }
    }

    @Test
    void missingAndStaleDocumentsAreFoundAndRepaired() throws Exception {
        Context ctx = new Context("");
        IndexerImpl indexer = new IndexerImpl();
        Path config = dir.resolve("config.xml");
        // The DATASETS element is inserted before SUGGEST so the engine's datasets are kept under
        // the temporary folder.
        Files.writeString(config, Files.readString(Path.of("examples/config/indexing-config.xml"))
                .replace("<SUGGEST", "<DATASETS path=\"" + dir + "\"/>\n  <SUGGEST"));
        indexer.setIndexProperty(ctx, new String[] { "file", config.toString() });
        indexer.startIndexing(ctx, new String[] { "full", "vplm", "", "false", "false", "false" });
        // Two of the three documents now exist only in the kernel, which is what validation must
        // report as missing.
        Files.delete(document(P100));
        Files.delete(document(P101));

        // the older tool counts the documents per type against the kernel
        Path old = Files.createDirectories(dir.resolve("old"));
        mql("execute program com.calnera.search.index.impl.ValidateIndexXL", old);
        String counts = Files.readString(old.resolve("validate_searchindex_counts.log"));
        // With two of the three documents deleted, the Part line counts one document against three
        // objects.
        assertTrue(counts.contains("Part = 1 ; 3"), counts);

        // P-102 leaves the kernel; validate (the kernel's IndexerImpl.validateIndexing, ACLs left out) in a
        // process of its own, which skips the ACL validation through its environment
        removeObject("id=1001.1.1.3");
        Path trace = dir.resolve("trace");
        mql("validate searchindex vplm true true '' ''", trace);
        // The reports are read from the zip that the child process writes into the trace folder.
        String objects = zipped(trace, "validate_searchindex_objects_");
        assertTrue(objects.contains(P100 + " is missing from index") && objects.contains(P101 + " is missing from index"), objects);
        String repair = zipped(trace, "validate_searchindex_repair_");
        // Either order of the two missing IDs is accepted, because the test does not fix the order
        // of the list.
        assertTrue(repair.contains("list " + P100 + " " + P101 + "\n") || repair.contains("list " + P101 + " " + P100 + "\n"), repair);
        // The delete procedure must list exactly the stale object.
        assertTrue(repair.contains("proc boDeleteList {} {\n\tlist " + P102 + "\n}"), repair);

        // the repair script's steps: custom events re-index P-100 and P-101, ValidateIndexDeletes drops P-102
        Mql.run(ctx, "log businessobject " + P100 + " eventmonitor AdvancedSearch event businessobject custom");
        Mql.run(ctx, "log businessobject " + P101 + " eventmonitor AdvancedSearch event businessobject custom");
        // The partial run picks up the objects that have custom events logged, re-creating their
        // documents.
        indexer.startIndexing(ctx, new String[] { "partial", "vplm", "", "false", "false", "false" });
        assertTrue(document(P100).toFile().isFile() && document(P101).toFile().isFile());
        Mql.run(ctx, "execute program com.calnera.search.index.validate.ValidateIndexDeletes true " + P102);
        // find, not document, because the expected result here is that no document remains.
        assertEquals(null, find(P102));
    }

    @Test
    void checkIndexingComparesTheInstalledConfigWithTheEngine() throws Exception {
        Context ctx = new Context("");
        IndexerImpl indexer = new IndexerImpl();
        indexer.setIndexProperty(ctx, new String[] { "file", Path.of("examples/config/indexing-config.xml").toString() });
        // Right after setIndexProperty, the installed config and the engine's checkpoint agree.
        assertEquals("Index schema valid.", indexer.checkIndexing(ctx, new String[0]));
        // the engine lost the config's checkpoint: the schema must be set again
        Path checkpoints = standin.resolve("cloudview/localhost/checkpoints");
        try (Stream<Path> files = Files.walk(checkpoints)) {
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                String text = Files.readString(file);
                if (text.contains("config_mc")) {
                    // The regex replaces everything after config_mc= up to the end of that line,
                    // so only the stored value changes.
                    Files.writeString(file, text.replaceAll("(config_mc=).*", "$1stale"));
                }
            }
        }
        assertFalse(indexer.checkIndexing(ctx, new String[0]).equals("Index schema valid."));
    }

    @Test
    void aHostWithASearchServerAndNoIndexRoleIsLeftOut() throws Exception {
        Path deployment = standin.resolve("cloudview/localhost/DeploymentConfig.xml");
        Files.writeString(deployment, Files.readString(deployment).replace("</DeploymentConfig>", "<host><hostname>search2</hostname>"
                + "<role><name>SearchServer</name><roleAttribute><name>instance</name><value>ss1</value></roleAttribute>"
                + "<roleAttribute><name>uiPort</name><value>19100</value></roleAttribute></role></host></DeploymentConfig>"));
        Context ctx = new Context("");
        new IndexerImpl().setIndexProperty(ctx, new String[] { "file", Path.of("examples/config/indexing-config.xml").toString() });
        List<Connection> connections = Config.getInstance(ctx).getCrawlerConfig().getConnections().values().iterator().next().get(0);
        // Only the original host's bg0 remains; search2 has a search server but no index role.
        assertEquals(Set.of("bg0"), ValidateIndexXL.buildSearchAPIRootConnections(ctx, connections, false).keySet());
    }

    /** Runs the command in a kernel process of its own (stubs/bin/mql) with the trace folder and ACLs not validated. */
    private void mql(String command, Path trace) throws Exception {
        ProcessBuilder mql = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dstandin.dir=" + standin,
                "-Dlogback.configurationFile=stubs/bin/logback.xml", "matrix.db.kernel.MqlHost", "-c", command)
                .redirectErrorStream(true).redirectOutput(dir.resolve("mql.out").toFile());
        // The child process reads these variables, skipping ACL validation and writing its trace
        // files under the given folder.
        mql.environment().put("MX_VALIDATE_SKIP_ACL_VALIDATIONS", "true");
        mql.environment().put("MX_TRACE_FILE_PATH", trace.toString());
        Process process = mql.start();
        // The child is given up to 120 seconds; on a non-zero exit, the assertion message carries
        // the process output.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue(), Files.readString(dir.resolve("mql.out")));
    }

    private Path document(String physicalId) throws IOException {
        Path found = find(physicalId);
        if (found == null) {
            throw new AssertionError("no document of " + physicalId);
        }
        return found;
    }

    private Path find(String physicalId) throws IOException {
        // listFiles returns null when the directory is missing, which the loop treats as no
        // documents.
        File[] files = standin.resolve("cloudview/localhost/documents").toFile().listFiles((d, n) -> n.endsWith(".properties"));
        for (File file : files == null ? new File[0] : files) {
            // Properties files escape colons as a backslash followed by a colon, hence the
            // pattern. ISO_8859_1 decodes any byte without failing. The trailing __ marks the end
            // of the ID in the URI.
            if (Files.readString(file.toPath(), StandardCharsets.ISO_8859_1).contains("uri=eno\\:bo\\:" + physicalId + "__")) {
                return file.toPath();
            }
        }
        return null;
    }

    private void removeObject(String idLine) throws IOException {
        Path bus = standin.resolve("kernel/bus.txt");
        List<String> kept = new ArrayList<>();
        // The file holds one object per blank-line-separated block. Requiring the newline after
        // the ID line keeps "id=1001.1.1.30" from matching "id=1001.1.1.3".
        for (String block : Files.readString(bus).split("\n\n")) {
            if (!block.contains(idLine + "\n")) {
                kept.add(block);
            }
        }
        Files.writeString(bus, String.join("\n\n", kept));
    }

    private static String zipped(Path trace, String prefix) throws IOException {
        try (Stream<Path> files = Files.walk(trace)) {
            // Takes the first zip the walk finds and throws if there is none.
            Path zip = files.filter(p -> p.toString().endsWith(".zip")).findFirst().orElseThrow();
            try (ZipFile file = new ZipFile(zip.toFile())) {
                for (ZipEntry entry : java.util.Collections.list(file.entries())) {
                    if (entry.getName().startsWith(prefix)) {
                        // Entry names only start with the prefix, so the first match is returned.
                        return new String(file.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
                    }
                }
            }
        }
        throw new AssertionError("no " + prefix + " in the validate zip");
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                // Goes through toString so the relative path is resolved in the target's file
                // system.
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
