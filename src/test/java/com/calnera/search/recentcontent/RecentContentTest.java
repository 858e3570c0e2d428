package com.calnera.search.recentcontent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.search.KernelSearch;
import com.calnera.search.index.config.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.db.kernel.Mql;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J17: recent content of the context user, from the kernel stand-in (examples/standin, modified in 2026). */
class RecentContentTest {
    // from now back to before the example objects' dates (January-March 2026)
    private static final String DELTA = String.valueOf((int) ((System.currentTimeMillis()
            - new Date(125, 11, 1).getTime()) / 1000));

    @TempDir
    Path tmp;
    private String old;
    private final Context ctx = new Context("");

    @BeforeEach
    void kernel() throws Exception {
        // Kept so restore() can put back the previous value, or clear it when there was none.
        old = System.getProperty("standin.dir");
        System.setProperty("standin.dir", tmp.toString());
        Path kernel = Files.createDirectories(tmp.resolve("kernel"));
        // The example kernel is copied so that tests editing bus.txt never touch the files in
        // examples.
        for (Path file : Files.newDirectoryStream(Paths.get("examples/standin/kernel"))) {
            Files.copy(file, kernel.resolve(file.getFileName()));
        }
        // The config must be stored before the flush, so that the next Config read picks it up
        // from this kernel.
        Mql.run(ctx, "set system $1 $2", "SearchIndexDefault",
                Files.readString(Paths.get("examples/config/indexing-config.xml")));
        Config.flush(ctx);
        // The JPOs list content of the context user only, so alice's objects are expected.
        Mql.run(ctx, "set context user alice");
    }

    @AfterEach
    void restore() {
        // Flushed again so config cached from this temp kernel does not reach later tests.
        Config.flush(ctx);
        if (old == null) System.clearProperty("standin.dir"); else System.setProperty("standin.dir", old);
    }

    /**
     * Captures what run prints. System.out is put back in finally, even when run throws.
     */
    private static String out(Runnable run) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            run.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    private String jpo(String command) {
        return out(() -> {
            try {
                Mql.run(ctx, command);
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so they are wrapped.
                throw new IllegalStateException(e);
            }
        });
    }

    private static TreeSet<String> ids(List<? extends RecentObject> objects) {
        return objects.stream().map(RecentObject::getId).collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    void businessObjectsJpoListsTheUsersObjectsModifiedWithinTheDelta() {
        String printed = jpo("execute program RecentBusinessObjects false vplm '' " + DELTA + " ds6w:label");
        assertTrue(printed.contains("Total number of recently created objects: 3"), printed);
        assertTrue(printed.contains("id=1001.1.1.1,") && printed.contains("id=1001.1.1.3,")
                && printed.contains("id=1001.1.1.4,"), printed);
        assertTrue(printed.contains("ds6w:label-[Front axle bracket]"), printed);
    }

    @Test
    void deltaTypeFilterAndMissingDelta() throws Exception {
        // only the object modified now lies within the last hour
        String now = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.ENGLISH).format(new Date());
        Path bus = tmp.resolve("kernel/bus.txt");
        // Only this object's modified date moves to now, so a 3600 s window finds 1001.1.1.3
        // alone. The literal must match bus.txt exactly, or the replace changes nothing.
        Files.writeString(bus, Files.readString(bus).replace("modified=3/6/2026 11:00:00 AM", "modified=" + now));
        List<String> vplm = new ArrayList<>(List.of("vplm"));
        assertEquals(new TreeSet<>(List.of("1001.1.1.3")), ids(new RecentBusinessObjects(3600)
                .getRecentContent(ctx, vplm, List.of("ds6w:label"), new ArrayList<>(), false)));
        // With the full delta, the "Document" type filter keeps only 1001.1.1.4.
        assertEquals(new TreeSet<>(List.of("1001.1.1.4")), ids(new RecentBusinessObjects(Integer.parseInt(DELTA))
                .getRecentContent(ctx, vplm, List.of("ds6w:label"), List.of("Document"), false)));
        // An interval of 0 is rejected with this message instead of searching.
        Exception e = assertThrows(Exception.class, () -> new RecentBusinessObjects(0)
                .getRecentContent(ctx, vplm, List.of("ds6w:label"), new ArrayList<>(), false));
        assertEquals("Time interval for recent content search is not defined.", e.getMessage());
    }

    @Test
    void connectionsJpoGivesIdAndEnds() {
        String printed = jpo("execute program RecentConnections false vplm '' " + DELTA + " ds6w:type");
        assertTrue(printed.contains("Total number of recently created connections: 1"), printed);
        assertTrue(printed.contains("id=2001.1.1.1,") && printed.contains("FROMID-1001.1.1.1")
                && printed.contains("TOID-1001.1.1.4"), printed);
    }

    @Test
    void kernelSearchJpoListsTheUsersObjects() {
        String printed = jpo("execute program KernelSearch vplm " + DELTA + " ds6w:label");
        assertTrue(printed.contains("Total number of recently created objects: 3"), printed);
        assertTrue(printed.contains("ds6w:identifier-[D-200]"), printed);
    }

    @Test
    void pageSizeSmallerThanTheMatchesGivesTheNewestAndEnds() {
        // The preemptive limit turns a paging loop that never ends into a test failure.
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
            // The extra "1" is a page size smaller than the 3 matches. Only the newest object is
            // expected.
            String printed = jpo("execute program RecentBusinessObjects false vplm '' " + DELTA + " 1 ds6w:label");
            assertTrue(printed.contains("Total number of recently created objects: 1"), printed);
            assertTrue(printed.contains("id=1001.1.1.3,"), printed); // originated last
            printed = jpo("execute program KernelSearch vplm " + DELTA + " 1 ds6w:label");
            assertTrue(printed.contains("Total number of recently created objects: 1"), printed);
            assertTrue(printed.contains("id=1001.1.1.3,"), printed);
        });
    }

    @Test
    void mibContentJpoListsTheContentOfTheUsersBranches() {
        // alice's branch axle/bracket-rework holds P-103 (examples/standin/kernel/branch.txt, bus.txt)
        String printed = jpo("execute program RecentMIBBOContent false vplm '' " + DELTA + " ds6w:label");
        assertTrue(printed.contains("Total number of recently created objects: 1"), printed);
        assertTrue(printed.contains("id=axle:P-103/C1000000000000000000000000000001,"), printed);
        assertTrue(printed.contains("ds6w:label=[Reinforced axle bracket]") && printed.contains("ds6w:status=[Branch.Open]"),
                printed);
        // bob has no branch, so the same call finds nothing.
        jpo("set context user bob");
        printed = jpo("execute program RecentMIBBOContent false vplm '' " + DELTA + " ds6w:label");
        assertTrue(printed.contains("Total number of recently created objects: 0"), printed);
    }

    @Test
    void jposRejectWrongArgumentCounts() {
        // Each command has fewer arguments than its JPO accepts.
        for (String command : new String[] { "execute program RecentBusinessObjects",
                "execute program RecentBusinessObjects false vplm", "execute program RecentConnections false",
                "execute program RecentMIBBOContent false vplm", "execute program KernelSearch vplm" }) {
            Exception e = assertThrows(Exception.class, () -> Mql.run(ctx, command), command);
            assertTrue(e.getMessage().contains("Invalid arguments"), command + ": " + e.getMessage());
        }
        // A negative interval is rejected as well.
        assertThrows(Exception.class, () -> new KernelSearch(-1).getRecentContent(ctx, List.of("vplm"), List.of()));
    }
}
