/*
 * Checks the static index helpers that the kernel calls. They count indexed objects by type,
 * interface or field, queue objects that have a field for a crawl, report the last indexing dates
 * and statuses after a full run, and set the security index's type exclude list. setUp stages the
 * example kernel data under the temporary "standin.dir" and stores the example config, with
 * Document excluded from the crawl, as a system setting. It then adds the AdvancedSearch event
 * monitor and pushes three documents: two business objects and one relationship.
 */
package com.calnera.search.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.search.connection.CVClientsCreator;
import com.calnera.search.index.IndexTimeStamp.LastIndexingStatus;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.impl.IndexerImpl;
import com.calnera.search.indexing.AvailableService.Service;
import com.exalead.papi.helper.Document;
import com.exalead.papi.helper.PushAPI;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import matrix.db.Context;
import matrix.db.kernel.Mql;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J29: the index helper API the kernel calls (IndexUpdateHelper, IndexTimeStamp, SecurityIndexManager). */
class IndexHelperApiTest {

    @TempDir
    Path tmp;
    private String old;
    /**
     * A new Context for each test, since JUnit creates a new test instance for each test method by
     * default.
     */
    private final Context ctx = new Context("");

    @BeforeEach
    void indexedObjects() throws Exception {
        old = System.getProperty("standin.dir");
        System.setProperty("standin.dir", tmp.toString());
        Path kernel = Files.createDirectories(tmp.resolve("kernel"));
        try (Stream<Path> files = Files.list(Paths.get("examples/standin/kernel"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, kernel.resolve(f.getFileName()));
            }
        }
        // the example config, with Document left out of the crawl
        String config = Files.readString(Paths.get("examples/config/indexing-config.xml"))
                .replace("</INDEXED-VAULTS>", "<CRAWLER excludebotypes=\"Document\"/></INDEXED-VAULTS>");
        // The config is stored as the SearchIndexDefault system setting, and Config is flushed
        // after both commands.
        Mql.run(ctx, "set system $1 $2", "SearchIndexDefault", config);
        // The crawl queuing checked below writes its events under this monitor's name.
        Mql.run(ctx, "add eventmonitor AdvancedSearch");
        Config.flush(ctx);
        // The documents are pushed on port 19002 for the global tenant.
        PushAPI papi = CVClientsCreator.newInstance("__global__").makePAPIClient("localhost", 19002, "default", false, 0);
        String[][] docs = { { "bo", "A1000000000000000000000000000001", "types/Part", "material" },
                { "bo", "A1000000000000000000000000000002", "types/Part", "title" },
                { "co", "B1000000000000000000000000000001", "reltypes/Part Specification", "material" } };
        for (String[] d : docs) {
            // Each URI joins the kind (bo or co), the physical id and the tenant.
            Document doc = new Document("eno:" + d[0] + ":" + d[1] + "__global__");
            doc.addMeta("physicalid", d[1]);
            doc.addMeta("tenant", "__global__");
            // bo marks a business object; any other kind is a relationship.
            doc.addMeta("mxobjecttype", d[0].equals("bo") ? "BUSINESSOBJECT" : "RELATIONSHIP");
            doc.addMeta("flattenedtaxonomies", d[2]);
            // The last column names the one configured field each document lists; material is on
            // one business object and on the relationship.
            doc.addMeta("listofcfgfields", d[3]);
            papi.addDocument(doc);
        }
    }

    @AfterEach
    void restore() {
        Config.flush(ctx);
        if (old == null) System.clearProperty("standin.dir"); else System.setProperty("standin.dir", old);
    }

    @Test
    void countsAndAddToCrawl() throws Exception {
        // The boolean selects business objects when true and relationships when false. So there
        // are two Parts and one Part Specification relationship, and only one business object has
        // material even though two documents list it.
        assertEquals(2, IndexUpdateHelper.countObjectsForType(ctx, "Part", true));
        assertEquals(1, IndexUpdateHelper.countObjectsForType(ctx, "Part Specification", false));
        assertEquals(0, IndexUpdateHelper.countObjectsForInterface(ctx, "Reviewable", true));
        assertEquals(1, IndexUpdateHelper.countObjectsWithField(ctx, "material", true));

        IndexUpdateHelper.addObjectsWithFieldToCrawl(ctx, "material", false);
        String events = Files.readString(tmp.resolve("kernel/event.txt"));
        // Queuing with false picks the relationship that lists material, written as one custom
        // event for the monitor.
        assertTrue(events.contains("monitor=AdvancedSearch\nobject=relationship\nevent=custom\nid=2001.1.1.1"), events);
        // Splitting on monitor= and subtracting one counts its occurrences, so exactly one event
        // was written.
        assertEquals(1, events.split("monitor=").length - 1);
    }

    @Test
    void lastIndexingDateStatusAndCountWithAFieldAfterAFullIndexing() throws Exception {
        // the engine's configs, so that installing the config deploys the consolidation rules
        Path engine = Files.createDirectories(tmp.resolve("cloudview/localhost"));
        try (Stream<Path> files = Files.list(Paths.get("examples/config/cloudview/localhost"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, engine.resolve(f.getFileName()));
            }
        }
        // a Gear, of a type derived from Part and not indexed itself: indexed, counted and refined as a Part
        Files.writeString(tmp.resolve("kernel/type.txt"), "\nname=Gear\nderived=Part\nattribute=Material\n", StandardOpenOption.APPEND);
        Files.writeString(tmp.resolve("kernel/bus.txt"), "\nid=1001.1.1.20\nphysicalid=A1000000000000000000000000000020\ntype=Gear\n"
                + "name=G-20\nrevision=A\nvault=vplm\nowner=alice\npolicy=Part Policy\ndov=PartOV\niov=PartOV\n"
                + "current=Released\nmodified=3/2/2026 10:30:00 AM\nattribute[Material]=Steel\n", StandardOpenOption.APPEND);
        Path config = tmp.resolve("config.xml");
        Files.writeString(config, Files.readString(Paths.get("examples/config/indexing-config.xml"))
                .replace("<SUGGEST", "<DATASETS path=\"" + tmp + "\"/>\n  <SUGGEST"));
        IndexerImpl indexer = new IndexerImpl();
        indexer.setIndexProperty(ctx, new String[] { "file", config.toString() });
        // Taken in seconds, since the dates returned below are compared against it.
        long start = System.currentTimeMillis() / 1000;
        // Full indexing of the vplm vault; the remaining arguments are passed as empty or false.
        indexer.startIndexing(ctx, new String[] { "full", "vplm", "", "false", "false", "false" });

        // the indexer's statistics checkpoints, as the indexing server's consolidation connector holds them
        Map<String, Long> dates = IndexTimeStamp.getLastIndexingDate(ctx, Service.FTS);
        // One checkpoint for each source: the vault and acl.
        assertEquals(Set.of("vplm", "acl"), dates.keySet());
        assertTrue(dates.get("vplm") >= start, dates + " from " + start);
        Map<String, LastIndexingStatus> status = IndexTimeStamp.getLastIndexingStatus(ctx, Service.FTS, null);
        assertEquals("Complete", status.get("vplm").getStatus());
        // The acl status carries the same time as its date entry.
        assertEquals(dates.get("acl"), status.get("acl").getTime());
        // the three Parts and the Gear have a Material: the deployed rules give its meta, the list-of-fields processor names it
        assertEquals(4, IndexUpdateHelper.countObjectsWithField(ctx, "Material", true));
    }

    @Test
    void typeExcludeListOfTheSecurityIndexIsTheConfiguredOne() throws Exception {
        new SecurityIndexManager(ctx, new String[0]).updateTypeExcludeList(ctx, new String[0]);
        // The value printed back is Document, the type the stored config excludes from the crawl.
        assertEquals("Document", Mql.run(ctx, "print excludesecurityindex type select value dump").trim());
    }
}
