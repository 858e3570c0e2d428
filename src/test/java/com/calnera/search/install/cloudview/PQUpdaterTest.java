/*
 * Tests PQUpdater and CustomPrefixesCreator. Setup writes, under "standin.dir", a SearchLogicList
 * whose search logic sxisl holds two template prefix handlers, sxi_old and title. json writes one
 * file into a subfolder of tmp and returns that subfolder. handlers reads sxisl's prefix handlers
 * back through a MAMI client, keyed by name. The tests check that PQUpdater swaps the sxi_
 * handlers for those defined in a JSON folder, how one definition becomes a handler's name,
 * template and aliases, and that a broken file yields nothing.
 */
package com.calnera.search.install.cloudview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.exalead.cloudview.mami.client.MAMIClientFactory;
import com.exalead.mercury.mami.search.v20.QueryPrefixHandler;
import com.exalead.mercury.mami.search.v20.TemplatePrefixHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J35: prefix queries loaded into the sxisl search logic, and what CustomPrefixesCreator makes of a definition. */
class PQUpdaterTest {
    @TempDir
    Path tmp;
    private String old;

    @BeforeEach
    void engine() throws Exception {
        old = System.getProperty("standin.dir");
        System.setProperty("standin.dir", tmp.toString());
        Path dir = Files.createDirectories(tmp.resolve("cloudview/localhost"));
        // The xsi:type attribute makes each handler a TemplatePrefixHandler, which the cast in
        // handlers() relies on.
        String xsi = " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"TemplatePrefixHandler\"";
        Files.writeString(dir.resolve("SearchLogicList.xml"), "<SearchLogicList><searchLogic><name>sxisl</name><uqlConfig>"
                + "<queryPrefixHandler" + xsi + "><name>sxi_old</name><template>old:__QUERY__</template></queryPrefixHandler>"
                + "<queryPrefixHandler" + xsi + "><name>title</name><template>title:__QUERY__</template></queryPrefixHandler>"
                + "</uqlConfig></searchLogic></SearchLogicList>");
    }

    @AfterEach
    void restore() {
        if (old == null) System.clearProperty("standin.dir"); else System.setProperty("standin.dir", old);
    }

    private Path json(String dir, String name, String text) throws Exception {
        Path d = Files.createDirectories(tmp.resolve(dir));
        Files.writeString(d.resolve(name), text);
        return d;
    }

    private static Map<String, TemplatePrefixHandler> handlers() {
        List<QueryPrefixHandler> list = MAMIClientFactory.build("http://localhost:19011").getMAMIManagers().getSearchManager()
                .getSearchLogicList().getSearchLogicByName("sxisl").getUQLConfig().getQueryPrefixHandler();
        // toMap throws if two handlers share a name. The cast fails for any handler that is not
        // template-based.
        return list.stream().collect(Collectors.toMap(QueryPrefixHandler::getName, h -> (TemplatePrefixHandler) h));
    }

    private static Set<String> aliases(TemplatePrefixHandler h) {
        // Aliases are stored as one comma-separated string. A set makes the comparison independent
        // of order.
        return new HashSet<>(Arrays.asList(h.getAliases().split(",")));
    }

    @Test
    void replacesTheSxiPrefixesOfSxislWithThoseOfTheJsonDirectory() throws Exception {
        Path dir = json("pq", "defs.json", "{\"nbPQ\":1,\"PQ\":[{\"id\":1,\"pqid\":\"desc\",\"value\":\"description:__QUERY__\","
                + "\"abbreviations\":\"desc\"}]}");
        // A non-JSON file in the same folder has no effect on the result, since only sxi_desc is
        // added.
        json("pq", "notes.txt", "not read");

        PQUpdater.main(new String[] { "localhost", "19000", dir.toString() });

        Map<String, TemplatePrefixHandler> h = handlers();
        // sxi_old, which has the sxi_ prefix, is removed, and title is kept. The new handler is
        // named "sxi_" plus its pqid.
        assertEquals(Set.of("title", "sxi_desc"), h.keySet());
        // The query is wrapped: "description:__QUERY__" becomes
        // "description:addWildCard:(__QUERY__)".
        assertEquals("description:addWildCard:(__QUERY__)", h.get("sxi_desc").getTemplate());
        // Each abbreviation gets the prefix "3dexp", so "desc" becomes "3dexpdesc".
        assertEquals("3dexpdesc", h.get("sxi_desc").getAliases());
    }

    @Test
    void prefixDefinitionBecomesATemplateHandler() throws Exception {
        Path a = json("a", "a.json", "{\"nbPQ\":2,\"PQ\":["
                + "{\"id\":1,\"pqid\":\"label\",\"value\":\"ds6w_58_label:__QUERY__\",\"abbreviations\":\"ds6w.label,(l&b)-x,lbl\"},"
                + "{\"id\":2,\"pqid\":\"owner\",\"value\":\"owner:__QUERY__\",\"abbreviations\":\"own\"}]}");
        Path b = json("b", "b.json", "{\"nbPQ\":1,\"PQ\":[{\"id\":3,\"pqid\":\"label\",\"value\":\"other:__QUERY__\",\"abbreviations\":\"z\"}]}");

        // Two definition folders are passed as one comma-separated argument.
        List<TemplatePrefixHandler> list = new CustomPrefixesCreator(a + "," + b).createTemplatePrefixHandlers();
        Map<String, TemplatePrefixHandler> h = list.stream().collect(Collectors.toMap(QueryPrefixHandler::getName, x -> x));

        // pqid "label" is defined in both a and b. Only one sxi_label comes out, and the next
        // assertions show it is built from a's definition.
        assertEquals(Set.of("sxi_label", "sxi_owner"), h.keySet()); // a duplicate pqid is ignored
        // The traced aliases are: "ds6w.label" becomes "3dexpds6w_label", "(l&b)-x" becomes
        // "3dexplb_x" and "lbl" becomes "3dexplbl". Dots and hyphens turn into underscores, while
        // parentheses and '&' are dropped.
        assertEquals(Set.of("3dexpds6w_label", "3dexplb_x", "3dexplbl"), aliases(h.get("sxi_label")));
        assertEquals("ds6w_58_label:addWildCard:(__QUERY__)", h.get("sxi_label").getTemplate());
    }

    @Test
    void aBrokenDefinitionFileGivesNoPrefixes() throws Exception {
        // The definition lacks value and abbreviations. The whole file then yields an empty list
        // instead of an error.
        Path d = json("bad", "bad.json", "{\"nbPQ\":1,\"PQ\":[{\"id\":1,\"pqid\":\"x\"}]}");
        assertEquals(List.of(), new CustomPrefixesCreator(d.toString()).createTemplatePrefixHandlers());
    }
}
