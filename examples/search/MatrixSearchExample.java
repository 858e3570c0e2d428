// J16: the kernel's part of a database-only search: MatrixSearch and CaseSensitiveMatrixSearch (AdvSearch) over the
// kernel stand-in's objects, with an attribute refinement, a type (TYPES taxonomy) refinement and a text refinement
// (not used by a database search); the same value in lower case through CaseSensitiveMatrixSearch, case-sensitive or
// not; then the attribute dimensions. The indexing config must be installed first.
// Run from the repo root, after:
//   rm -rf standin && cp -r examples/standin standin
//   stubs/bin/mql -c "set system searchindex file examples/config/indexing-config.xml"
//   java -cp target/classes:$(cat target/cp.txt) examples/search/MatrixSearchExample.java [FIELD VALUE [TYPE]]
import com.calnera.search.AttributeDimension;
import com.calnera.search.AttributeRefinement;
import com.calnera.search.CaseSensitiveAttributeRefinement;
import com.calnera.search.CaseSensitiveMatrixSearch;
import com.calnera.search.MatrixSearch;
import com.calnera.search.RecordCount;
import com.calnera.search.SearchRecord;
import com.calnera.search.SearchRefinement;
import com.calnera.search.SearchResult;
import com.calnera.search.TaxonomyRefinement;
import com.calnera.search.TextRefinement;

import matrix.db.ClientTask;
import matrix.db.Context;

public class MatrixSearchExample {

    public static void main(String[] args) throws Exception {
        // FIELD and VALUE are taken only when both are given; a single argument is ignored and the
        // defaults stay.
        String field = args.length > 1 ? args[0] : "Material";
        String value = args.length > 1 ? args[1] : "Steel";
        String type = args.length > 2 ? args[2] : "Part";
        Context ctx = new Context("");
        ctx.setUser("alice");

        MatrixSearch search = new MatrixSearch(ctx);
        // Both searches are capped at 1000 results.
        search.setFindLimit(1000);
        SearchRefinement[] refinements = { new TextRefinement("bracket"), new AttributeRefinement(field, value),
                new TaxonomyRefinement("TYPES", type, true) };
        print("MatrixSearch " + field + "=" + value + " type " + type, search.search(ctx, refinements, 0));

        CaseSensitiveMatrixSearch cs = new CaseSensitiveMatrixSearch();
        cs.setContext(ctx);
        cs.setFindLimit(1000);
        // toLowerCase() uses the default locale, so the result can depend on it; "Steel" gives
        // "steel".
        String lower = value.toLowerCase();
        // Any case runs first, then case-sensitive, with the same lower-case value.
        for (boolean caseSensitive : new boolean[] { false, true }) {
            SearchRefinement[] r = { new CaseSensitiveAttributeRefinement(field, lower, 0, caseSensitive) };
            print("CaseSensitiveMatrixSearch " + field + "=" + lower + (caseSensitive ? " (case-sensitive)" : " (any case)"),
                    cs.search(ctx, r, 0));
        }

        // The dimensions are read with no refinement at all, not with the ones used above.
        for (AttributeDimension dim : search.getAttributeDimensions(ctx, new SearchRefinement[0])) {
            StringBuilder sb = new StringBuilder("dimension " + dim.getName() + ":");
            for (RecordCount rc : dim.getRecordCount()) {
                sb.append(' ').append(rc.getValue());
            }
            System.out.println(sb);
        }
        // Client tasks are printed only after every search and dimension call.
        for (ClientTask task : ctx.getClientTasks()) {
            System.out.println("warning: " + task.getMessage());
        }
    }

    /**
     * Prints the total count, which can be larger than the records listed, then each record's id
     * and physical id.
     */
    static void print(String what, SearchResult result) {
        System.out.println(what + ": " + result.getTotalCount() + " match(es)");
        for (SearchRecord r : result.getRecords()) {
            System.out.println("  " + r.getId() + " " + r.getPhysId());
        }
    }
}
