/*
 * Tests the DumpSemanticRelationsPathId program, both through Mql and by calling mxMain directly,
 * against a kernel folder copied from examples/standin/kernel into a fresh temp folder. Setup
 * points the "standin.dir" system property at that temp folder and copies the files, and teardown
 * restores the property. The first test reads the output file, which holds one line per owner: the
 * owner URI, then each of its path ids, joined by '|'. The second test checks that bad options or
 * an unusable connection write no file.
 */
package com.calnera.search.indexing.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import matrix.db.Context;
import matrix.db.kernel.Mql;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J28: semantic-relation path ids of each owner, read over the kernel's JDBC connection. */
class DumpSemanticRelationsPathIdTest {

    /**
     * JUnit makes a new folder for each test, so every test starts from an untouched copy of the
     * example kernel.
     */
    @TempDir
    Path tmp;
    /**
     * This is the value the property had before the test, or null if it was unset. restore needs
     * the null case to clear the property instead of setting it.
     */
    private String old;
    private final Context ctx = new Context("");

    @BeforeEach
    void kernel() throws Exception {
        old = System.getProperty("standin.dir");
        System.setProperty("standin.dir", tmp.toString());
        Path kernel = Files.createDirectories(tmp.resolve("kernel"));
        // Each entry of the example kernel folder is copied, so the program works on the copy and
        // the examples folder stays as it is.
        for (Path file : Files.newDirectoryStream(Paths.get("examples/standin/kernel"))) {
            Files.copy(file, kernel.resolve(file.getFileName()));
        }
    }

    @AfterEach
    void restore() {
        // System.setProperty rejects a null value, so a property that was unset beforehand has to
        // be cleared.
        if (old == null) System.clearProperty("standin.dir"); else System.setProperty("standin.dir", old);
    }

    @Test
    void jpoDumpsThePathIdsOfEachOwnerOfTheVault() throws Exception {
        Path out = tmp.resolve("paths.txt");
        // $1 is replaced with the output path. The -p value "dbg:" shows up in front of every path
        // id in the file.
        Mql.run(ctx, "execute program DumpSemanticRelationsPathId -o $1 -p dbg:", out.toString());
        // owners in descending oid order; the PLMInstancePath of P-101 is no semantic relation
        assertEquals(List.of("eno:bo:A1000000000000000000000000000004__global__|dbg:1002.1.0.3",
                "eno:bo:A1000000000000000000000000000001__global__|dbg:1002.1.0.1|dbg:1002.1.0.2"),
                Files.readAllLines(out));
    }

    @Test
    void optionsAndConnectionErrors() throws Exception {
        Path out = tmp.resolve("paths.txt");
        // This instance is used for the direct mxMain calls that pass a connection explicitly.
        DumpSemanticRelationsPathId_mxJPO jpo = new DumpSemanticRelationsPathId_mxJPO();
        // missing -o, or a folder as output: help, nothing written
        Mql.run(ctx, "execute program DumpSemanticRelationsPathId -p x");
        Mql.run(ctx, "execute program DumpSemanticRelationsPathId -o $1", tmp.toString());
        assertFalse(Files.exists(out));
        // A null connection fails before anything is written, with a message about the missing
        // JDBC URL.
        assertEquals("Connection is not configured properly: JDBC URL is missing!",
                assertThrows(RuntimeException.class, () -> jpo.mxMain(ctx, null, "-o", out.toString())).getMessage());
        // An in-memory H2 database opens a real connection that the program rejects by driver.
        // Try-with-resources closes it after the check.
        try (Connection h2 = DriverManager.getConnection("jdbc:h2:mem:other")) {
            assertEquals("Unsupported Database - H2 JDBC Driver",
                    assertThrows(Exception.class, () -> jpo.mxMain(ctx, h2, "-o", out.toString())).getMessage());
        }
        assertFalse(Files.exists(out));
    }
}
