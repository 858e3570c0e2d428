/*
 * Writes config fragments into a temporary folder and runs TextScanner on a checker message,
 * expecting the name of the file that defines the message's field. A match ignores the case of the
 * name and spaces around the equals sign, and it respects the key. No match prints
 * FieldNotFoundInFiles, and a message without a field prints nothing.
 */
package com.calnera.search.index.config.checker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J3: find which config fragment defines a field (TextScanner). */
class TextScannerTest {

    @TempDir
    Path dir;

    /**
     * Captures what main prints and trims it, so an empty result means nothing but whitespace was
     * printed.
     */
    private String run(String message) throws Exception {
        PrintStream saved = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            TextScanner.main(new String[] { dir.toString(), message });
        } finally {
            System.setOut(saved);
        }
        return buf.toString().trim();
    }

    @Test
    void mainPrintsFragmentDefiningTheFieldOfAMessage() throws Exception {
        Files.writeString(dir.resolve("part-fields.xml"), "<BOTYPEFIELDS name=\"partfields\">\n"
                + "  <FIELD name = \"Material\" select=\"attribute[Material]\" type=\"STRING\"/>\n</BOTYPEFIELDS>\n");
        Files.writeString(dir.resolve("doc-fields.xml"), "<BOTYPEFIELDS name=\"docfields\">\n"
                + "  <FIELD name=\"Language\" select=\"attribute[Language]\" type=\"STRING\"/>\n</BOTYPEFIELDS>\n");
        // The message's upper-case MATERIAL matches name = "Material" despite the spaces around
        // the equals sign.
        assertEquals("part-fields.xml", run("ERROR!Field changed!FIELD NAME=\"MATERIAL\" key=\"\""));
        assertEquals("FieldNotFoundInFiles", run("WARNING!Field removed!<FIELD NAME=\"Colour\" key=\"\" select=\"x\"/>"));
        assertEquals("", run("no field in this message"));
    }

    @Test
    void keyOfTheMessageSelectsTheDefiningLine() throws Exception {
        Files.writeString(dir.resolve("a.xml"), "<FIELD name=\"logicalid\" select=\"logicalid\" type=\"IDENTIFIER\"/>\n");
        Files.writeString(dir.resolve("b.xml"), "<FIELD name=\"logicalid\" key=\"bo\" select=\"logicalid\" type=\"IDENTIFIER\"/>\n");
        assertEquals("b.xml", run("ERROR!Field changed!FIELD NAME=\"logicalid\" key=\"bo\""));
        // No fragment declares key ro, so even the unkeyed a.xml does not match.
        assertEquals("FieldNotFoundInFiles", run("ERROR!Field changed!FIELD NAME=\"logicalid\" key=\"ro\""));
    }

    @Test
    void folderWithoutFiles() throws Exception {
        Files.createDirectory(dir.resolve("sub"));
        // A folder holding only a subdirectory counts as having no files.
        assertEquals("NoFileUnderSearchingDir", new TextScanner(dir.toString()).scan("Material", ""));
    }
}
