package matrix.db.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The kernel's answers to queries the indexing code sends (type hierarchy, hidden-type exclusion), and refusals. */
class MqlIndexingQueriesTest {
    @TempDir
    Path tmp;
    private String old;
    private final Context ctx = new Context("");

    @BeforeEach
    void kernel() throws Exception {
        old = System.getProperty("standin.dir");
        System.setProperty("standin.dir", tmp.toString());
        Path kernel = Files.createDirectories(tmp.resolve("kernel"));
        Files.writeString(kernel.resolve("type.txt"), "name=Part\n\nname=Drawing\nderived=Part\nhidden=true\n");
        Files.writeString(kernel.resolve("bus.txt"), "id=1.1\ntype=Part\nname=P1\nrevision=A\nvault=vplm\n\n"
                + "id=1.2\ntype=Drawing\nname=D1\nrevision=A\nvault=vplm\n\nid=1.3\ntype=Drawing\nname=D2\nrevision=A\nvault=vplm\n");
    }

    @AfterEach
    void restore() {
        if (old == null) System.clearProperty("standin.dir"); else System.setProperty("standin.dir", old);
    }

    @Test
    void typeHierarchySelect() throws Exception {
        // IndexingUtils.buildTypeHierarchy: name|hidden[|parent]
        assertEquals("Part|FALSE\nDrawing|TRUE|Part", Mql.run(ctx, "list type $1 select $2 $3 $4 dump $5",
                "*", "name", "hidden", "derived", "|"));
    }

    @Test
    void hiddenTypeWhereClause() throws Exception {
        // ValidateIndexXL: objects of hidden types are left out of the expected count
        String query = "eval expression '$1' on temp query bus '$2' '$3' '$4' vault '$5' where \"$6\"";
        assertEquals("2", Mql.run(ctx, query, "count true", "Drawing", "*", "*", "vplm", "(type.hidden==TRUE)"));
        assertEquals("0", Mql.run(ctx, query, "count true", "Part", "*", "*", "vplm", "(type.hidden==TRUE)"));
    }

    @Test
    void unknownCommandIsRefused() {
        MatrixException e = assertThrows(MatrixException.class, () -> Mql.run(ctx, "frobnicate bus 1.1"));
        assertTrue(e.getMessage().contains("unknown MQL command"), e.getMessage());
    }
}
