/*
 * Drives full indexing through IndexerImpl against copies of the example kernel files, then counts
 * the pushed documents and reads the status of the same run. The other tests round-trip IndexStats
 * text, run a PartitionListenerTask through event, commit and poison, and put a time limit on
 * building a DataSetMQLProcess whose child process exits without answering. Every test shares the
 * standin.dir system property, which is pointed at the temporary folder before each test and
 * restored after it.
 */
package com.calnera.search.index.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnera.search.index.iterator.LatticeObject;
import com.calnera.search.index.iterator.partition.PartitionListenerTask;
import com.calnera.search.index.multimql.DataSetMQLProcess;
import com.calnera.search.index.multimql.MQLConfig;
import com.ds.apollo.er.crawler.dataset.CrawlDataSet;
import com.ds.apollo.er.crawler.dataset.PartitionWriter;

import matrix.db.Context;
import matrix.util.MatrixException;

/** J8 (full indexing as the kernel starts it) and the indexing statistics the status rests on. */
class StartIndexingTest {

    @TempDir
    Path dir;
    /**
     * Holds the property as it was before the test; null means it was unset, and restore then
     * clears it, because System.setProperty rejects a null value.
     */
    private String previous;

    @BeforeEach
    void standin() throws Exception {
        previous = System.getProperty("standin.dir");
        Path kernel = Files.createDirectories(dir.resolve("standin/kernel"));
        try (Stream<Path> files = Files.list(Path.of("examples/standin/kernel"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, kernel.resolve(file.getFileName()));
            }
        }
        // Set only after the copy, so code that reads the property finds the kernel files already
        // complete.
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

    @Test
    void fullIndexingPushesEveryObjectAndConnectionOfTheIndexedTypes() throws Exception {
        // the example config, its data sets under the temporary folder
        String config = Files.readString(Path.of("examples/config/indexing-config.xml"))
                .replace("<SUGGEST", "<DATASETS path=\"" + dir + "\"/>\n  <SUGGEST");
        // If the example file has no "<SUGGEST", the replace changes nothing and no DATASETS path
        // is added.
        Path configFile = dir.resolve("config.xml");
        Files.writeString(configFile, config);
        Context context = new Context("");
        IndexerImpl indexer = new IndexerImpl();
        // A property name and its value: the indexer is given the config file written above.
        indexer.setIndexProperty(context, new String[] { "file", configFile.toString() });

        // Mode "full" for vault "vplm"; the empty string and the three "false" flags are passed as
        // they stand.
        indexer.startIndexing(context, new String[] { "full", "vplm", "", "false", "false", "false" });

        List<String> documents = new ArrayList<>();
        // listFiles returns null when the folder does not exist, so the loop then fails with a
        // NullPointerException rather than an assertion.
        for (File file : dir.resolve("standin/cloudview/localhost/documents").toFile().listFiles()) {
            // Properties files escape ':' as "\:", which is why the filters search for a backslash
            // before each colon; decoding as ISO-8859-1 accepts any byte sequence.
            documents.add(Files.readString(file.toPath(), StandardCharsets.ISO_8859_1));
        }
        long objects = documents.stream().filter(d -> d.contains("uri=eno\\:bo\\:")).count();
        long connections = documents.stream().filter(d -> d.contains("uri=eno\\:co\\:")).count();
        assertEquals(6, objects);
        assertEquals(2, connections);
        // orElse("") makes a missing document fail the assertions below, with its text as the
        // message, rather than throwing here.
        String bracket = documents.stream().filter(d -> d.contains("P-100")).findFirst().orElse("");
        assertTrue(bracket.contains("=Front axle bracket"), bracket);
        assertTrue(bracket.contains("=partfamily/Brackets"), bracket);

        String status = indexer.status(context, new String[] { "vplm" });
        assertTrue(status.contains("mode: full"), status);
        assertTrue(status.contains("objects: 6"), status);
    }

    @Test
    void statisticsAreParsedAndPrinted() throws Exception {
        IndexStats stats = IndexStats.parseIndexStats(new Context(""),
                IndexStats.buildIndexStats(7, "vplm", "full", "03/07/2026 13:20:00", "12/10/2026 21:00:00",
                        "12/10/2026 21:01:30", "Complete", "Running", true), "");
        StringBuilder out = new StringBuilder();
        stats.print(out, false, true);
        String text = out.toString();
        assertTrue(text.contains("mode: full"), text);
        assertTrue(text.contains("crawler status: Complete"), text);
        assertTrue(text.contains("index status: Running"), text);
        assertTrue(text.contains("objects: 7"), text);
        assertTrue(text.contains("duration: 90s"), text);
        assertTrue(text.contains("last indexed: 03/07/2026 13:20:00"), text);
        assertEquals("Running", IndexStats.getLatestStatus("Complete", "Running"));
        // "Stopped" wins over a later "Complete", so getLatestStatus does not simply return its
        // second argument.
        assertEquals("Stopped", IndexStats.getLatestStatus("Stopped", "Complete"));
        // Both an unclosed element and a non-numeric count must raise MatrixException.
        assertThrows(MatrixException.class, () -> IndexStats.parseIndexStats(new Context(""), "<STATISTICS>", ""));
        assertThrows(MatrixException.class, () -> IndexStats.parseIndexStats(new Context(""),
                "<STATISTICS><NUMBER_OF_OBJECTS number=\"many\"/></STATISTICS>", ""));
    }

    @Test
    void theListenerGoesOnWhenAnEventComesAfterItsPartitionWasCommitted() throws Exception {
        CrawlDataSet dataSet = new CrawlDataSet(dir, "FULL___global___vplm_BUSINESSOBJECT");
        // Closing the writer with try-with-resources comes first, so the INIT partition exists
        // before its id is read back.
        try (PartitionWriter<String> init = dataSet.openInitPartitionWriter()) {
            init.write("Part", "1001.1.1.1");
        }
        // next() throws NoSuchElementException if the writer produced no INIT partition.
        String partitionId = dataSet.readPartitionIds(EnumSet.of(CrawlDataSet.PartitionType.INIT)).iterator().next();
        PartitionListenerTask listener = new PartitionListenerTask("__global__");
        listener.processPartitionEvent("__global__", dataSet, new PartitionListenerTask.PartitionEvent(partitionId,
                CrawlDataSet.PartitionType.INIT, List.of(new LatticeObject("1001.1.1.1", "Part", "A1000000000000000000000000000001"))));
        listener.commit(partitionId);
        listener.poison();
        // The event, the commit and the poison all reach the listener before run is called on this
        // thread; the test passes only if run returns without throwing.
        listener.run();
    }

    @Test
    void anMqlProcessThatEndsWithoutAnsweringDoesNotHangTheCrawler() throws Exception {
        // The script reads one line and exits without writing any answer.
        Path mql = Files.writeString(dir.resolve("mql"), "#!/bin/sh\nread line\n");
        mql.toFile().setExecutable(true);
        System.setProperty("mql.executable", mql.toString());
        try {
            Context context = new Context("");
            MQLConfig mqlConfig = new MQLConfig(context, dir.toString());
            // The constructor must complete normally within 30 seconds: a timeout or an exception
            // it throws both fail the test.
            assertTimeoutPreemptively(Duration.ofSeconds(30), () -> new DataSetMQLProcess(context, mqlConfig, "linux_a64",
                    dir.toFile(), new DataSetMQLProcessHelper("vplm", "FULL___global___vplm_BUSINESSOBJECT",
                            CrawlDataSet.PartitionType.INIT), 0));
        } finally {
            // Cleared in finally rather than restored to an earlier value.
            System.clearProperty("mql.executable");
        }
    }
}
