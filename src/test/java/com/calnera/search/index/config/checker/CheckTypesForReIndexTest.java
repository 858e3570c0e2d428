/*
 * Seeds a kernel with two Part objects, one Document and one Part Specification connection. It
 * compares a fixed old config with a modified new one through CheckTypesForReIndex.main and reads
 * the zipped logs that call writes. The detail log lists field changes, and the count log gives
 * per-type object counts from the kernel. The repair log holds update statements, which here skip
 * a type with no objects.
 */
package com.calnera.search.index.config.checker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import matrix.db.Context;
import matrix.db.kernel.Mql;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J4: types to re-index after a config change, counted in the kernel, with the repair MQL. */
class CheckTypesForReIndexTest {
    /**
     * Baseline config: Part uses the Material field and the Part Specification relationship uses
     * the Role field.
     */
    private static final String OLD = "<INDEXER><INDEXED-VAULTS names=\"vplm\">"
            + "<BOTYPE name=\"Part\" includes=\"partfields\"/>"
            + "<BOTYPEFIELDS name=\"partfields\"><FIELD name=\"Material\" select=\"attribute[Material]\" type=\"STRING,PARAMETRIC\"/></BOTYPEFIELDS>"
            + "<RELATIONSHIPTYPE name=\"Part Specification\" includes=\"specfields\"/>"
            + "<RELATIONSHIPTYPEFIELDS name=\"specfields\"><FIELD name=\"Role\" select=\"attribute[Role]\" type=\"STRING\"/></RELATIONSHIPTYPEFIELDS>"
            + "</INDEXED-VAULTS></INDEXER>";

    @TempDir
    Path tmp;
    private String old;
    private final Context ctx = new Context("");

    @BeforeEach
    void kernel() throws Exception {
        old = System.getProperty("standin.dir");
        System.setProperty("standin.dir", tmp.toString());
        Path kernel = Files.createDirectories(tmp.resolve("kernel"));
        // Kernel data in key=value blocks with a blank line between records: Part has P1 and P2,
        // Document has D1, and one Part Specification connection links P1 to D1.
        Files.writeString(kernel.resolve("type.txt"), "name=Part\n\nname=Document\n");
        Files.writeString(kernel.resolve("bus.txt"), "id=1.1\ntype=Part\nname=P1\nrevision=A\nvault=vplm\n\n"
                + "id=1.2\ntype=Part\nname=P2\nrevision=A\nvault=vplm\n\nid=1.3\ntype=Document\nname=D1\nrevision=1\nvault=vplm\n");
        Files.writeString(kernel.resolve("connection.txt"), "id=2.1\ntype=Part Specification\nfrom=1.1\nto=1.3\n");
        // Sets the trace path under the temporary directory; the zip is written beneath it in
        // sxi/check/__global__.
        Mql.run(ctx, "set env MX_TRACE_FILE_PATH $1", tmp.resolve("trace").toString());
    }

    @AfterEach
    void restore() throws Exception {
        // Puts the trace path back to the process environment value, or to empty when that is
        // unset.
        String env = System.getenv("MX_TRACE_FILE_PATH");
        Mql.run(ctx, "set env MX_TRACE_FILE_PATH $1", env == null ? "" : env);
        if (old == null) System.clearProperty("standin.dir"); else System.setProperty("standin.dir", old);
    }

    /** Runs the main on the two configs; the contents of the zipped logs by kind (detail, count, repair). */
    private Map<String, String> check(String newConfig) throws Exception {
        Path oldFile = Files.writeString(tmp.resolve("old.xml"), OLD);
        Path newFile = Files.writeString(tmp.resolve("new.xml"), newConfig);
        CheckTypesForReIndex.main(new String[] { oldFile.toString(), newFile.toString() });
        Map<String, String> logs = new HashMap<>();
        try (Stream<Path> files = Files.list(tmp.resolve("trace/sxi/check/__global__"))) {
            // Takes the first file whose name starts with CheckTypes_; each test makes one call
            // and so writes one.
            File zip = files.filter(p -> p.getFileName().toString().startsWith("CheckTypes_")).findFirst().get().toFile();
            try (ZipFile z = new ZipFile(zip)) {
                for (ZipEntry e : java.util.Collections.list(z.entries())) {
                    // Maps an entry name such as checktypes_count1.log to the key count by
                    // dropping the prefix, the digits and the extension.
                    String kind = e.getName().replaceAll("checktypes_([a-z]+)\\d+\\..*", "$1");
                    logs.put(kind, new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
        return logs;
    }

    @Test
    void changedFieldMarksItsTypeForReIndexing() throws Exception {
        Map<String, String> logs = check(OLD.replace("STRING,PARAMETRIC", "STRING"));
        assertTrue(logs.get("detail").contains("Field changed: Material"), logs.get("detail"));
        assertTrue(logs.get("detail").contains("type: \"STRING,PARAMETRIC\" -> \"STRING\""), logs.get("detail"));
        // Only Part has a changed field, so its two kernel objects give the count line BO 2 Part
        // and one update statement.
        assertEquals("MOD_OBJECT\tMQL_COUNT\tNAME\nBO\t\t2\t\tPart\n\n", logs.get("count"));
        assertEquals("update searchindex type \"Part\";\n\n", logs.get("repair"));
    }

    @Test
    void addedTypesWithoutObjectsAreCountedButNotRepaired() throws Exception {
        // Adds Document and Drawing as types and changes Role's select. Document has one object
        // and the connection type has one, so both get repair lines, while Drawing, with zero
        // objects, is counted but not repaired.
        Map<String, String> logs = check(OLD.replace("<RELATIONSHIPTYPE ",
                "<BOTYPE name=\"Document\" includes=\"partfields\"/><BOTYPE name=\"Drawing\" includes=\"partfields\"/>"
                        + "<RELATIONSHIPTYPE ").replace("attribute[Role]", "attribute[Role Name]"));
        assertTrue(logs.get("count").contains("ADD_OBJECT\tMQL_COUNT\tNAME\n"), logs.get("count"));
        assertTrue(logs.get("count").contains("BO\t\t1\t\tDocument\n"), logs.get("count"));
        assertTrue(logs.get("count").contains("BO\t\t0\t\tDrawing\n"), logs.get("count"));
        assertTrue(logs.get("count").contains("CO\t\t1\t\tPart Specification\n"), logs.get("count"));
        assertEquals("update searchindex type \"Document\";\n\nupdate searchindex relationship \"Part Specification\";\n\n",
                logs.get("repair"));
    }
}
