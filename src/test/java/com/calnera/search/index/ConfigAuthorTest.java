/*
 * Runs the ConfigAuthor tool in a child JVM with its own working directory, because the tool
 * writes its logs there, then checks the log text. Given one config, the tool writes a health
 * check; given two, it writes a field comparison plus a health check of each. Both tests build
 * their configs from one XML template. The template has a part field group that each test fills
 * and a fixed document group holding Title.
 */
package com.calnera.search.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J1/J2, older tool: ConfigAuthor writes its logs into the working directory, so it runs in a child JVM. */
class ConfigAuthorTest {

    @TempDir
    Path dir;

    private static String config(String fields) {
        // Title is always in docfields, so a Title passed in fields appears twice in the config,
        // and Title is the same in any two compared configs.
        return "<INDEXER>\n<SERVER host=\"localhost\" baseport=\"19000\"/>\n<INDEXED-VAULTS names=\"vplm\">\n"
                + "<BOTYPEFIELDS name=\"partfields\">\n" + fields + "</BOTYPEFIELDS>\n"
                + "<BOTYPEFIELDS name=\"docfields\">\n<FIELD name=\"Title\" select=\"attribute[Title]\" type=\"STRING\"/>\n</BOTYPEFIELDS>\n"
                + "</INDEXED-VAULTS>\n</INDEXER>\n";
    }

    private String runIn(Path work, String prefix, String... args) throws Exception {
        Files.createDirectories(work);
        // The child uses the same java executable and class path as the test JVM, with
        // ConfigAuthor as its main class.
        List<String> cmd = new java.util.ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), ConfigAuthor.class.getName()));
        cmd.addAll(List.of(args));
        // Standard error is merged into child.out, so if the exit-code assertion fails it shows
        // everything the child printed; each call overwrites that file.
        Process p = new ProcessBuilder(cmd).directory(work.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("child.out").toFile()).start();
        assertEquals(0, p.waitFor(), Files.readString(dir.resolve("child.out")));
        try (Stream<Path> files = Files.list(work)) {
            // The first file in the working directory whose name starts with the prefix is taken
            // as the log; orElseThrow fails the test if the tool wrote none.
            Path log = files.filter(f -> f.getFileName().toString().startsWith(prefix)).findFirst().orElseThrow();
            return Files.readString(log);
        }
    }

    @Test
    void singleConfigReportsDuplicateFieldUnderOtherIssues() throws Exception {
        // This Title in partfields, together with the one in docfields, makes the duplicate.
        Path cfg = Files.writeString(dir.resolve("c.xml"),
                config("<FIELD name=\"Title\" select=\"attribute[Title]\" type=\"STRING\"/>\n"));
        String log = runIn(dir.resolve("one"), "single_config_healthcheck_", cfg.toString());
        assertTrue(log.startsWith("*************Single config health check******************\nConfig: " + cfg), log);
        assertTrue(log.contains("####### Other Issues ###################################\nWARNING: duplicate FIELD in XML config: Title"), log);
    }

    @Test
    void twoConfigsListOnlyAddedRemovedAndChangedFields() throws Exception {
        String material = "<FIELD name=\"Material\" select=\"attribute[Material]\" type=\"STRING,PARAMETRIC\"/>\n";
        Path oldCfg = Files.writeString(dir.resolve("old.xml"),
                config(material + "<FIELD name=\"Weight\" select=\"attribute[Weight]\" type=\"REAL\"/>\n"));
        Path newCfg = Files.writeString(dir.resolve("new.xml"),
                config(material.replace("STRING,PARAMETRIC", "STRING") + "<FIELD name=\"Colour\" select=\"attribute[Colour]\" type=\"STRING\"/>\n"));
        String log = runIn(dir.resolve("two"), "Compare_two_configs_", oldCfg.toString(), newCfg.toString());
        // The sections are cut at their headers, so the log has to list them in this order; a
        // missing header makes indexOf return -1 and substring throw.
        String introduced = log.substring(log.indexOf("FIELDS INTRODUCED"), log.indexOf("FIELDS NOT EXIST"));
        String removed = log.substring(log.indexOf("FIELDS NOT EXIST"), log.indexOf("FIELDS PROPERTIES"));
        String changed = log.substring(log.indexOf("FIELDS PROPERTIES"));
        assertTrue(introduced.contains("<Field name=\"Colour\""), log);
        // Title is in both configs and Material only changed its type, so neither counts as
        // introduced.
        assertFalse(introduced.contains("\"Title\"") || introduced.contains("\"Material\""), log);
        assertTrue(removed.contains("<Field name=\"Weight\""), log);
        // Material went from STRING,PARAMETRIC to STRING and is listed first, with its old line.
        assertTrue(changed.startsWith("FIELDS PROPERTIES(type,ramBased,fts) CHANGED IN THE SECOND CONFIG*******\n\nFIELD name=\"Material\"\n\n"
                + "old:  <Field name=\"Material\", key=\"\", selectable=\"attribute[Material]\", type=\"STRING,PARAMETRIC\""), log);
        assertTrue(changed.contains("new:  <Field name=\"Material\", key=\"\", selectable=\"attribute[Material]\", type=\"STRING\","), log);
        assertFalse(changed.contains("Title"), log);
        assertEquals(3, new File(dir.resolve("two").toString()).list().length); // compare log + one health check per config
    }
}
