package com.calnera.search.qph.indexedsecurity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.search.IndexedSecurityHelper;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.impl.IndexingUtils;

import com.exalead.search.query.QueryContext;
import com.exalead.search.query.node.AlphanumValue;
import com.exalead.search.query.node.BatchOr;
import com.exalead.search.query.node.Node;
import com.exalead.search.query.node.PrefixNode;
import com.exalead.search.query.prefix.PrefixHandler;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import matrix.db.Context;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IndexedSecurityCombinatorialTest {

    /**
     * The expanded values are posted on this field; toString shows each one as field:"value".
     */
    private static final String FIELD = "sxiclass_nofacet_str_nofts_ram";

    private static List<AlphanumValue> expand(String content) throws Exception {
        return expand("mxentrywithcustomqph", content);
    }

    /** Configures the handler as DynamicPropertyManager registers it, runs POST_PARSE on the content, returns the OR. */
    private static List<AlphanumValue> expand(String prefix, String content) throws Exception {
        IndexedSecurityCombinatorialConfig config = new IndexedSecurityCombinatorialConfig();
        config.setSeparator("|");
        config.setAny("any");
        config.setDynamicProperty(FIELD);
        // The property is the prefix without "withcustomqph", so "mxentrywithcustomqph" puts
        // "mxentry" before the '#'.
        config.setProperty(prefix.replace("withcustomqph", ""));
        PrefixNode target = new PrefixNode(prefix, List.<Node>of(new AlphanumValue(null, content)));
        Node result = new IndexedSecurityCombinatorial(config)
                .handlePrefix(PrefixHandler.Phase.POST_PARSE, target, null, new QueryContext());
        // POST_PARSE is expected to return a BatchOr; any other node type fails this cast.
        return ((BatchOr) result).getValues();
    }

    /**
     * The TreeSet drops duplicates and order, so counts of kept values must use the list itself.
     */
    private static Set<String> values(List<AlphanumValue> or) {
        Set<String> values = new TreeSet<>();
        for (AlphanumValue value : or) {
            values.add(value.getValue());
        }
        return values;
    }

    @Test
    void postParseExpandsEachRuleIntoItsCombinationsOnTheDynamicField() throws Exception {
        // '~' separates rules. Each of the 2 positions may also become "any", so each rule gives
        // 2^2 = 4 values. The two rules share any|any, which leaves 4 + 4 - 1 = 7.
        List<AlphanumValue> or = expand("\"a|b~c|d\"");

        assertEquals(Set.of("mxentry#a|b", "mxentry#a|any", "mxentry#any|b", "mxentry#any|any",
                "mxentry#c|d", "mxentry#c|any", "mxentry#any|d"), values(or));
        assertEquals(7, or.size(), "mxentry#any|any comes from both rules and is kept once");
        assertEquals(FIELD + ":\"mxentry#a|b\"",
                or.stream().filter(v -> v.getValue().equals("mxentry#a|b")).findFirst().get().toString());
    }

    @Test
    void singleRuleGivesAllCombinationsAndAnAnyPositionStaysAny() throws Exception {
        // 3 positions give 2^3 = 8 values. A position that is already "any" does not double, so
        // u|any|p gives only 4.
        assertEquals(Set.of("mxentry#u|o|p", "mxentry#any|o|p", "mxentry#u|any|p", "mxentry#u|o|any",
                "mxentry#any|any|p", "mxentry#any|o|any", "mxentry#u|any|any", "mxentry#any|any|any"),
                values(expand("u|o|p")));
        assertEquals(Set.of("mxentry#u|any|p", "mxentry#any|any|p", "mxentry#u|any|any", "mxentry#any|any|any"),
                values(expand("u|any|p")));
    }

    @Test
    void quotesAndPrefixAreStrippedAndDuplicatesRemoved() throws Exception {
        assertEquals(values(expand("a|b")), values(expand("mxentrywithcustomqph:\"a|b\"")));
        // The same rule twice gives 4 values, not 8.
        assertEquals(4, expand("\"a|b~a|b\"").size());
    }

    @Test
    void queryBuiltByIndexedSecurityHelperIsWhatTheHandlerConsumes(@TempDir Path dir) throws Exception {
        String previous = System.getProperty("standin.dir");
        System.setProperty("standin.dir", dir.toString());
        try {
            Context context = new Context("localhost");
            context.setUser("Creator");
            context.connect();
            IndexingUtils.runCommand(context, "set system $1 $2", "SearchIndexDefault",
                    "<INDEXER><SERVER host=\"localhost\"/><ACCESS useindexedsecurity=\"true\"/></INDEXER>");
            Config config = Config.reload(context);
            context.setRole("ctx::VPLMCreator.Company.Common");

            String query = IndexedSecurityHelper.buildSecurityQuery(context, config, false, true, true);
            // The query is "prefix:content". It is split at its first colon, so the prefix itself
            // must hold no colon.
            int colon = query.indexOf(':');
            Set<String> or = values(expand(query.substring(0, colon), query.substring(colon + 1)));

            assertEquals(12, or.size(), or.toString());
            assertTrue(or.containsAll(Set.of("mxreadentry#creator|company|common|any|any|any|any",
                    "mxreadentry#vplmcreator|company|common|any|any|any|any",
                    "mxreadentry#any|company|any|any|any|any|any", "mxreadentry#any|any|any|any|any|any|any")),
                    or.toString());
        } finally {
            if (previous == null) {
                System.clearProperty("standin.dir");
            } else {
                System.setProperty("standin.dir", previous);
            }
        }
    }
}
