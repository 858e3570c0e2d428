/*
 * Runs the searchindex MQL commands through Mql.run against a kernel and engine configuration
 * copied into a new temp directory. Each test installs a config or patch, then checks the bean XML
 * files written under cloudview/localhost, the printed or stored setting, or the Config read again
 * after Config.flush. Config is flushed before and after each test so that no cached config passes
 * between tests.
 */
package com.calnera.search.index.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.IndexedVault;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import matrix.db.Context;
import matrix.db.kernel.Mql;
import matrix.util.MatrixException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J5/J21: "set system searchindex file", "set system searchindexcustom file", "print searchindex" and
 * "set system searchindex server" as the kernel hands them to IndexerImpl; the config lands in the kernel and in
 * the engine's configuration.
 */
class SetSearchIndexTest {
    private static final Path EXAMPLES = Paths.get("examples");

    @TempDir
    Path tmp;
    private String old;
    private final Context ctx = new Context("");

    /**
     * Copies the kernel and the whole cloudview tree, so the engine bean files exist before
     * anything is installed.
     */
    @BeforeEach
    void standin() throws Exception {
        old = System.getProperty("standin.dir");
        System.setProperty("standin.dir", tmp.toString());
        copy(EXAMPLES.resolve("standin/kernel"), tmp.resolve("kernel"));
        copy(EXAMPLES.resolve("config/cloudview"), tmp.resolve("cloudview"));
        Config.flush(ctx);
    }

    @AfterEach
    void restore() {
        Config.flush(ctx);
        if (old == null) System.clearProperty("standin.dir"); else System.setProperty("standin.dir", old);
    }

    private static void copy(Path from, Path to) throws Exception {
        // Files.walk lists a directory before its contents, so each directory is created before
        // its files are copied.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target); else Files.copy(p, target);
            }
        }
    }

    private String engine(String bean) throws Exception {
        // Reads one engine bean, written by the install, such as DataModelList.xml.
        return Files.readString(tmp.resolve("cloudview/localhost/" + bean + ".xml"));
    }

    private String mql(String command, String... args) throws MatrixException {
        // Arguments fill the $1, $2 placeholders of the command.
        return Mql.run(ctx, command, args);
    }

    @Test
    void installsConfigAndPatchIntoKernelAndEngine() throws Exception {
        String config = EXAMPLES.resolve("config/indexing-config.xml").toString();
        assertTrue(mql("set system searchindex file $1", config).contains("<BOTYPE name=\"Part\""));
        assertTrue(engine("DataModelList").contains("<name>material</name>"));
        assertTrue(engine("DataModelList").contains("<name>specificationrole</name>"));
        assertTrue(engine("SearchLogicList").contains("partfamily"), "taxonomy category of the config");
        assertTrue(engine("ConsolidationConfigList").contains("SXIPushToCVIndex"), "consolidation rules");
        // repeatInterval is in milliseconds: 14400000 is 4 hours, and the patch's
        // rebuildintervalhours=8 gives 8 × 3600 × 1000 = 28800000.
        assertTrue(engine("SuggestConfig").contains("<repeatInterval>14400000</repeatInterval>"));

        // The custom patch merges into the installed config, so print searchindex shows both the
        // patched field and the original fields.
        mql("set system searchindexcustom file $1", EXAMPLES.resolve("config/custom-patch.xml").toString());
        String printed = mql("print searchindex");
        assertTrue(printed.contains("<FIELD name=\"PartDescription\""), printed);
        assertTrue(printed.contains("rebuildintervalhours=\"8\""), printed);
        assertTrue(engine("DataModelList").contains("<name>partdescription</name>"));
        assertTrue(engine("SuggestConfig").contains("<repeatInterval>28800000</repeatInterval>"));
        assertTrue(mql("check searchindex").contains("Index schema valid."), "the patch keeps the main checkpoint valid");

        // Flushed so that getInstance rebuilds the config from the merged XML.
        Config.flush(ctx);
        IndexedVault vault = Config.getInstance(ctx).indexedVaults()[0];
        assertNotNull(vault.indexedBOField("PartDescription"));
        assertNotNull(vault.indexedBOField("Material"));
    }

    @Test
    void patchAddsElementWithItsContent() throws Exception {
        mql("set system searchindex file $1", EXAMPLES.resolve("config/indexing-config.xml").toString());
        // The XML diff adds the given element, with its child FIELD, under the node selected by
        // sel.
        Path patch = Files.writeString(tmp.resolve("patch.xml"), "<diff><add sel=\"/INDEXER/INDEXED-VAULTS\">"
                + "<BOTYPEFIELDS name=\"extrafields\"><FIELD name=\"Colour\" select=\"attribute[Colour]\" type=\"STRING\"/></BOTYPEFIELDS>"
                + "</add></diff>");
        mql("set system searchindexcustom file $1", patch.toString());
        String printed = mql("print searchindex");
        assertTrue(printed.contains("<BOTYPEFIELDS name=\"extrafields\"><FIELD name=\"Colour\""), printed);
    }

    @Test
    void taxonomyInTwoFieldListsIsInstalled() throws Exception {
        Path config = tmp.resolve("taxonomy-twice.xml");
        Files.writeString(config, Files.readString(EXAMPLES.resolve("config/indexing-config.xml")).replace(
                "<BOTYPEFIELDS name=\"documentfields\">",
                "<BOTYPEFIELDS name=\"documentfields\">\n      <TAXONOMY name=\"PartFamily\" select=\"attribute[Part Family]\"/>"));
        mql("set system searchindex file $1", config.toString());
        Config.flush(ctx);
        assertNotNull(Config.getInstance(ctx).indexedVaults()[0].indexedTaxonomyField("PartFamily"));
    }

    @Test
    void patchOfATypeAttributeIsRead() throws Exception {
        mql("set system searchindex file $1", EXAMPLES.resolve("config/indexing-config.xml").toString());
        Path patch = tmp.resolve("type-patch.xml");
        // An add aimed at an attribute selector sets that attribute of the Part BOTYPE.
        Files.writeString(patch, "<diff><add sel=\"/INDEXER/INDEXED-VAULTS/BOTYPE[@name='Part']/@excludepolicies\">Obsolete</add></diff>");
        mql("set system searchindexcustom file $1", patch.toString());
        Config.flush(ctx);
        // Read through getCustomConfig, the config with the patch merged in.
        assertEquals("Obsolete", Config.getInstance(ctx).getCustomConfig().indexedVaults().get(0).getIndexedBOTypes()[0].getExcludePolicies());
    }

    @Test
    void aggregationRuleBecomesConsolidationProcessor() throws Exception {
        mql("set system searchindex file $1", EXAMPLES.resolve("config/indexing-config-files.xml").toString());
        String consolidation = engine("ConsolidationConfigList");
        assertTrue(consolidation.contains("sxirule_specfiles"), consolidation);
        // The aggregation rule becomes a consolidation processor whose path runs from Part
        // Specification connections to Document objects.
        assertTrue(consolidation.contains("eno:from[eno:co:Part Specification].eno:to[eno:bo:Document]"), consolidation);
    }

    @Test
    void ontologyConfigSetsItsResources() throws Exception {
        Path config = tmp.resolve("ontology-config.xml");
        // Inserting SEARCH needOntology="true" before SUGGEST makes the install write the ontology
        // analysis and resource settings.
        Files.writeString(config, Files.readString(EXAMPLES.resolve("config/indexing-config.xml"))
                .replace("<SUGGEST ", "<SEARCH needOntology=\"true\"/>\n  <SUGGEST "));
        mql("set system searchindex file $1", config.toString());
        assertTrue(engine("AnalysisConfigList").contains("OntologyMatcher.topics"));
        assertTrue(engine("ResourceManagerConfig").contains("annotation_limiter"));
    }

    @Test
    void serverMovesOnlyWhenTheHostMatches() throws Exception {
        String xml = Files.readString(EXAMPLES.resolve("config/indexing-config.xml"));
        mql("set system $1 $2", "SearchIndexDefault", xml);
        // otherhost does not match the host, so the stored baseport stays 19000; for localhost
        // with update true it moves to 19100.
        mql("set system searchindex server otherhost otherhost:19200");
        assertTrue(mql("print system SearchIndexDefault").contains("baseport=\"19000\""));
        mql("set system searchindex server localhost localhost:19100 update true");
        assertTrue(mql("print system SearchIndexDefault").contains("baseport=\"19100\""));
    }

    @Test
    void octreeOnTurnsRelationshipOn() throws Exception {
        mql("set system $1 $2", "SearchIndexDefault", Files.readString(EXAMPLES.resolve("config/indexing-config.xml")));
        // Turning octree on also switches RELATIONSHIP active in the stored setting.
        mql("set system searchindex octree on");
        String stored = mql("print system SearchIndexDefault");
        assertTrue(stored.contains("<OCTREE active=\"true\"/>"), stored);
        assertTrue(stored.contains("<RELATIONSHIP active=\"true\"/>"), stored);
    }

    @Test
    void badArgumentsAreRefused() {
        // A bad value for a known key and an unknown key fail with different messages.
        MatrixException octree = assertThrows(MatrixException.class, () -> mql("set system searchindex octree maybe"));
        assertTrue(octree.getMessage().contains("bad value with argument for 'octree'"));
        MatrixException key = assertThrows(MatrixException.class, () -> mql("set system searchindex colour red"));
        assertEquals("Invalid key of arguments", key.getMessage());
    }
}
