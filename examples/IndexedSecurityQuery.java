// J36: the engine's part for the IndexedSecurityCombinatorial prefix handler. Parses PREFIX:CONTENT (e.g.
// mxentrywithcustomqph:"a|b~c|d"), configures the handler as DynamicPropertyManager registers it for that prefix,
// calls handlePrefix in the POST_PARSE phase and prints the resulting OR of values.
// Run: java -cp target/classes:$(cat target/cp.txt) examples/IndexedSecurityQuery.java 'mxentrywithcustomqph:"a|b~c|d"'
import com.calnera.search.qph.indexedsecurity.IndexedSecurityCombinatorial;
import com.calnera.search.qph.indexedsecurity.IndexedSecurityCombinatorialConfig;
import com.exalead.search.query.QueryContext;
import com.exalead.search.query.node.AlphanumValue;
import com.exalead.search.query.node.Node;
import com.exalead.search.query.node.PrefixNode;
import com.exalead.search.query.prefix.PrefixHandler;

import java.util.List;

public class IndexedSecurityQuery {

    public static void main(String[] args) throws Exception {
        String query = args.length > 0 ? args[0] : "mxentrywithcustomqph:\"a|b~c|d\"";
        // A query without a colon makes indexOf return -1, and substring(0, -1) throws.
        int colon = query.indexOf(':');
        String prefix = query.substring(0, colon);

        // the handler registered for this prefix (DynamicPropertyManager: mxentry / mxreadentry + "withcustomqph")
        IndexedSecurityCombinatorialConfig config = new IndexedSecurityCombinatorialConfig();
        config.setSeparator("|");
        config.setAny("any");
        config.setDynamicProperty("sxiclass_nofacet_str_nofts_ram");
        // The property is the prefix without "withcustomqph", e.g. mxentrywithcustomqph ->
        // mxentry.
        config.setProperty(prefix.replace("withcustomqph", ""));
        IndexedSecurityCombinatorial handler = new IndexedSecurityCombinatorial(config);

        // Everything after the first colon, quotes included, becomes one alphanumeric value.
        PrefixNode target = new PrefixNode(prefix, List.<Node>of(new AlphanumValue(null, query.substring(colon + 1))));
        Node result = handler.handlePrefix(PrefixHandler.Phase.POST_PARSE, target, null, new QueryContext());
        System.out.println(result);
    }
}
