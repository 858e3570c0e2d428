/*
 * Builds small indexing configs in memory, writes them with an optional ignore file, runs
 * CheckError.main and checks either the health-check log or the exception message. The tests cover
 * a clean config, duplicate selects, same-named fields with differing definitions, inconsistent
 * sixw settings, invalid attribute values and fields, and failures on missing or empty input or an
 * existing output file.
 */
package com.calnera.search.index.config.checker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J1: check one indexing config (CheckError -> ConfigCheckerInternal). */
class CheckErrorTest {

    @TempDir
    Path dir;

    /**
     * Builds a config with one vault, vplm, and one Part type whose fields block gets boFields; a
     * relationship fields block is added only when relFields is not null.
     */
    static String config(String boFields, String relFields) {
        return "<INDEXER>\n<SERVER host=\"localhost\" baseport=\"19000\"/>\n<INDEXED-VAULTS names=\"vplm\">\n"
                + "<BOTYPE name=\"Part\" includes=\"partfields\"/>\n"
                + "<BOTYPEFIELDS name=\"partfields\">\n" + boFields + "</BOTYPEFIELDS>\n"
                + (relFields == null ? "" : "<RELATIONSHIPTYPEFIELDS name=\"relfields\">\n" + relFields + "</RELATIONSHIPTYPEFIELDS>\n")
                + "</INDEXED-VAULTS>\n</INDEXER>\n";
    }

    /**
     * When ignoreXml is null no ignore file is written, yet its path is still passed to main.
     */
    private String check(String configXml, String ignoreXml) throws Exception {
        Path cfg = Files.writeString(dir.resolve("config.xml"), configXml);
        Path ignore = dir.resolve("ignore.xml");
        if (ignoreXml != null) {
            Files.writeString(ignore, ignoreXml);
        }
        Path out = dir.resolve("out.log");
        // Deletes any earlier log first, since checkError fails when the output file already
        // exists.
        Files.deleteIfExists(out);
        CheckError.main(new String[] { cfg.toString(), ignore.toString(), out.toString() });
        return Files.readString(out);
    }

    @Test
    void mainWritesHealthCheckOfValidConfig() throws Exception {
        String log = check(config("<FIELD name=\"PartNumber\" select=\"attribute[Part Number]\" type=\"STRING\"/>\n",
                "<FIELD name=\"Role\" select=\"attribute[Role]\" type=\"STRING\"/>\n"), null);
        assertTrue(log.startsWith("*************Single config health check"), log);
        // The vault line shows the names value with a leading space inside the quotes.
        assertTrue(log.contains("VAULT pattern=\" vplm\""), log);
        assertFalse(log.contains("ERROR!") || log.contains("WARNING!"), log);
    }

    @Test
    void duplicateSelectIsWarnedUnlessOneFieldIsIgnored() throws Exception {
        String fields = "<FIELD name=\"Title\" select=\"attribute[Title]\" type=\"STRING\"/>\n"
                + "<FIELD name=\"TitleFacet\" select=\"attribute[Title]\" type=\"STRING,PARAMETRIC\"/>\n";
        // Both fields select attribute[Title], so each gets its own duplicate-select warning, and
        // the select is shown without the attribute[] wrapper.
        String log = check(config(fields, null), null);
        assertTrue(log.contains("WARNING!Duplicate SELECT attribute!select=\"Title\"!<Field name=\"Title\""), log);
        assertTrue(log.contains("WARNING!Duplicate SELECT attribute!select=\"Title\"!<Field name=\"TitleFacet\""), log);

        // Ignoring one of the two fields by name and type removes the warning for both.
        log = check(config(fields, null), "<IGNORE><FIELD name=\"TitleFacet\" type=\"STRING,PARAMETRIC\"/></IGNORE>");
        assertFalse(log.contains("WARNING!"), log);
    }

    @Test
    void sameFieldNameIsAnErrorOnlyWhenDefinitionsDiffer() throws Exception {
        String bo = "<FIELD name=\"Owner2\" select=\"attribute[Owner2]\" type=\"STRING\"/>\n";
        // Owner2 is defined on the business type as STRING and on the relationship as INTEGER with
        // the same select, which is an error naming both types.
        String log = check(config(bo, "<FIELD name=\"Owner2\" select=\"attribute[Owner2]\" type=\"INTEGER\"/>\n"), null);
        assertTrue(log.contains("ERROR!Inconsistent FIELD definition!FIELD NAME=\"Owner2\"!<Field name=\"Owner2\", key=\"\", selectable=\"attribute[Owner2]\", type=\"STRING\""), log);
        assertTrue(log.contains("type=\"INTEGER\""), log);

        // With a different select but the same type, no error is reported.
        log = check(config(bo, "<FIELD name=\"Owner2\" select=\"to.attribute[Owner2]\" type=\"STRING\"/>\n"), null);
        assertFalse(log.contains("ERROR!"), log);
    }

    @Test
    void sixwSharedWithOtherSettingsIsAnErrorUnlessTheTagIsIgnored() throws Exception {
        String fields = "<FIELD name=\"Label1\" select=\"attribute[A]\" type=\"STRING\" ramBased=\"true\" sixw=\"ds6w:label\"/>\n"
                + "<FIELD name=\"Label2\" select=\"attribute[B]\" type=\"STRING\" sixw=\"ds6w:label\"/>\n";
        // Label1 is ram-based and Label2 is not, so both fields sharing ds6w:label are reported,
        // each with its own settings.
        String log = check(config(fields, null), null);
        assertTrue(log.contains("ERROR!Inconsistent DS6W field!sixw=\"ds6w:label\" type=\"STRING\" ramBased=\"true\" fts=\"true\"!Field name=\"Label1\""), log);
        assertTrue(log.contains("ERROR!Inconsistent DS6W field!sixw=\"ds6w:label\" type=\"STRING\" ramBased=\"false\" fts=\"true\"!Field name=\"Label2\""), log);

        // an ignored TAG counts as ram-based for every field carrying it
        log = check(config(fields, null), "<IGNORE><TAG sixw=\"ds6w:label\"/></IGNORE>");
        assertFalse(log.contains("ERROR!"), log);

        // a differing type is still reported
        log = check(config(fields.replace("type=\"STRING\" sixw", "type=\"INTEGER\" sixw"), null), "<IGNORE><TAG sixw=\"ds6w:label\"/></IGNORE>");
        assertTrue(log.contains("type=\"INTEGER\" ramBased=\"true\" fts=\"true\"!Field name=\"Label2\""), log);
    }

    @Test
    void invalidConfigsAreRejected() throws Exception {
        String ok = "<FIELD name=\"PartNumber\" select=\"attribute[Part Number]\" type=\"STRING\"/>\n";
        // Each change to a valid config makes the check throw: a baseport below the range, a
        // non-integer baseport, an invalid ramBased value, the reserved name mxid, a missing or
        // unknown type, and a taxonomy without a select.
        assertEquals("SERVER:baseport value <<80>> out of range: min <<1024>> max <<65535>>",
                assertThrows(Exception.class, () -> check(config(ok, null).replace("19000", "80"), null)).getMessage());
        assertTrue(assertThrows(Exception.class, () -> check(config(ok, null).replace("19000", "x"), null))
                .getMessage().contains("expects integer value. Detected value: x"));
        assertTrue(assertThrows(Exception.class, () -> check(config(ok.replace("/>", " ramBased=\"yes\"/>"), null), null))
                .getMessage().contains("Valid values for attribute:ramBased"));
        assertEquals("Declaration of field name 'mxid' is forbidden, used internally.",
                assertThrows(Exception.class, () -> check(config(ok.replace("PartNumber", "mxid"), null), null)).getMessage());
        assertEquals("Missing type for field <<PartNumber>>",
                assertThrows(Exception.class, () -> check(config(ok.replace(" type=\"STRING\"", ""), null), null)).getMessage());
        assertEquals("unexpected FIELD::type value <<TEXT>>",
                assertThrows(Exception.class, () -> check(config(ok.replace("STRING", "TEXT"), null), null)).getMessage());
        assertEquals("Missing select for taxonomy <<Family>>",
                assertThrows(Exception.class, () -> check(config("<TAXONOMY name=\"Family\"/>\n", null), null)).getMessage());
        // Declaring the partfields block a second time is rejected as a duplicate.
        String twice = config(ok, null).replace("</BOTYPEFIELDS>", "</BOTYPEFIELDS>\n<BOTYPEFIELDS name=\"partfields\">" + ok + "</BOTYPEFIELDS>");
        assertEquals("duplicate <BOTYPEFIELDS name = partfields> ITEM in XML config",
                assertThrows(Exception.class, () -> check(twice, null)).getMessage());
    }

    @Test
    void missingEmptyConfigOrExistingLogFail() throws Exception {
        Path out = Files.writeString(dir.resolve("exists.log"), "");
        // Calls checkError directly with an empty ignore path; out already exists, which the third
        // case relies on.
        assertTrue(assertThrows(Exception.class, () -> CheckError.checkError(dir.resolve("nope.xml").toString(), "", out.toString()))
                .getMessage().startsWith("main config file not found: "));
        Path empty = Files.writeString(dir.resolve("empty.xml"), "");
        assertEquals("config file is empty.",
                assertThrows(Exception.class, () -> CheckError.checkError(empty.toString(), "", out.toString())).getMessage());
        Path cfg = Files.writeString(dir.resolve("c.xml"), config("", null));
        // The config is valid but the output file exists, so creating it fails.
        assertTrue(assertThrows(Exception.class, () -> CheckError.checkError(cfg.toString(), "", out.toString()))
                .getMessage().startsWith("Failed to create file: "));
        // Passing only the config path makes main throw IOException.
        assertThrows(java.io.IOException.class, () -> CheckError.main(new String[] { cfg.toString() }));
    }
}
