/*
 * Runs the upgrade commands through mxMain against a kernel seeded from example files and an
 * indexing config, and captures what they print. The main test walks an event monitor through its
 * life: create it, log bus and connection events on it, back the events up to a file and check
 * they are purged, then stop and delete it. Other tests cover type filtering of the backup,
 * command-line errors, refusal of a foreign monitor and record parsing.
 */
package com.calnera.search.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.search.index.config.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import matrix.db.Context;
import matrix.db.kernel.Mql;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J25: the upgrade commands run as the kernel runs the program (mxMain). */
class UpgradeUtilsTest {
    /**
     * Name of the monitor every command here acts on; backupEvents refuses any other name.
     */
    private static final String MON = UpgradeUtils.UPGRADE_EVENT_MONITOR_NAME;

    @TempDir
    Path tmp;
    private String old;
    private final Context ctx = new Context("");

    @BeforeEach
    void kernelWithConfig() throws Exception {
        old = System.getProperty("standin.dir");
        System.setProperty("standin.dir", tmp.toString());
        // Copies each example kernel file into the temporary directory, so commands change a
        // private copy and not the examples.
        Path kernel = Files.createDirectories(tmp.resolve("kernel"));
        try (Stream<Path> files = Files.list(Paths.get("examples/standin/kernel"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, kernel.resolve(f.getFileName()));
            }
        }
        // Stores the example indexing config as the system value SearchIndexDefault, then flushes
        // Config so the next read picks up this value and the trace path set beside it.
        Mql.run(ctx, "set system $1 $2", "SearchIndexDefault",
                Files.readString(Paths.get("examples/config/indexing-config.xml")));
        Mql.run(ctx, "set env MX_TRACE_FILE_PATH $1", tmp.resolve("logs").toString());
        Config.flush(ctx);
    }

    @AfterEach
    void restore() throws Exception {
        // Clears the trace path and flushes again, so no later test reads the cached config or
        // logs into this test's directory.
        Mql.run(ctx, "set env MX_TRACE_FILE_PATH ''");
        Config.flush(ctx);
        if (old == null) System.clearProperty("standin.dir"); else System.setProperty("standin.dir", old);
    }

    /**
     * Swaps System.out for a buffer while mxMain runs and restores it in finally, even if the
     * command throws, then returns all text printed.
     */
    private String run(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            UpgradeUtils.mxMain(ctx, args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    void createBackupStopAndDeleteTheMonitor() throws Exception {
        assertTrue(run("createEventMonitor").contains("creation of eventMonitor " + MON + " successful"));
        // Logs three bus events on two objects and one connection event; the .2 object is modified
        // and then deleted.
        Mql.run(ctx, "log bus 1001.1.1.1 eventmonitor " + MON + " event bus modify");
        Mql.run(ctx, "log bus 1001.1.1.2 eventmonitor " + MON + " event bus modify");
        Mql.run(ctx, "log bus 1001.1.1.2 eventmonitor " + MON + " event bus delete");
        Mql.run(ctx, "log connection 2001.1.1.1 eventmonitor " + MON + " event rel add");

        String out = run("backupEvents");
        // The backup runs before the monitor is stopped, so it warns but still writes the file.
        assertTrue(out.contains("might still be running"), out); // not stopped yet
        // Backups go to the sxi/upgrade/__global__ folder under the trace path, and exactly one
        // file is expected.
        File[] backups = tmp.resolve("logs/sxi/upgrade/__global__").toFile().listFiles();
        assertEquals(1, backups.length);
        List<String> records = Files.readAllLines(backups[0].toPath());
        // the deleted object is only a delete, not an add/mod as well
        assertEquals(3, records.size(), records.toString());
        assertTrue(records.contains("{\"dataType\": \"BUSINESSOBJECT\",\"event\": \"DELETE\",\"id\": \"A1000000000000000000000000000002\"}"));
        assertTrue(records.contains("{\"dataType\": \"BUSINESSOBJECT\",\"event\": \"ADD_MOD\",\"id\": \"A1000000000000000000000000000001\"}"));
        assertTrue(records.contains("{\"dataType\": \"CONNECTION\",\"event\": \"ADD_MOD\",\"id\": \"B1000000000000000000000000000001\"}"));
        // After the backup, the kernel event file holds no line for this monitor.
        assertFalse(Files.readString(tmp.resolve("kernel/event.txt")).contains("monitor=" + MON),
                "backed-up events are purged");

        run("stopEventMonitor");
        assertTrue(UpgradeUtils.isEventMonitorStopped(ctx, MON));
        assertTrue(run("deleteEventMonitor").contains("deletion of eventMonitor " + MON + " successful"));
        assertFalse(UpgradeUtils.upgradeSearchEventMonitorExist(ctx, MON));
    }

    @Test
    void excludedTypesAreFilteredFromTheBackup() throws Exception {
        run("createEventMonitor");
        // With Document excluded, the single event logged next yields no backup record.
        Mql.run(ctx, "mod eventmonitor $1 filter businesstype exclude Document", MON);
        Mql.run(ctx, "log bus 1001.1.1.4 eventmonitor " + MON + " event bus modify");
        run("backupEvents");
        File[] backups = tmp.resolve("logs/sxi/upgrade/__global__").toFile().listFiles();
        assertEquals(List.of(), Files.readAllLines(backups[0].toPath()));
    }

    @Test
    void commandErrors() throws Exception {
        // With no arguments mxMain prints help; an unknown command prints only the invalid-command
        // line, and the file-based commands complain when no path follows them.
        assertTrue(run().contains("Help documentation for using the commands:"));
        String unknown = run("upgradeEverything");
        assertEquals("Invalid command: upgradeEverything", unknown.trim());
        assertTrue(run("processEvents").contains("File location not passed into command."));
        assertTrue(run("deleteAcls").contains("File location not passed into command."));
    }

    @Test
    void backupOfAnotherMonitorThanTheIndexingOneIsRefused() {
        // Naming any monitor other than the indexing one makes backupEvents throw
        // IllegalArgumentException.
        org.junit.jupiter.api.Assertions.assertThrows(IllegalArgumentException.class,
                () -> run("backupEvents", "someOtherMonitor"));
    }

    @Test
    void recordsWithoutIdAreSkipped() {
        UpgradeUtils u = new UpgradeUtils();
        // parseDataRecord returns null for a record that lacks an id and for text that is not
        // JSON, and it flags ACL records through isAcl.
        assertNull(u.parseDataRecord("{\"dataType\": \"BUSINESSOBJECT\",\"event\": \"DELETE\"}"));
        assertNull(u.parseDataRecord("not json"));
        assertTrue(u.parseDataRecord("{\"dataType\": \"ACL\",\"event\": \"DELETE\",\"id\": \"x\"}").isAcl());
    }
}
