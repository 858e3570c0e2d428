/*
 * Tests UpdateMetaValues_mxJPO, which reads a '|'-separated file of document URIs and values and
 * sets one named meta, given with -m, on each listed document. Setup points "standin.dir" at the
 * temp folder, creates an empty kernel folder, stores the indexing config, calls Config.flush and
 * pushes a single document P100 whose name meta is P-100. storedDocument concatenates every file
 * under cloudview/localhost/documents, so the tests can search the engine's copy of the document
 * as text. The cases are a successful patch, a line without a URI, a missing -m and a missing
 * file.
 */
package com.calnera.search.indexing.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.search.connection.CVClientsCreator;
import com.calnera.search.index.config.Config;
import com.exalead.papi.helper.Document;
import com.exalead.papi.helper.PushAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;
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

/** J26: the JPO patches one meta of the documents listed in a CSV file. */
class UpdateMetaValuesTest {
    /**
     * This is the URI of the only document pushed: "eno:bo:" plus the physical id plus the tenant
     * suffix.
     */
    private static final String P100 = "eno:bo:A1000000000000000000000000000001__global__";

    @TempDir
    Path tmp;
    private String old;
    private final Context ctx = new Context("");

    @BeforeEach
    void engineWithDocuments() throws Exception {
        old = System.getProperty("standin.dir");
        System.setProperty("standin.dir", tmp.toString());
        // Only the kernel folder is created here. Unlike the other update tests, no example kernel
        // files are copied.
        Files.createDirectories(tmp.resolve("kernel"));
        Mql.run(ctx, "set system $1 $2", "SearchIndexDefault",
                Files.readString(Paths.get("examples/config/indexing-config.xml")));
        Config.flush(ctx);
        PushAPI papi = CVClientsCreator.newInstance("__global__").makePAPIClient("localhost", 19002, "default", false, 0);
        Document doc = new Document(P100);
        doc.addMeta("name", "P-100");
        papi.addDocument(doc);
    }

    @AfterEach
    void restore() {
        Config.flush(ctx);
        if (old == null) System.clearProperty("standin.dir"); else System.setProperty("standin.dir", old);
    }

    private String storedDocument() throws Exception {
        StringBuilder all = new StringBuilder();
        // This relies on the documents folder existing after the push in setUp, because
        // File.listFiles returns null for a missing folder.
        for (File f : tmp.resolve("cloudview/localhost/documents").toFile().listFiles()) {
            all.append(Files.readString(f.toPath()));
        }
        return all.toString();
    }

    private Path csv(String text) throws Exception {
        // Each call overwrites metas.csv and returns its path.
        return Files.writeString(tmp.resolve("metas.csv"), text);
    }

    @Test
    void patchesTheMetaOfTheListedDocuments() throws Exception {
        // The first line gives P100 two values, Urgent and Reviewed. The second line lists P100
        // again with no value.
        Path csv = csv(P100 + "|Urgent|Reviewed\n" + P100 + "\n");
        UpdateMetaValues_mxJPO.mxMain(ctx, new String[] { "-f", csv.toString(), "-m", "reviewstatus" });
        String doc = storedDocument();
        // The checks look for "=" plus each string, so the meta name and both values must all
        // appear in the stored text.
        assertTrue(doc.contains("=reviewstatus") && doc.contains("=Urgent") && doc.contains("=Reviewed"), doc);
        assertTrue(doc.contains("=P-100"), "other metas stay");
    }

    @Test
    void aLineWithoutUriFails() throws Exception {
        // The first field, the URI, is empty on this line.
        Path csv = csv("|Urgent\n");
        assertThrows(RuntimeException.class,
                () -> UpdateMetaValues_mxJPO.mxMain(ctx, new String[] { "-f", csv.toString(), "-m", "reviewstatus" }));
    }

    @Test
    void missingRequiredOptionPrintsUsageAndChangesNothing() throws Exception {
        Path csv = csv(P100 + "|Urgent\n");
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // stderr is swapped so the usage output can be checked. The finally block restores it even
        // if mxMain throws.
        System.setErr(new PrintStream(buffer, true));
        try {
            UpdateMetaValues_mxJPO.mxMain(ctx, new String[] { "-f", csv.toString() });
        } finally {
            System.setErr(err);
        }
        // Only the first printed line is compared, because usage text may follow the error
        // message.
        assertEquals("Missing required option: m", buffer.toString().lines().findFirst().orElse(""));
        // The usage path must leave the stored document without the value from the file.
        assertFalse(storedDocument().contains("Urgent"));
    }

    @Test
    void aMissingFileFails() {
        assertThrows(RuntimeException.class, () -> UpdateMetaValues_mxJPO.mxMain(ctx,
                new String[] { "-f", tmp.resolve("none.csv").toString(), "-m", "reviewstatus" }));
    }
}
