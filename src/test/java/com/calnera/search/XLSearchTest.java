/*
 * Pushes three Part documents into a search engine on localhost, then runs the engine-backed
 * search against them, along with the RSS service and the suggest lookup. The search is built by
 * SearchFactory from the installed config. setUp stages the example kernel data under the
 * temporary "standin.dir", installs the search config and pushes the documents. It then creates
 * the search and resets its cache. The tests check results and facets, the field query strings
 * that buildQuery produces, and paging.
 */
package com.calnera.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.search.connection.CVClientsCreator;
import com.calnera.search.exception.MatrixSearchException;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.impl.IndexerImpl;
import com.calnera.search.rss.Rss;
import com.calnera.search.rss.RssRequest;
import com.calnera.search.rss.RssTextRefinement;
import com.exalead.cloudview.suggest.SuggestService;
import com.exalead.papi.helper.Document;
import com.exalead.papi.helper.PushAPI;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import matrix.db.Context;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J14/J15: XLSearch (through SearchFactory) and RssService over documents pushed into a fresh engine stand-in. */
class XLSearchTest {

    @TempDir
    Path tmp;

    private String old;
    private Context ctx;
    private Config config;
    private AdvSearch search;

    @BeforeEach
    void setUp() throws Exception {
        // Saved so that tearDown can restore it; the property is shared by the whole JVM.
        old = System.getProperty("standin.dir");
        System.setProperty("standin.dir", tmp.toString());
        Path kernel = Files.createDirectories(tmp.resolve("kernel"));
        try (Stream<Path> files = Files.list(Path.of("examples/standin/kernel"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, kernel.resolve(f.getFileName()));
            }
        }
        ctx = new Context("");
        ctx.setUser("alice");
        // Installed before the documents are pushed and before the search is created.
        new IndexerImpl().setIndexProperty(ctx, new String[] { "file", "examples/search/indexing-config-search.xml" });
        config = Config.getInstance(ctx);
        // The push client is built for the tenant of the installed config, on port 19010 of
        // localhost.
        PushAPI papi = CVClientsCreator.newInstance(Config.getTenant(ctx)).makePAPIClient("localhost", 19010, "default", false, 0);
        // Only this document gets a ds6w tag; the other two pass null and so carry no tag meta.
        papi.addDocument(doc("1001.1.1.1", "A1000000000000000000000000000001", "Part", "Front axle bracket", "Steel", "partfamily/Brackets",
                "ds6wg:partNumber/explicit/xsd:string/100-200"));
        papi.addDocument(doc("1001.1.1.2", "A1000000000000000000000000000002", "Part", "Gearbox housing", "Aluminium", "partfamily/Housings", null));
        papi.addDocument(doc("1001.1.1.3", "A1000000000000000000000000000003", "Part", "Drive shaft", "Steel", "partfamily/Shafts", null));
        // The first test checks that the factory returns an XLSearch; its cache is reset right
        // after creation.
        search = SearchFactory.createSearch(ctx);
        ((XLSearch) search).resetCache(ctx);
    }

    @AfterEach
    void tearDown() {
        Config.flush(ctx);
        if (old == null) {
            System.clearProperty("standin.dir");
        } else {
            System.setProperty("standin.dir", old);
        }
    }

    private static Document doc(String id, String physid, String type, String title, String material, String taxonomy, String tag) {
        // The document URI is "BO:" plus the physical id. Each row pairs a meta name with its
        // value, and a row with a null value, here only the optional tag, is skipped instead of
        // being added.
        Document d = new Document("BO:" + physid);
        for (String[] m : new String[][] { { "mxobjecttype", "BUSINESSOBJECT" }, { "security", "Everybody" }, { "mxid", id },
                { "mxphid", physid }, { "tenant", "__global__" }, { "availability", "fts" }, { "type", type }, { "title", title },
                { "material", material }, { "taxonomies", taxonomy }, { "ds6w", tag } }) {
            if (m[1] != null) {
                d.addMeta(m[0], m[1]);
            }
        }
        return d;
    }

    private static String[] physIds(SearchResult result) {
        // Physical ids, sorted so that the comparison ignores result order.
        return Arrays.stream(result.getRecords()).map(SearchRecord::getPhysId).sorted().toArray(String[]::new);
    }

    @Test
    void searchWithTextAndAttributeRefinementsAndItsDimensions() throws Exception {
        assertTrue(search instanceof XLSearch);
        SearchResult result = search.search(ctx, new SearchRefinement[] { new TextRefinement("steel"), new AttributeRefinement("Material", "Steel") }, 0);
        // Text steel together with Material Steel gives the bracket and the shaft, not the
        // Aluminium housing.
        assertEquals(2, result.getTotalCount());
        assertEquals(Arrays.asList("A1000000000000000000000000000001", "A1000000000000000000000000000003"), Arrays.asList(physIds(result)));

        SearchRefinement[] bracket = { new TextRefinement("bracket") };
        Map<String, String> facets = new HashMap<>();
        for (AttributeDimension dim : search.getAttributeDimensions(ctx, bracket)) {
            // Each value becomes value=count, so the bracket alone gives one Steel and one Part.
            facets.put(dim.getName(), Arrays.toString(Arrays.stream(dim.getRecordCount()).map(rc -> rc.getValue() + "=" + rc.getCount()).toArray()));
        }
        assertEquals("[Steel=1]", facets.get("MATERIAL"));
        assertEquals("[Part=1]", facets.get("TYPE"));

        Taxonomy[] taxonomies = search.getTaxonomies(ctx, new SearchRefinement[] { new TextRefinement("*") });
        assertEquals("PartFamily", taxonomies[0].getName());
        // The three documents sit under three different partfamily values, one dimension each.
        assertEquals(3, taxonomies[0].getDimensions().length);

        TagDimension[] tags = search.getTagDimensions(ctx, bracket, true);
        // Only the bracket carries a ds6w tag, which gives one tag dimension.
        assertEquals(1, tags.length);
    }

    @Test
    void rssAnswersTheSameDocuments() throws Throwable {
        RssRequest request = new RssRequest();
        // The anonymous subclass sets the inherited field value in an instance initializer.
        request.setRefinements(new RssTextRefinement() {
            {
                value = "shaft";
            }
        });
        Rss rss = RssService.rss(ctx, request);
        // Only the Drive shaft document contains shaft, so the first channel has one item.
        assertEquals(1, rss.getChannel().get(0).getItem().size());
    }

    @Test
    void suggestsFromTheEngineSuggestService() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = SuggestService.start(0, "localhost");
        try {
            // the engine's configs, so that installing the config writes its suggest ("suggest", 2-word entries);
            // the search port (base port + 10) is the service's
            Path engine = Files.createDirectories(tmp.resolve("cloudview/localhost"));
            try (Stream<Path> files = Files.list(Path.of("examples/config/cloudview/localhost"))) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    Files.copy(f, engine.resolve(f.getFileName()));
                }
            }
            Path file = tmp.resolve("indexing-config.xml");
            // Worked example: if the service got port 19110, the base port becomes 19100, so the
            // search port at base plus ten lands on the service. ngrams goes from 1 to 2 for the
            // two-word entries.
            Files.writeString(file, Files.readString(Path.of("examples/search/indexing-config-search.xml"))
                    .replace("baseport=\"19000\"", "baseport=\"" + (server.getAddress().getPort() - 10) + "\"")
                    .replace("ngrams=\"1\"", "ngrams=\"2\""));
            // The config is reinstalled from the rewritten copy, and a new search is created after
            // it.
            new IndexerImpl().setIndexProperty(ctx, new String[] { "file", file.toString() });
            AdvSearch s = SearchFactory.createSearch(ctx);
            assertEquals("[steel]", Arrays.toString(s.getSuggests(ctx, "suggest", "ste")));
            // each entry answers its last word
            assertEquals("[front, axle]", Arrays.toString(s.getSuggests(ctx, "suggest", "front")));
            // the text goes into the request's query parameter as typed, space included
            assertEquals("[axle]", Arrays.toString(s.getSuggests(ctx, "suggest", "front axle")));
            // a suggest the engine does not have: no suggestion
            assertEquals(0, s.getSuggests(ctx, "other", "ste").length);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    void refinementsBecomeFieldQueries() throws Exception {
        // buildQuery here takes the joining operator AND as its third argument and returns the
        // engine query string.
        XLSearch xl = (XLSearch) search;
        // text: no implicit wildcard in this config; the object type is added when no type refinement is given
        assertEquals("((( text:(steel){b=1} ))) AND mxobjecttype:(\"BUSINESSOBJECT\")",
                xl.buildQuery(ctx, new SearchRefinement[] { new TextRefinement("steel") }, "AND"));
        // parametric attribute: field indexed name, quoted value
        assertEquals("(material:(\"Steel\")) AND mxobjecttype:(\"BUSINESSOBJECT\")",
                xl.buildQuery(ctx, new SearchRefinement[] { new AttributeRefinement("Material", "Steel") }, "AND"));
        // a pure wildcard gives no text part: every document
        assertEquals("mxobjecttype:(\"BUSINESSOBJECT\")", xl.buildQuery(ctx, new SearchRefinement[] { new TextRefinement("*") }, "AND"));
        // single characters are blocked by the config
        assertThrows(MatrixSearchException.class, () -> xl.buildQuery(ctx, new SearchRefinement[] { new TextRefinement("s") }, "AND"));
    }

    @Test
    void textWithOperatorsKeepsEveryTerm() throws Exception {
        XLSearch xl = (XLSearch) search;
        // a term of two words before AND, and a quoted word that an earlier word holds
        assertEquals("((( text:(drive shaft){b=1} ) AND ( text:(steel){b=1} ))) AND mxobjecttype:(\"BUSINESSOBJECT\")",
                xl.buildQuery(ctx, new SearchRefinement[] { new TextRefinement("drive shaft AND steel") }, "AND"));
        // The preemptive timeout runs the build in another thread and fails the test if it takes
        // more than ten seconds, instead of blocking the run. The quoted gear stays a term of its
        // own even though gearbox contains it.
        assertEquals("((( text:(gearbox){b=1} ) OR ( text:(gear){b=1} ))) AND mxobjecttype:(\"BUSINESSOBJECT\")",
                assertTimeoutPreemptively(Duration.ofSeconds(10),
                        () -> xl.buildQuery(ctx, new SearchRefinement[] { new TextRefinement("gearbox OR \"gear\"") }, "AND")));
    }

    @Test
    void emptyQueryPagingAndNoMatch() throws Exception {
        SearchRefinement[] all = { new TextRefinement("*") };
        // The wildcard text matches all three pushed documents.
        assertEquals(3, search.search(ctx, all, 0).getTotalCount());
        search.setPageSize(2);
        assertEquals(2, search.search(ctx, all, 0).getRecords().length);
        // Three documents at two per page: page 0 holds two and page 1 holds one.
        assertEquals(1, search.search(ctx, all, 1).getRecords().length);
        // past the last page: no more records (null result)
        assertEquals(null, search.search(ctx, all, 2));
        // No document has Titanium: the result has a zero count and an empty record array, not
        // null.
        SearchResult none = search.search(ctx, new SearchRefinement[] { new AttributeRefinement("Material", "Titanium") }, 0);
        assertEquals(0, none.getTotalCount());
        assertEquals(0, none.getRecords().length);
    }
}
