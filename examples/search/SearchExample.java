// J14: the kernel's part of a search, on the documents of the indexing job. Installs the example indexing config
// examples/config/indexing-config.xml (indexed security on) and runs the full indexing as the kernel does
// ("set system searchindex file F", "start searchindex full vault vplm": IndexerImpl.setIndexProperty,
// IndexerImpl.startIndexing), which pushes the objects (their access lists in "mxov") and the access-list documents
// ("mxentry" per access entry), then calls SearchFactory.createSearch(ctx) -> XLSearch: search / searchEx with a
// text and an attribute refinement, getAttributeDimensions, getTaxonomies, getTagDimensions, getSuggests as USER
// (default alice), and the same text search as OTHER (default dave, who is in no access list); prints the results.
// The engine stand-in applies the consolidation rules the install deployed: the config's fields get their indexed
// names (material), so an attribute refinement on a config field (Material) finds its objects, and the fields' 6W
// metas (sixw=) become tags.
// Run from the repo root, after: rm -rf standin && cp -r examples/standin standin && cp -r examples/config/cloudview standin/
// and with the engine's suggest service on the search port (base port + 10) for getSuggests:
//   java -cp target/classes:$(cat target/cp.txt) com.exalead.cloudview.suggest.SuggestService 19010 &
//   java -cp target/classes:$(cat target/cp.txt) examples/search/SearchExample.java [TEXT [FIELD VALUE [USER [OTHER [CONFIG]]]]]
// CONFIG (default examples/config/indexing-config.xml) is the indexing config installed; with
// examples/config/indexing-config-files.xml (and the converter port of J18 open) the files are indexed too, and its
// aggregation rule lets a word of a specification document's file find the Part.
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
import com.calnera.search.index.config.Config;
import com.calnera.search.index.impl.IndexerImpl;
import com.calnera.search.index.impl.SXIThreadPoolExecutor;

import matrix.db.Context;

public class SearchExample {

    public static void main(String[] args) throws Exception {
        // Arguments are positional: OTHER or CONFIG can only be set together with every argument
        // before it.
        String text = args.length > 0 ? args[0] : "steel";
        String field = args.length > 1 ? args[1] : "Material";
        String value = args.length > 2 ? args[2] : "Steel";
        String user = args.length > 3 ? args[3] : "alice";
        String other = args.length > 4 ? args[4] : "dave";
        String config = args.length > 5 ? args[5] : "examples/config/indexing-config.xml";
        Context ctx = new Context("");
        ctx.setUser(user);

        try {
            // the kernel installs the indexing config (system property SearchIndexDefault) and runs the full indexing
            IndexerImpl indexer = new IndexerImpl();
            // The config must be installed before startIndexing, which indexes with it.
            indexer.setIndexProperty(ctx, new String[] { "file", config });
            indexer.startIndexing(ctx, new String[] { "full", "vplm", "", "false", "false", "false" });

            // The search is created only after startIndexing returns.
            AdvSearch search = SearchFactory.createSearch(ctx);
            System.out.println("search: " + search.getClass().getName() + " as " + user);
            // Both refinements apply together, so a result must match the text and the attribute.
            SearchRefinement[] refinements = { new TextRefinement(text), new AttributeRefinement(field, value) };
            print("search '" + text + "' " + field + "=" + value, search.search(ctx, refinements, 0));
            print("searchEx '" + text + "'", search.searchEx(ctx, new SearchRefinement[] { new TextRefinement(text) }, false, 1));
            // The facet, taxonomy and tag calls all use this same "*" text refinement, not the
            // refinements above.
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
                // getDimensions may be null; that prints the taxonomy with no dimensions.
                if (t.getDimensions() != null) {
                    for (TaxonomyDimension td : t.getDimensions()) {
                        sb.append(' ').append(td.getTaxonomy().getName()).append('=').append(td.getCount());
                    }
                }
                System.out.println(sb);
            }
            TagDimension[] tags = search.getTagDimensions(ctx, all, true);
            System.out.println("tags: " + tags.length);
            for (TagDimension dim : tags) {
                StringBuilder sb = new StringBuilder("tag " + dim.get_sixw() + ":");
                for (RecordCount rc : dim.getRecordCount()) {
                    sb.append(' ').append(rc.getValue()).append('=').append(rc.getCount());
                }
                System.out.println(sb);
            }
            // A null answer prints "none"; this call needs the suggest service described above.
            String[] suggests = search.getSuggests(ctx, "suggest", text);
            System.out.println("suggests: " + (suggests == null ? "none" : String.join(",", suggests)));

            // a user in no access list of the objects: the security join leaves none
            Context otherCtx = new Context("");
            otherCtx.setUser(other);
            print("as " + other + ": search '" + text + "'", SearchFactory.createSearch(otherCtx).search(otherCtx,
                    new SearchRefinement[] { new TextRefinement(text) }, 0));
        } finally {
            // as the kernel keeps running: the tenant's pools finish their work, then the example ends
            SXIThreadPoolExecutor.shutDownTenantExecutor(Config.getTenant(ctx));
        }
    }

    /**
     * A null result prints 0 matches and no records instead of throwing.
     */
    static void print(String what, SearchResult result) {
        System.out.println(what + ": " + (result == null ? 0 : result.getTotalCount()) + " match(es)");
        for (SearchRecord r : result == null ? new SearchRecord[0] : result.getRecords()) {
            System.out.println("  " + r.getPhysId() + " " + r.getSummaries());
        }
    }
}
