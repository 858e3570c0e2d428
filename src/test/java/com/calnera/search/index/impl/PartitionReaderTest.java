/*
 * Builds a full index whose Document field selects something the kernel cannot answer, so the run
 * writes success and error partitions into the data set. It then runs the PartitionReader JPO
 * through MQL and captures what it prints, checking the whole dumps, a lookup of one object in one
 * partition, and how bad arguments are handled.
 */
package com.calnera.search.index.impl;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import matrix.db.Context;
import matrix.db.kernel.Mql;
import matrix.util.MatrixException;

/** J19: the JPO PartitionReader dumps the partitions of the data set of an indexing run. */
class PartitionReaderTest {

    /**
     * Id of the business object data set of the full run on vplm; it is also the name of its
     * directory under DataSets.
     */
    static final String DATA_SET = "FULL___global___vplm_BUSINESSOBJECT";

    @TempDir
    Path dir;
    private String previous;
    private final Context ctx = new Context("");

    @BeforeEach
    void standin() throws Exception {
        previous = System.getProperty("standin.dir");
        // Copies only the kernel files; the cloudview directory is not prepared here.
        Path kernel = Files.createDirectories(dir.resolve("standin/kernel"));
        try (Stream<Path> files = Files.list(Paths.get("examples/standin/kernel"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, kernel.resolve(file.getFileName()));
            }
        }
        System.setProperty("standin.dir", dir.resolve("standin").toString());
    }

    @AfterEach
    void restore() {
        if (previous == null) {
            System.clearProperty("standin.dir");
        } else {
            System.setProperty("standin.dir", previous);
        }
    }

    /** Indexes the example with a config whose Document field selects what the kernel cannot answer. */
    private void indexWithFailingDocuments() throws Exception {
        // DATASETS points at the temp directory, and attribute[Language] becomes nosuch.select, so
        // the Document objects fail and the error partition is not empty.
        String config = Files.readString(Path.of("examples/config/indexing-config.xml"))
                .replace("<SUGGEST", "<DATASETS path=\"" + dir + "\"/>\n  <SUGGEST")
                .replace("select=\"attribute[Language]\"", "select=\"nosuch.select\"");
        Path file = dir.resolve("config.xml");
        Files.writeString(file, config);
        IndexerImpl indexer = new IndexerImpl();
        indexer.setIndexProperty(ctx, new String[] { "file", file.toString() });
        indexer.startIndexing(ctx, new String[] { "full", "vplm", "", "false", "false", "false" });
    }

    private String run(String command) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PartitionReader prints its dump to System.out, so the output is captured in UTF-8 and
        // the stream is restored in finally.
        System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        try {
            Mql.run(ctx, command);
        } finally {
            System.setOut(out);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    @Test
    void successAndFailedPartitionsAreDumped() throws Exception {
        indexWithFailingDocuments();
        String success = run("execute program PartitionReader " + DATA_SET + " success");
        // The success dump groups object ids under a type heading and a dashed rule.
        assertTrue(success.contains("Part\n------------------------------------------\n 1001.1.1.1\n 1001.1.1.2\n 1001.1.1.3"), success);
        // the objects that failed, with the failure, in the error partition
        String error = run("execute program PartitionReader " + DATA_SET + " error");
        assertTrue(error.contains("[type='ERROR', dataSetId='" + DATA_SET + "']"), error);
        // Each failed object is listed as id - failure, together with the unsupported select, and
        // no successful object appears.
        assertTrue(error.contains(" 1001.1.1.4 - ") && error.contains(" 1001.1.1.5 - "), error);
        assertTrue(error.contains("select 'nosuch.select' is not supported"), error);
        assertTrue(!error.contains("1001.1.1.1 "), error);
    }

    @Test
    void onePartitionIsCheckedForAnObjectAndBadArgumentsAreRefused() throws Exception {
        indexWithFailingDocuments();
        String partition;
        try (Stream<Path> files = Files.list(dir.resolve("DataSets").resolve(DATA_SET))) {
            // Partition files are named <id>.partition. Each one is probed with the error type,
            // and the first whose dump reports PartitionType 'ERROR' is kept; orElseThrow fails
            // the test if no error partition is found.
            partition = files.map(p -> p.getFileName().toString().replace(".partition", ""))
                    .filter(id -> {
                        try {
                            return run("execute program PartitionReader " + DATA_SET + " error " + id).contains("PartitionType: 'ERROR'");
                        } catch (Exception e) {
                            // The lambda cannot throw checked exceptions, so failures are wrapped.
                            throw new IllegalStateException(e);
                        }
                    }).findFirst().orElseThrow();
        }
        // Given an object id, the reader reports whether it was found in that partition and under
        // which type.
        String found = run("execute program PartitionReader " + DATA_SET + " error " + partition + " 1001.1.1.5");
        assertTrue(found.contains("Found physicalId: '1001.1.1.5' associated with type: 'Document'"), found);
        String missing = run("execute program PartitionReader " + DATA_SET + " error " + partition + " 1001.1.1.1");
        assertTrue(missing.contains("PhysicalId: '1001.1.1.1' was not found"), missing);
        // A partition type other than success or error is refused, and with no type given nothing
        // is printed.
        assertThrows(MatrixException.class, () -> run("execute program PartitionReader " + DATA_SET + " done"));
        assertTrue(run("execute program PartitionReader " + DATA_SET).isEmpty());
    }

}
