package com.calnera.search;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calnera.search.index.config.Config;
import com.calnera.search.index.impl.IndexerImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import matrix.db.Context;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J14 with indexed security: XLSearch over the documents of the full indexing (the example config, indexed security
 * on), the objects' access lists (mxov) joined with the access-list documents (mxentry) the user's vectors match.
 */
class IndexedSecuritySearchTest {

    @TempDir
    static Path tmp;

    private static String old;

    @BeforeAll
    static void index() throws Exception {
        old = System.getProperty("standin.dir");
        // Points standin.dir at copies under the temp dir, so the run works on copies rather than
        // the files in examples/.
        System.setProperty("standin.dir", tmp.resolve("standin").toString());
        for (String[] copy : new String[][] { { "examples/standin/kernel", "standin/kernel" },
                { "examples/config/cloudview/localhost", "standin/cloudview/localhost" } }) {
            // Rebuilds the expected layout: the kernel data, and the localhost cloudview config
            // under standin/.
            Path to = Files.createDirectories(tmp.resolve(copy[1]));
            try (Stream<Path> files = Files.list(Path.of(copy[0]))) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    Files.copy(f, to.resolve(f.getFileName()));
                }
            }
        }
        Path config = tmp.resolve("indexing-config.xml");
        // Inserts a DATASETS element pointing at the temp dir, placed just before SUGGEST.
        Files.writeString(config, Files.readString(Path.of("examples/config/indexing-config.xml"))
                .replace("<SUGGEST", "<DATASETS path=\"" + tmp + "\"/>\n  <SUGGEST"));
        Context ctx = new Context("");
        IndexerImpl indexer = new IndexerImpl();
        indexer.setIndexProperty(ctx, new String[] { "file", config.toString() });
        // One full indexing run serves every test, since the temp dir and setup are static.
        indexer.startIndexing(ctx, new String[] { "full", "vplm", "", "false", "false", "false" });
    }

    @AfterAll
    static void restore() {
        Config.flush(new Context(""));
        // If the property was unset before, it is cleared rather than set to null.
        if (old == null) {
            System.clearProperty("standin.dir");
        } else {
            System.setProperty("standin.dir", old);
        }
    }

    private static String[] found(String user, String role, String text) throws Exception {
        Context ctx = new Context("");
        ctx.setUser(user);
        ctx.setRole(role);
        // The cache is reset on each call, so every user and role is searched afresh.
        AdvSearch search = SearchFactory.createSearch(ctx);
        ((XLSearch) search).resetCache(ctx);
        SearchResult result = search.search(ctx, new SearchRefinement[] { new TextRefinement(text) }, 0);
        // No result means no hits.
        if (result == null) {
            return new String[0];
        }
        // Every match fits in the first page, so the total equals the records returned.
        assertEquals(result.getRecords().length, result.getTotalCount());
        return Arrays.stream(result.getRecords()).map(SearchRecord::getPhysId).sorted().toArray(String[]::new);
    }

    @Test
    void aUserInTheObjectsAccessListsFindsThem() throws Exception {
        assertArrayEquals(new String[] { "A1000000000000000000000000000001", "A1000000000000000000000000000003" },
                found("alice", null, "steel"));
        // a security context (role.organization.project): its vectors expand to the entries granting "any" there
        assertEquals(5, found("alice", "ctx::Designer.Acme.Engines", "*").length);
    }

    @Test
    void aRefinementOnAConfigFieldAndTheTagsOfItsSixw() throws Exception {
        // the objects carry attribute[Material]; the deployed rules give it the field's indexed name XLSearch queries
        Context ctx = new Context("");
        ctx.setUser("alice");
        AdvSearch search = SearchFactory.createSearch(ctx);
        SearchResult result = search.search(ctx, new SearchRefinement[] { new AttributeRefinement("Material", "Steel") }, 0);
        assertArrayEquals(new String[] { "A1000000000000000000000000000001", "A1000000000000000000000000000003" },
                Arrays.stream(result.getRecords()).map(SearchRecord::getPhysId).sorted().toArray(String[]::new));
        // PartNumber's sixw ds6wg:partNumber: one tag dimension, a value per Part
        TagDimension[] tags = search.getTagDimensions(ctx, new SearchRefinement[] { new TextRefinement("*") }, true);
        assertEquals(1, tags.length);
        assertEquals(3, tags[0].getRecordCount().length);
    }

    @Test
    void accessIsDeniedOutsideTheGrantingEntries() throws Exception {
        // in no access list: not even the objects' default access list (both dov and iov are set)
        assertEquals(0, found("dave", null, "*").length);
        // an entry whose pass is "no" grants nothing
        assertEquals(0, found("carol", null, "*").length);
        // granted by the parts' access list only
        assertArrayEquals(new String[] { "A1000000000000000000000000000001", "A1000000000000000000000000000002",
                "A1000000000000000000000000000003" }, found("bob", null, "*"));
    }
}
