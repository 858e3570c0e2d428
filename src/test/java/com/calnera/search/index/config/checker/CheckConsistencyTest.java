/*
 * Writes an old config, a new config and an ignore file, runs CheckConsistency.main on them and
 * checks the comparison log it writes. The tests show that a changed field type is an error, while
 * added, removed and re-keyed fields are warnings whatever the ignore file says. Configs with no
 * vault in common produce only the header.
 */
package com.calnera.search.index.config.checker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J2: compare two indexing configs (CheckConsistency). */
class CheckConsistencyTest {

    @TempDir
    Path dir;

    /**
     * Two field lines reused by the tests; each ends in a newline so they join into one fields
     * block.
     */
    private static final String TITLE = "<FIELD name=\"Title\" select=\"attribute[Title]\" type=\"STRING\"/>\n";
    private static final String MATERIAL = "<FIELD name=\"Material\" select=\"attribute[Material]\" type=\"STRING,PARAMETRIC\"/>\n";

    /**
     * Returns the whole log file; the fourth argument is the output path that main writes to.
     */
    private String compare(String oldXml, String newXml, String ignoreXml) throws Exception {
        Path oldCfg = Files.writeString(dir.resolve("old.xml"), oldXml);
        Path newCfg = Files.writeString(dir.resolve("new.xml"), newXml);
        Path ignore = Files.writeString(dir.resolve("ignore.xml"), ignoreXml);
        Path out = dir.resolve("out.log");
        CheckConsistency.main(new String[] { oldCfg.toString(), newCfg.toString(), ignore.toString(), out.toString() });
        return Files.readString(out);
    }

    @Test
    void mainReportsChangedField() throws Exception {
        // Only Material's type changes, so the log names Material and never Title.
        String log = compare(CheckErrorTest.config(TITLE + MATERIAL, null),
                CheckErrorTest.config(TITLE + MATERIAL.replace("STRING,PARAMETRIC", "STRING"), null), "<IGNORE/>");
        assertTrue(log.startsWith("*************Two config comparision result******************\n1st Config: "), log);
        assertTrue(log.contains("\nVAULT: pattern=\"vplm\"\n"), log);
        assertTrue(log.contains("ERROR!Field changed!FIELD NAME=\"Material\" key=\"\"\nold:  type=\"STRING,PARAMETRIC\" sdcRule=\"\"\nnew:  type=\"STRING\" sdcRule=\"\""), log);
        assertFalse(log.contains("Title"), log);
    }

    @Test
    void addedRemovedAndKeyedFieldsAreReportedEvenWhenIgnored() throws Exception {
        String weight = "<FIELD name=\"Weight\" select=\"attribute[Weight]\" type=\"REAL\"/>\n";
        // Adding key=bo to Title makes it a different field, so the keyed Title is reported as
        // added and the unkeyed one as removed; Weight is still reported as added although the
        // ignore file lists it.
        String log = compare(CheckErrorTest.config(TITLE + MATERIAL, null),
                CheckErrorTest.config(TITLE.replace("/>", " key=\"bo\"/>") + weight, null),
                "<IGNORE><FIELD name=\"Weight\" type=\"REAL\"/></IGNORE>");
        assertTrue(log.contains("WARNING!Field added!<FIELD NAME=\"Weight\" key=\"\" select=\"attribute[Weight]\"/>"), log);
        assertTrue(log.contains("WARNING!Field added!<FIELD NAME=\"Title\" key=\"bo\" select=\"attribute[Title]\"/>"), log);
        assertTrue(log.contains("WARNING!Field removed!<FIELD NAME=\"Title\" key=\"\" select=\"attribute[Title]\"/>"), log);
        assertTrue(log.contains("WARNING!Field removed!<FIELD NAME=\"Material\" key=\"\" select=\"attribute[Material]\"/>"), log);
        assertFalse(log.contains("ERROR!"), log);
    }

    @Test
    void onlyVaultsOfBothConfigsAreCompared() throws Exception {
        // The new config's vault no longer matches vplm, so the log holds only the header and the
        // two paths.
        String log = compare(CheckErrorTest.config(TITLE, null),
                CheckErrorTest.config(MATERIAL, null).replace("names=\"vplm\"", "names=\"eService Production\""), "<IGNORE/>");
        assertEquals("*************Two config comparision result******************\n1st Config: " + dir.resolve("old.xml")
                + "\n2nd Config: " + dir.resolve("new.xml") + "\n", log);
    }
}
