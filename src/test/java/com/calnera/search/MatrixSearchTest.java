/*
 * Runs the database-backed searches, plain and case-sensitive, against a fresh copy of the example
 * kernel data in a temporary directory named by the "standin.dir" property. Each test gets its own
 * copy and a context with the example indexing config installed. Each test then checks either the
 * where clause a refinement array builds or the ids a search returns. The helpers sort ids, so
 * result order matters only where a test reads a record by its position.
 */
package com.calnera.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.search.index.config.Config;
import com.calnera.search.index.impl.IndexerImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import matrix.db.Context;
import matrix.db.Query;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J16: the database-only searches over the kernel stand-in's example objects (examples/standin/kernel). */
class MatrixSearchTest {

    /**
     * Ids of the example objects the assertions expect: the Parts P100, P101 and P102 and the
     * Document D201, compared as strings after sorting.
     */
    private static final String P100 = "1001.1.1.1", P101 = "1001.1.1.2", P102 = "1001.1.1.3", D201 = "1001.1.1.5";

    @TempDir
    Path tmp;

    private String old;
    private Context ctx;
    private MatrixSearch search;
    private CaseSensitiveMatrixSearch cs;

    @BeforeEach
    void setUp() throws Exception {
        // The previous value is kept so that tearDown can put it back, since system properties are
        // shared by the whole JVM.
        old = System.getProperty("standin.dir");
        System.setProperty("standin.dir", tmp.toString());
        // Files.copy throws if a target already exists, which cannot happen here because TempDir
        // gives each test a new directory.
        Path kernel = Files.createDirectories(tmp.resolve("kernel"));
        try (Stream<Path> files = Files.list(Path.of("examples/standin/kernel"))) {
            // A Stream is not Iterable, so its iterator method reference is cast to Iterable for
            // the for-each loop; the try-with-resources closes the directory listing.
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, kernel.resolve(f.getFileName()));
            }
        }
        ctx = new Context("");
        ctx.setUser("alice");
        // The indexing config is installed from the example file before either search is built.
        new IndexerImpl().setIndexProperty(ctx, new String[] { "file", "examples/config/indexing-config.xml" });
        search = new MatrixSearch(ctx);
        // A limit of 100 leaves the searches here uncut; only the last test lowers it.
        search.setFindLimit(100);
        // This search takes its context through setContext instead of its constructor, and that
        // call has to come before any search or buildQuery.
        cs = new CaseSensitiveMatrixSearch();
        cs.setContext(ctx);
        cs.setFindLimit(100);
    }

    @AfterEach
    void tearDown() {
        // Config is flushed for ctx before the property is restored, so the next test does not
        // start with this test's configuration.
        Config.flush(ctx);
        // System.setProperty rejects a null value, so a property that was unset is restored by
        // clearing it.
        if (old == null) {
            System.clearProperty("standin.dir");
        } else {
            System.setProperty("standin.dir", old);
        }
    }

    /**
     * Varargs helper; refs() with no arguments gives the empty array used to ask for dimensions
     * over all objects.
     */
    private static SearchRefinement[] refs(SearchRefinement... r) {
        return r;
    }

    private static String ids(SearchResult result) {
        // Ids are sorted before joining, so the comparison does not depend on the order the search
        // returns.
        return String.join(",", Arrays.stream(result.getRecords()).map(SearchRecord::getId).sorted().toArray(String[]::new));
    }

    private String where(MatrixSearch s, SearchRefinement... r) throws Exception {
        // Builds the query without running it and returns only its where expression.
        return s.buildQuery(ctx, r).getWhereExpression();
    }

    @Test
    void matrixSearchWithRefinementsAndDimensions() throws Exception {
        SearchResult result = search.search(ctx, refs(new TextRefinement("bracket"), new AttributeRefinement("Material", "Steel"),
                new TaxonomyRefinement("TYPES", "Part", true)), 0);
        // The text, the Material value and the Part taxonomy together match two of the three
        // Parts.
        assertEquals(2, result.getTotalCount());
        assertEquals(P100 + "," + P102, ids(result));
        // Unlike ids, this reads the first record by position, so it relies on P100 coming first
        // in the returned order.
        assertEquals("A1000000000000000000000000000001", result.getRecords()[0].getPhysId());

        Map<String, String> dims = new HashMap<>();
        // Each dimension is flattened to the list of its values in the order the search returns
        // them, not alphabetically.
        for (AttributeDimension d : search.getAttributeDimensions(ctx, refs())) {
            dims.put(d.getName(), Arrays.toString(Arrays.stream(d.getRecordCount()).map(RecordCount::getValue).toArray()));
        }
        assertEquals("[Steel, Aluminium]", dims.get("Material")); // the attribute's range
        assertEquals("[Document Policy, Part Policy]", dims.get("POLICY")); // the policies of the indexed types
        assertEquals("[In Work, Released]", dims.get("CURRENT")); // their states
    }

    @Test
    void caseSensitiveMatrixSearchMatchesAnyCaseUnlessAsked() throws Exception {
        // With the flag false, lower-case "steel" still finds both Steel parts.
        assertEquals(P100 + "," + P102, ids(cs.search(ctx, refs(new CaseSensitiveAttributeRefinement("Material", "steel", 0, false)), 0)));
        // With the flag true the same lower-case value finds nothing, while the exact case "Steel"
        // below finds both.
        assertEquals(0, cs.search(ctx, refs(new CaseSensitiveAttributeRefinement("Material", "steel", 0, true)), 0).getTotalCount());
        assertEquals(P100 + "," + P102, ids(cs.search(ctx, refs(new CaseSensitiveAttributeRefinement("Material", "Steel", 0, true)), 0)));
    }

    @Test
    void caseSensitiveSearchDoublesABackslashUnderTheEscapeClause() throws Exception {
        // In the Java literals the value holds one backslash and the expected clause two, so one
        // backslash in gives two out, and the clause is prefixed with escape.
        assertEquals("escape (attribute[Material] EQ const 'a\\\\b')", where(cs, new CaseSensitiveAttributeRefinement("Material", "a\\b", 0, true)));
    }

    @Test
    void attributeRefinementsBecomeTheWhereClause() throws Exception {
        // plain value: exact, case-sensitive; quotes removed
        assertEquals("(attribute[Material] EQ const 'Steel')", where(search, new AttributeRefinement("Material", "\"Steel\"")));
        // Plain equality is case-sensitive, so lower-case "steel" matches neither Steel part.
        assertEquals(0, search.search(ctx, refs(new AttributeRefinement("Material", "steel")), 0).getTotalCount());
        // a lone * means "has a value": the objects with the attribute
        assertEquals("(attribute[Material] SMATCH const '**')", where(search, new AttributeRefinement("Material", "*")));
        // Only the three Parts carry Material, so no Document id appears.
        assertEquals(P100 + "," + P101 + "," + P102, ids(search.search(ctx, refs(new AttributeRefinement("Material", "*")), 0)));
        // wildcards: case-insensitive match, a list with a match list
        assertEquals("(attribute[Material] SMATCHLIST const 'st*,AL*' ',')", where(search, new AttributeRefinement("Material", "st*,AL*")));
        // Steel matches st* and Aluminium matches AL*, case ignored, which gives all three Parts.
        assertEquals(3, search.search(ctx, refs(new AttributeRefinement("Material", "st*,AL*")), 0).getTotalCount());
        // excluded: not matching, objects without the attribute included
        assertEquals("((attribute[Material] NSMATCH const 'Steel'))", where(search, new AttributeRefinement("Material", "Steel", 1)));
        // Excluding Steel keeps the one Aluminium part plus the objects with no Material, four in
        // all.
        assertEquals(4, search.search(ctx, refs(new AttributeRefinement("Material", "Steel", 1)), 0).getTotalCount());
        // greater/less than on a date field; refused on a string field
        assertEquals("(modified GT const '3/5/2026')", where(search, new AttributeRefinement("MODIFIED", "3/5/2026", 2)));
        // Operator 2 becomes GT on the modified field; two Parts and D201 pass it.
        assertEquals("1001.1.1.2,1001.1.1.3,1001.1.1.5", ids(search.search(ctx, refs(new AttributeRefinement("MODIFIED", "3/5/2026", 2)), 0)));
        // Operator 3 on the string attribute Material makes buildQuery throw instead of returning
        // a clause.
        assertThrows(Exception.class, () -> where(search, new AttributeRefinement("Material", "Steel", 3)));
        // complex refinement: its operator between its parts
        ComplexRefinement either = new ComplexRefinement(ComplexRefinement.LOGICAL_OPERATOR_OR);
        either.addRefinement(new AttributeRefinement("Material", "Aluminium"));
        either.addRefinement(new AttributeRefinement("Language", "German"));
        assertEquals("((attribute[Material] EQ const 'Aluminium') OR (attribute[Language] EQ const 'German'))", where(search, either));
        // The Aluminium part matches the first branch and D201 the second, so OR returns both.
        assertEquals(P101 + "," + D201, ids(search.search(ctx, refs(either), 0)));
    }

    @Test
    void aBackslashInAValueIsDoubledUnderTheEscapeClause() throws Exception {
        assertEquals("escape (attribute[Material] EQ const 'a\\\\b')", where(search, new AttributeRefinement("Material", "a\\b")));
    }

    @Test
    void typeRefinementsGoToTheTypePatternOrAKindofClause() throws Exception {
        // A TYPE attribute refinement sets the business object type pattern and leaves the where
        // expression empty.
        Query query = search.buildQuery(ctx, refs(new AttributeRefinement("TYPE", "Document")));
        assertEquals("Document", query.getBusinessObjectType());
        assertEquals("", query.getWhereExpression());
        assertEquals("(type.kindof[Part]==FALSE)", where(search, new TaxonomyRefinement("TYPES", "Part", false)));
        // The negated kindof keeps the objects whose type is neither Part nor derived from it, the
        // three non-Part ids.
        assertEquals("1001.1.1.4," + D201 + ",1001.1.1.6", ids(search.search(ctx, refs(new TaxonomyRefinement("TYPES", "Part", false)), 0)));
        // case-insensitive type refinement of the case-sensitive search: a where clause instead of the type pattern
        assertEquals("*", cs.buildQuery(ctx, refs(new CaseSensitiveAttributeRefinement("TYPE", "part", 0, false))).getBusinessObjectType());
        assertEquals("(type SMATCH const 'part')", where(cs, new CaseSensitiveAttributeRefinement("TYPE", "part", 0, false)));
        // The case-insensitive match of "part" finds the three Parts; with the flag true nothing
        // matches, because the type is spelled Part.
        assertEquals(3, cs.search(ctx, refs(new CaseSensitiveAttributeRefinement("TYPE", "part", 0, false)), 0).getTotalCount());
        assertEquals(0, cs.search(ctx, refs(new CaseSensitiveAttributeRefinement("TYPE", "part", 0, true)), 0).getTotalCount());
    }

    @Test
    void nothingMatchedPagingAndTheFindLimit() throws Exception {
        // No object has Titanium: the result has a zero count and an empty, non-null record array.
        SearchResult none = search.search(ctx, refs(new AttributeRefinement("Material", "Titanium")), 0);
        assertEquals(0, none.getTotalCount());
        assertEquals(0, none.getRecords().length);

        search.setPageSize(2);
        // Page index 1 at page size 2 holds the third and fourth matches of the wildcard text.
        SearchResult second = search.search(ctx, refs(new TextRefinement("*")), 1);
        assertEquals(2, second.getRecords().length);
        assertEquals(4, second.getTotalCount()); // counting stops after the page

        search.setFindLimit(3);
        // With a find limit of 3, the count is capped at 3 even for a page index past the matches,
        // and a client task message names the limit.
        assertEquals(3, search.search(ctx, refs(new TextRefinement("*")), 5).getTotalCount());
        assertTrue(ctx.getClientTasks().get(0).getMessage().contains("Find Limit (3)"));
    }
}
