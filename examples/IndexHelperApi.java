// J29: the kernel's part of the index helper API (a library the kernel calls; no main of its own).
// Needs the example config installed and an indexing run, from the repo root:
//   rm -rf standin && cp -r examples/standin standin && cp -r examples/config/cloudview standin/
//   stubs/bin/mql -c "set system searchindex file examples/config/indexing-config.xml; start searchindex"
//   java -cp target/classes:$(cat target/cp.txt) examples/IndexHelperApi.java [FIELD [TYPE [INTERFACE]]]
// Calls IndexUpdateHelper (counts with a field / for a type / for an interface, add to crawl, predicate check,
// searchable flag), IndexTimeStamp (last indexing date and status) and SecurityIndexManager.updateTypeExcludeList.
import com.calnera.search.index.IndexTimeStamp;
import com.calnera.search.index.IndexUpdateHelper;
import com.calnera.search.index.SecurityIndexManager;
import com.calnera.search.indexing.AvailableService.Service;

import matrix.db.Context;

public class IndexHelperApi {

    public static void main(String[] args) throws Exception {
        // The defaults are positional: TYPE can only be given together with FIELD, and INTERFACE
        // only with both.
        String field = args.length > 0 ? args[0] : "Material";
        String type = args.length > 1 ? args[1] : "Part";
        String iface = args.length > 2 ? args[2] : "Reviewable";
        Context ctx = new Context("");
        ctx.setUser("creator");

        System.out.println("objects with field " + field + ": " + IndexUpdateHelper.countObjectsWithField(ctx, field, true));
        System.out.println("objects of type " + type + ": " + IndexUpdateHelper.countObjectsForType(ctx, type, true));
        System.out.println("objects with interface " + iface + ": " + IndexUpdateHelper.countObjectsForInterface(ctx, iface, true));
        // The two add-to-crawl calls change state, unlike the counts before them, so running the
        // example again repeats them.
        IndexUpdateHelper.addObjectsWithFieldToCrawl(ctx, field, true);
        System.out.println("objects with field " + field + " logged on eventmonitor AdvancedSearch");
        IndexUpdateHelper.addObjectsForTypeToCrawl(ctx, type, true);
        System.out.println("objects of type " + type + " added to the crawl (update searchindex type " + type + ")");

        System.out.println("last indexing date: " + IndexTimeStamp.getLastIndexingDate(ctx, Service.FTS));
        // The third argument is passed as null.
        System.out.println("last indexing status: " + IndexTimeStamp.getLastIndexingStatus(ctx, Service.FTS, null));

        // Both calls get empty arrays; the output line gets a suffix only when the result is not
        // empty.
        String output = new SecurityIndexManager(ctx, new String[0]).updateTypeExcludeList(ctx, new String[0]);
        System.out.println("security index type exclude list updated" + (output.isEmpty() ? "" : ": " + output));

        // The predicate checks run before the flag change below, so they still see the field as
        // searchable.
        System.out.println("predicate " + field + " may be STRING: " + IndexUpdateHelper.checkPredicate(ctx, field, "STRING"));
        System.out.println("predicate " + field + " may be DATE: " + IndexUpdateHelper.checkPredicate(ctx, field, "DATE"));
        // Runs last, so the field is left not searchable after the example ends.
        IndexUpdateHelper.updateSearchableFlag(ctx, field, false);
        System.out.println("predicate " + field + " made not searchable");
    }
}
