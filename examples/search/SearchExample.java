// J14: the kernel's part of a search. Installs examples/search/indexing-config-search.xml as the kernel does
// (IndexerImpl.setIndexProperty, i.e. "set system searchindex file F"), pushes the kernel stand-in's business objects
// into the engine stand-in through the project's push API (CVClientsCreator.makePAPIClient, IndexingHelper metas),
// then calls SearchFactory.createSearch(ctx) -> XLSearch: search / searchEx with a text and an attribute refinement,
// getAttributeDimensions, getTaxonomies, getTagDimensions, getSuggests; prints the results.
// Run from the repo root, after: rm -rf standin && cp -r examples/standin standin
// and with the engine's suggest service on the search port (base port + 10) for getSuggests:
//   java -cp target/classes:$(cat target/cp.txt) com.exalead.cloudview.suggest.SuggestService 19010 &
//   java -cp target/classes:$(cat target/cp.txt) examples/search/SearchExample.java [TEXT [FIELD VALUE]]
import com.calnera.search.AdvSearch;
import com.calnera.search.AttributeDimension;
import com.calnera.search.AttributeRefinement;
import com.calnera.search.RecordCount;
import com.calnera.search.SearchFactory;
import com.calnera.search.SearchRecord;
import com.calnera.search.SearchRefinement;
import com.calnera.search.SearchResult;
import com.calnera.search.TagDimension;
import com.calnera.search.Taxonomy;
import com.calnera.search.TaxonomyDimension;
import com.calnera.search.TextRefinement;
import com.calnera.search.connection.CVClientsCreator;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.Connection;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.impl.IndexerImpl;
import com.calnera.search.indexing.AvailableService;
import com.calnera.search.indexing.IndexingHelper;
import com.exalead.papi.helper.Document;
import com.exalead.papi.helper.PushAPI;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.db.MQLCommand;

public class SearchExample {

    static final String[] FIELDS = { "TYPE", "Title", "TitleFacet", "PartNumber", "Material", "Weight", "DocumentKind", "Language" };

    public static void main(String[] args) throws Exception {
        String text = args.length > 0 ? args[0] : "steel";
        String field = args.length > 1 ? args[1] : "Material";
        String value = args.length > 2 ? args[2] : "Steel";
        Context ctx = new Context("");
        ctx.setUser("alice");

        // the kernel installs the indexing config (system property SearchIndexDefault)
        new IndexerImpl().setIndexProperty(ctx, new String[] { "file", "examples/search/indexing-config-search.xml" });
        Config config = Config.getInstance(ctx);
        String tenant = Config.getTenant(ctx);

        // push the business objects as the indexer's document builder does
        Connection engine = new ArrayList<>(config.getCrawlerConfig().getHAMappedConnections()).get(0).get(0);
        PushAPI papi = CVClientsCreator.newInstance(tenant).makePAPIClient(engine.getHost(), engine.getIdxPort(),
                CVClientsCreator.CONSOLIDATION_SERVER_CONNECTOR_NAME, false, 0);
        for (String line : MQLCommand.exec(ctx, "temp query bus * * * select id physicalid attribute[Part Family] dump |").split("\n")) {
            String[] cols = line.split("\\|", -1);
            Document doc = new Document(StructureGraph.createTenantURI(StructureGraph.DocumentType.BO, cols[4], tenant));
            doc.addMeta("mxobjecttype", "BUSINESSOBJECT");
            IndexingHelper.addEverybodySecurityToDocument(doc);
            doc.addMeta("mxid", cols[3]);
            doc.addMeta("mxphid", cols[4]);
            doc.addMeta("tenant", tenant);
            doc.addMeta("name", cols[1]);
            AvailableService.makeDocumentAvailable(AvailableService.Service.FTS, doc);
            for (String name : FIELDS) {
                com.calnera.search.index.config.Field f = config.indexedBOField(name);
                String v = MQLCommand.exec(ctx, "print bus " + cols[3] + " select " + f.getSelectable() + " dump").trim();
                if (!v.isEmpty() && (!f.getSelectable().startsWith("attribute[") || hasAttribute(ctx, cols[3], f))) {
                    IndexingHelper.addFieldMetaValueToDocument(doc, f, v, null);
                }
            }
            if (cols.length > 5 && !cols[5].isEmpty()) { // the taxonomy, as addTaxonomiesRelatedMetasToDocument writes it
                String tax = config.indexedTaxonomyField(true, "PartFamily").indexedAs();
                doc.addMeta("taxonomies", tax + "/" + cols[5]);
                doc.addMeta("flattenedtaxonomies", tax + "/" + cols[5]);
            }
            papi.addDocument(doc);
        }

        AdvSearch search = SearchFactory.createSearch(ctx);
        System.out.println("search: " + search.getClass().getName());
        SearchRefinement[] refinements = { new TextRefinement(text), new AttributeRefinement(field, value) };
        print("search '" + text + "' " + field + "=" + value, search.search(ctx, refinements, 0));
        print("searchEx '" + text + "'", search.searchEx(ctx, new SearchRefinement[] { new TextRefinement(text) }, false, 1));
        SearchRefinement[] all = { new TextRefinement("*") };
        for (AttributeDimension dim : search.getAttributeDimensions(ctx, all)) {
            StringBuilder sb = new StringBuilder("facet " + dim.getName() + ":");
            for (RecordCount rc : dim.getRecordCount()) {
                sb.append(' ').append(rc.getValue()).append('=').append(rc.getCount());
            }
            System.out.println(sb);
        }
        for (Taxonomy t : search.getTaxonomies(ctx, all)) {
            StringBuilder sb = new StringBuilder("taxonomy " + t.getName() + ":");
            if (t.getDimensions() != null) {
                for (TaxonomyDimension td : t.getDimensions()) {
                    sb.append(' ').append(td.getTaxonomy().getName()).append('=').append(td.getCount());
                }
            }
            System.out.println(sb);
        }
        System.out.println("tags: " + search.getTagDimensions(ctx, all, true).length);
        String[] suggests = search.getSuggests(ctx, "suggest", text);
        System.out.println("suggests: " + (suggests == null ? "none" : String.join(",", suggests)));
        System.exit(0); // the indexer's thread pools are not daemons
    }

    static boolean hasAttribute(Context ctx, String id, com.calnera.search.index.config.Field f) throws Exception {
        String attr = f.getSelectable().substring("attribute[".length(), f.getSelectable().length() - 1);
        return MQLCommand.exec(ctx, "print bus " + id + " select attribute dump |").contains(attr);
    }

    static void print(String what, SearchResult result) {
        System.out.println(what + ": " + result.getTotalCount() + " match(es)");
        for (SearchRecord r : result.getRecords()) {
            System.out.println("  " + r.getPhysId() + " " + r.getSummaries());
        }
    }
}
