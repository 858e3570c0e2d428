/*
 * Drives IndexerImpl the way the kernel calls it, against kernel and engine files copied into a
 * new temp directory for each test. Each test edits the kernel text files in place, runs a full,
 * partial, update or given-object indexing, and then reads the engine's .properties documents back
 * as raw text. The config is rewritten so that data sets also land in the temp directory. Status,
 * checkpoints, clearing and argument checks are asserted through the strings and exceptions that
 * IndexerImpl returns.
 */
package com.calnera.search.index.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;


import matrix.db.Context;
import matrix.db.kernel.Mql;
import matrix.util.MatrixException;

/**
 * J9 (update searchindex of types, sets and relationships, event-monitor and date based partial indexing,
 * modify), J10 (status, stop, count, checkpoints), J11 (index given objects, update field values), J12 (clear
 * index and stats), as the kernel calls IndexerImpl; and the where clauses of partial and update indexing.
 */
class IncrementalIndexingTest {

    /**
     * Physical id of the object whose Title is Front axle bracket in the example bus.txt.
     */
    private static final String BRACKET = "A1000000000000000000000000000001";

    /**
     * Non-static, so each test gets its own directory and therefore a fresh index.
     */
    @TempDir
    Path dir;
    private String previous;
    private final Context context = new Context("");
    private final IndexerImpl indexer = new IndexerImpl();

    @BeforeEach
    void standin() throws Exception {
        previous = System.getProperty("standin.dir");
        Path standin = dir.resolve("standin");
        copy(Path.of("examples/standin/kernel"), Files.createDirectories(standin.resolve("kernel")));
        copy(Path.of("examples/config/cloudview/localhost"),
                Files.createDirectories(standin.resolve("cloudview/localhost")));
        System.setProperty("standin.dir", standin.toString());
        // Adds a DATASETS element before every <SUGGEST so that data sets are written under the
        // temp directory; if the config had no <SUGGEST, nothing would be added.
        String config = Files.readString(Path.of("examples/config/indexing-config.xml"))
                .replace("<SUGGEST", "<DATASETS path=\"" + dir + "\"/>\n  <SUGGEST");
        Path configFile = dir.resolve("config.xml");
        Files.writeString(configFile, config);
        // Installs the rewritten config the way "set system searchindex file" does.
        indexer.setIndexProperty(context, new String[] { "file", configFile.toString() });
    }

    private static void copy(Path from, Path to) throws Exception {
        // Flat copy: Files.list does not descend, so only the top-level files are copied.
        try (Stream<Path> files = Files.list(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, to.resolve(file.getFileName()));
            }
        }
    }

    @AfterEach
    void restore() {
        if (previous == null) {
            System.clearProperty("standin.dir");
        } else {
            System.setProperty("standin.dir", previous);
        }
    }

    private List<String> documents() throws Exception {
        List<String> documents = new ArrayList<>();
        File[] files = dir.resolve("standin/cloudview/localhost/documents").toFile().listFiles();
        for (File file : files == null ? new File[0] : files) {
            // Read as ISO-8859-1, the encoding of properties files, and kept raw, so colons appear
            // escaped.
            documents.add(Files.readString(file.toPath(), StandardCharsets.ISO_8859_1));
        }
        return documents;
    }

    private String document(String physicalId) throws Exception {
        // Matches the escaped form uri=eno\:bo\:<id>. It returns the empty string when no document
        // matches, which lets a test assert that a document was deleted.
        return documents().stream().filter(d -> d.contains("uri=eno\\:bo\\:" + physicalId)).findFirst().orElse("");
    }

    private void changeKernel(String file, String from, String to) throws Exception {
        Path path = dir.resolve("standin/kernel/" + file);
        // Replaces every occurrence; if from is absent the file is left unchanged and nothing
        // fails.
        Files.writeString(path, Files.readString(path).replace(from, to));
    }

    private void fullIndex() throws Exception {
        indexer.startIndexing(context, new String[] { "full", "vplm", "", "false", "false", "false" });
    }

    @Test
    void updateAndEventMonitorIndexingPushTheChangedAttributes() throws Exception {
        fullIndex();
        // update searchindex type Part: the changed attribute is pushed
        changeKernel("bus.txt", "attribute[Title]=Front axle bracket", "attribute[Title]=Rear axle bracket");
        // Update of type Part in vault vplm; the same call with only two arguments is refused
        // further down.
        indexer.updateIndexing(context, new String[] { "vplm", "Part", "", "", "false", "false" });
        assertTrue(document(BRACKET).contains("=Rear axle bracket"));
        // update searchindex relationship 'Part Specification'
        changeKernel("connection.txt", "Specification Role]=Drawing", "Specification Role]=Sketch");
        indexer.updateIndexingRels(context, new String[] { "vplm", "Part Specification", "", "", "false" });
        assertTrue(documents().stream().anyMatch(d -> d.contains("uri=eno\\:co\\:") && d.contains("=Sketch")));

        // event monitor: a modify event of the object, read by the partial run, then purged
        changeKernel("bus.txt", "attribute[Title]=Gearbox housing", "attribute[Title]=Gearbox casing");
        // Logs a modify event that the partial run reads and then purges from event.txt.
        Mql.run(context, "log bus 1001.1.1.2 eventmonitor AdvancedSearch event businessobject modify");
        indexer.startIndexing(context, new String[] { "partial", "vplm", "", "false", "false", "false" });
        assertTrue(document("A1000000000000000000000000000002").contains("=Gearbox casing"));
        assertFalse(Files.readString(dir.resolve("standin/kernel/event.txt")).contains("monitor=AdvancedSearch"));

        // modify searchindex: the date partial indexing starts from
        indexer.modify(context, new String[] { "vplm", "3/1/2026 10:00:00 AM" });
        String status = indexer.status(context, new String[] { "vplm", "verbose" });
        assertTrue(status.contains("last indexed: 3/1/2026 10:00:00 AM"), status);
        assertThrows(MatrixException.class, () -> indexer.modify(context, new String[] { "vplm", "yesterday" }));
        assertThrows(MatrixException.class, () -> indexer.updateIndexing(context, new String[] { "vplm", "Part" }));
    }

    @Test
    void updateOfASetPushesItsMembersOnly() throws Exception {
        fullIndex();
        // the set Axle (examples/standin/kernel/set.txt) holds P-100 and D-200, not P-101
        changeKernel("bus.txt", "attribute[Title]=Front axle bracket", "attribute[Title]=Rear axle bracket");
        changeKernel("bus.txt", "attribute[Title]=Gearbox housing", "attribute[Title]=Gearbox casing");
        // Only members of the set are pushed again, so the edited Gearbox title stays at housing
        // in its document.
        indexer.updateIndexingSets(context, new String[] { "vplm", "Axle", "", "false", "false" });
        assertTrue(document(BRACKET).contains("=Rear axle bracket"));
        assertTrue(document("A1000000000000000000000000000002").contains("=Gearbox housing"));
    }

    @Test
    void partialIndexingWithADateRemovesTheObjectsDeletedSinceTheLastRun() throws Exception {
        fullIndex();
        // deleting D-201 deletes its connection too; the kernel records both
        Mql.run(context, "delete bus 1001.1.1.5");
        indexer.startIndexing(context, new String[] { "partial", "vplm", "", "false", "false", "false",
                "3/1/2026 10:00:00 AM" });
        assertEquals("", document("A1000000000000000000000000000005"));
        assertFalse(documents().stream().anyMatch(d -> d.contains("B1000000000000000000000000000002")));
        assertTrue(document(BRACKET).contains("=Front axle bracket"));
    }

    @Test
    void statusStopCountAndCheckpoints() throws Exception {
        fullIndex();
        String status = indexer.status(context, new String[] { "vplm", "verbose" });
        assertTrue(status.contains("mode: full") && status.contains("relationships: 2"), status);
        // Stopping when no run is active returns a message that points to clear searchindex
        // statsonly.
        assertTrue(indexer.stopIndexing(context, new String[0]).contains("clear searchindex statsonly"));
        assertThrows(MatrixException.class, () -> indexer.countFull(context, new String[] { "vplm" }));

        // The checkpoint is a round trip: the value read back equals the value stored.
        indexer.setCheckpoint(context, "vaultchk_vplm", "03/01/2026 10:00:00");
        assertEquals("03/01/2026 10:00:00", indexer.getCheckpoint(context, "vaultchk_vplm"));
    }

    @Test
    void verboseStatusPrintsTheDataSetStatus() throws Exception {
        fullIndex();
        String status = indexer.status(context, new String[] { "vplm", "verbose" });
        assertTrue(status.contains("businessobject dataset: "), status);
    }

    @Test
    void indexGivenObjectsPushesThemAndUpdateFieldValuesRepushes() throws Exception {
        // ids are matched by physical id (an object id is not), anything else is left out
        indexer.index(context, new String[] { BRACKET, "1001.1.1.3", "not-an-id" },
                new String[] { "B1000000000000000000000000000001" }, false);
        List<String> documents = documents();
        assertEquals(2, documents.size());
        assertTrue(document(BRACKET).contains("=Front axle bracket"));
        assertTrue(documents.stream().anyMatch(d -> d.contains("uri=eno\\:co\\:B1000000000000000000000000000001")));

        changeKernel("bus.txt", "attribute[Material]=Steel\nattribute[Weight]=2.5", "attribute[Material]=Titanium\nattribute[Weight]=2.5");
        // Pushes BRACKET again after its Material has been edited in bus.txt.
        IndexerImpl.updateFieldValues(context, new String[] { BRACKET }, new String[0], "Material", "Titanium");
        assertTrue(document(BRACKET).contains("=Titanium"));
    }

    @Test
    void objectsOfATypeTheConfigDoesNotNameGetNoTypeFields() throws Exception {
        Path bus = dir.resolve("standin/kernel/bus.txt");
        // Adds an object of type Drawing Sheet, which the config does not name, to bus.txt and
        // type.txt before the full run.
        Files.writeString(bus, Files.readString(bus) + "\nid=1001.1.1.9\nphysicalid=A1000000000000000000000000000009\n"
                + "type=Drawing Sheet\nname=S-1\nrevision=A\nvault=vplm\nowner=alice\npolicy=Part Policy\n"
                + "current=Released\noriginated=1/15/2026 9:00:00 AM\nmodified=3/2/2026 10:30:00 AM\n");
        Path type = dir.resolve("standin/kernel/type.txt");
        Files.writeString(type, Files.readString(type) + "\nname=Drawing Sheet\n");
        fullIndex();
        // the vault's objects are all pushed; the type's fields (Title, ...) only for the types the config names
        String sheet = document("A1000000000000000000000000000009");
        assertTrue(sheet.contains("=S-1") && !sheet.contains("Title"), sheet);
        assertTrue(document(BRACKET).contains("attribute_91_Title_93_"));
    }

    @Test
    void clearRemovesTheDocumentsAndClearStatsTheStatus() throws Exception {
        fullIndex();
        // clearIndexStats drops the vault from status but keeps the documents; clearIndex then
        // deletes them, and without a vault argument it throws.
        indexer.clearIndexStats(context, new String[] { "vplm" });
        assertFalse(indexer.status(context, new String[] { "vplm" }).contains("vplm"));
        assertFalse(documents().isEmpty());

        indexer.clearIndex(context, new String[] { "vplm" });
        assertTrue(documents().isEmpty());
        // the configuration checkpoints of the engine are kept
        assertTrue(Files.readString(dir.resolve("standin/cloudview/localhost/checkpoints/default.properties"))
                .contains("config_mc="));
        assertThrows(MatrixException.class, () -> indexer.clearIndex(context, new String[0]));
    }
}
