/*
 * Tests MarkForUpdatePersons_mxJPO, which, per the assertions, looks up the indexed documents
 * whose owner meta matches the given persons and records each found object or connection as a
 * custom event. Setup copies the example kernel, stores the example indexing config as the system
 * setting SearchIndexDefault, adds the AdvancedSearch event monitor, calls Config.flush, and
 * pushes three documents through a PushAPI client. run captures what the JPO prints on stdout and
 * stderr, and events reads the kernel's event.txt. The tests cover a person with matches, a person
 * with none, and option errors.
 */
package com.calnera.search.indexing.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.search.connection.CVClientsCreator;
import com.calnera.search.index.config.Config;
import com.exalead.papi.helper.Document;
import com.exalead.papi.helper.PushAPI;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import matrix.db.Context;
import matrix.db.kernel.Mql;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J27: the objects the index finds for the persons are logged as custom events on AdvancedSearch. */
class MarkForUpdatePersonsTest {

    @TempDir
    Path tmp;
    /**
     * Holds the "standin.dir" value from before the test. It is null when the property was unset,
     * which restore needs to know.
     */
    private String old;
    private final Context ctx = new Context("");

    @BeforeEach
    void indexedObjects() throws Exception {
        old = System.getProperty("standin.dir");
        System.setProperty("standin.dir", tmp.toString());
        Path kernel = Files.createDirectories(tmp.resolve("kernel"));
        // Files.list is closed by try-with-resources. The cast turns the stream into an Iterable
        // so a plain for loop can copy each entry.
        try (Stream<Path> files = Files.list(Paths.get("examples/standin/kernel"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, kernel.resolve(f.getFileName()));
            }
        }
        // The indexing config is stored as a system setting, and Config.flush runs right after it.
        // Config.flush runs again in restore, so every test begins and ends in a flushed state.
        Mql.run(ctx, "set system $1 $2", "SearchIndexDefault",
                Files.readString(Paths.get("examples/config/indexing-config.xml")));
        // The events that events() reads are the ones logged on this monitor.
        Mql.run(ctx, "add eventmonitor AdvancedSearch");
        Config.flush(ctx);
        // This is the push client for tenant __global__ at localhost:19002 and the "default"
        // setting, the same as in UpdateMetaValuesTest.
        PushAPI papi = CVClientsCreator.newInstance("__global__").makePAPIClient("localhost", 19002, "default", false, 0);
        // what the indexer pushes for P-100 (owner alice), D-201 (owner bob) and a connection owned by alice
        String[][] docs = { { "bo", "A1000000000000000000000000000001", "alice", "BUSINESSOBJECT" },
                { "bo", "A1000000000000000000000000000005", "bob", "BUSINESSOBJECT" },
                { "co", "B1000000000000000000000000000001", "alice", "RELATIONSHIP" } };
        // Each row holds kind, physical id, owner and object type. For example, the first row
        // builds "eno:bo:A1000000000000000000000000000001__global__", owner alice, with
        // bovault=vplm. A "co" row gets relvault instead.
        for (String[] d : docs) {
            Document doc = new Document("eno:" + d[0] + ":" + d[1] + "__global__");
            doc.addMeta("mxphid", d[1]);
            doc.addMeta("owner", d[2]);
            doc.addMeta(d[0].equals("bo") ? "bovault" : "relvault", "vplm");
            doc.addMeta("tenant", "__global__");
            doc.addMeta("mxobjecttype", d[3]);
            papi.addDocument(doc);
        }
    }

    @AfterEach
    void restore() {
        Config.flush(ctx);
        if (old == null) System.clearProperty("standin.dir"); else System.setProperty("standin.dir", old);
    }

    /**
     * Returns {stdout, stderr}. The original streams are put back in finally, so a JPO that throws
     * cannot leave later tests writing into these buffers.
     */
    private String[] run(String... args) throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        System.setOut(new PrintStream(o, true));
        System.setErr(new PrintStream(e, true));
        try {
            MarkForUpdatePersons_mxJPO.mxMain(ctx, args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return new String[] { o.toString(), e.toString() };
    }

    /**
     * Returns "" when no event was ever written, so the "nothing logged" assertions can compare
     * with the empty string.
     */
    private String events() throws Exception {
        Path events = tmp.resolve("kernel/event.txt");
        return Files.exists(events) ? Files.readString(events) : "";
    }

    @Test
    void marksTheObjectsAndConnectionsOfThePerson() throws Exception {
        // alice owns one object and one connection, which gives the expected count of 2. bob's
        // D-201 is not counted.
        String out = run("-p", "alice")[0];
        assertTrue(out.contains("Marked for update '2' object(s) linked to the person(s) 'alice'"), out);
        String events = events();
        assertTrue(events.contains("physicalid=A1000000000000000000000000000001"), events);
        // A connection event carries the kind "relationship" and the id 2001.1.1.1 rather than its
        // physical id. The fields are separated by newlines.
        assertTrue(events.contains("object=relationship\nevent=custom\nid=2001.1.1.1"), events);
        assertFalse(events.contains("A1000000000000000000000000000005"), "bob's object is not marked");
    }

    @Test
    void nobodyFound() throws Exception {
        // Only the message prefix is checked, so the quote after the name is left out.
        assertTrue(run("-p", "carol")[0].contains("No objects linked to the person(s) 'carol"));
        assertEquals("", events());
    }

    @Test
    void optionErrors() throws Exception {
        // Each error case is read from stderr, the second element of run's result. Calling with no
        // options at all is reported as no persons.
        assertTrue(run()[1].startsWith("No persons matched or provided"));
        // A page size of 0 is rejected because it must be above 0. A non-numeric -ts value is
        // rejected on the next line.
        assertTrue(run("-p", "alice", "-qps", "0")[1].startsWith("Invalid search query page size, MUST BE greater than 0"));
        assertTrue(run("-p", "alice", "-ts", "x")[1].startsWith("Invalid MQL transaction size, not a number"));
        assertTrue(run("-x")[1].startsWith("Unrecognized option: -x"));
        // None of the four failing runs may log an event.
        assertEquals("", events());
    }
}
