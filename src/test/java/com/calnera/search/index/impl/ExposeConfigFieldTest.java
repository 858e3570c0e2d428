/*
 * Checks how a field of the installed indexing config is reported, both by ExposeConfigField.main
 * and by the JPO method mxMain run through MQL, against kernel files written fresh for each test.
 */
package com.calnera.search.index.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.search.index.config.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import matrix.db.Context;
import matrix.db.kernel.Mql;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J6: how a field of the installed config is indexed, by the main and by the JPO. */
class ExposeConfigFieldTest {
    /**
     * Command prefix: the field name is appended, and '*' asks for every field.
     */
    private static final String JPO = "execute program com.calnera.search.index.impl.ExposeConfigField -method mxMain ";

    @TempDir
    Path tmp;
    private String old;
    private final Context ctx = new Context("");

    @BeforeEach
    void installedConfig() throws Exception {
        old = System.getProperty("standin.dir");
        System.setProperty("standin.dir", tmp.toString());
        // Minimal kernel of one vault, two types and one relationship, written as name=value
        // records.
        Path kernel = Files.createDirectories(tmp.resolve("kernel"));
        Files.writeString(kernel.resolve("vault.txt"), "name=vplm\n");
        Files.writeString(kernel.resolve("type.txt"), "name=Part\nattribute=Material\n\nname=Document\n");
        Files.writeString(kernel.resolve("relationship.txt"), "name=Part Specification\n");
        // The config goes into the system setting SearchIndexDefault, and Config.flush drops any
        // cached config so the next read sees it.
        Mql.run(ctx, "set system $1 $2", "SearchIndexDefault",
                Files.readString(Paths.get("examples/config/indexing-config.xml")));
        Config.flush(ctx);
    }

    @AfterEach
    void restore() {
        // Flushed again so the config cached by this test does not carry over into other tests.
        Config.flush(ctx);
        if (old == null) System.clearProperty("standin.dir"); else System.setProperty("standin.dir", old);
    }

    @Test
    void mainPrintsHowTheFieldIsIndexed() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // main prints to System.out, so the output is captured here and the stream is restored in
        // finally even when main throws.
        System.setOut(new PrintStream(buffer, true));
        try {
            ExposeConfigField.main(new String[] { "PartNumber" });
        } finally {
            System.setOut(out);
        }
        // The printed line ends with the lowercased field name.
        assertTrue(buffer.toString().trim().endsWith("partnumber"), buffer.toString());
    }

    @Test
    void jpoListsAllFieldsOrWarnsOnUnknownOne() throws Exception {
        String all = Mql.run(ctx, JPO + "'*'");
        assertTrue(all.contains("material --> material\n"), all);
        assertTrue(all.contains("documentkind --> documentkind\n"), all);
        // An unknown field yields exactly this warning text, not an exception.
        assertEquals("Warning: field not found!", Mql.run(ctx, JPO + "Colour"));
    }
}
