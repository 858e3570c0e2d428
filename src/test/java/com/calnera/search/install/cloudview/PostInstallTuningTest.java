/*
 * Tests four post-install tuning programs against engine configuration files written under
 * "standin.dir" in cloudview/localhost. The results are read back through a MAMI client at
 * localhost:19011 or compared as raw text. The FD handlers get a URL whose port is 11 below a port
 * that is either held open by the test or already closed. The tests show that with the port held
 * open the handlers change heaps, threads, analysis rules and index limits, and that with it
 * closed nothing changes. UpdateNumAnalyzers and Custo3DExpand take host and base port, and
 * Custo3DExpand runs in a child JVM.
 */
package com.calnera.search.install.cloudview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.exalead.cloudview.mami.client.MAMIClientFactory;
import com.exalead.cloudview.mami.client.MAMIManagers;
import com.exalead.indexing.analysis.v10.AnalysisPipeline;
import com.exalead.indexing.analysis.v10.StandardPartsMerger;
import com.exalead.mercury.mami.indexing.v10.AutomaticAnalysisPolicy;
import com.exalead.mercury.mami.indexing.v10.IndexingConfig;

import exa.bee.StringValue;
import exa.bee.deploy.v10.ProcessInternalConfig;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J32: post-install tuning (DeploymentOptionsHandlerFD, IndexingOptionsHandlerFD, UpdateNumAnalyzers, Custo3DExpand). */
class PostInstallTuningTest {
    /**
     * This declares the XML Schema instance namespace and opens xsi:type. Each use appends the
     * quoted type name.
     */
    private static final String XSI = " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=";

    @TempDir
    Path tmp;
    private String old;

    @BeforeEach
    void engine() throws Exception {
        old = System.getProperty("standin.dir");
        System.setProperty("standin.dir", tmp.toString());
        // ic0_standard has 4 analysis threads and sxiic has 1. Only sxiic has a 1024 MB slot size
        // cap, and the first test expects sxiic to end at 4 threads.
        write("IndexingConfigList", "<indexingConfig><name>ic0_standard</name><analysisPolicy" + XSI
                + "\"AutomaticAnalysisPolicy\"><nbThreads>4</nbThreads></analysisPolicy></indexingConfig>"
                + "<indexingConfig><name>sxiic</name><analysisPolicy" + XSI + "\"AutomaticAnalysisPolicy\"><nbThreads>1</nbThreads>"
                + "</analysisPolicy><indexManagementPolicy" + XSI + "\"StandardIndexManagementPolicy\"><compactPolicies>"
                + "<autoCompactPolicy xsi:type=\"NumberOfSlotsBasedCompactPolicy\"><maxSlotSizeMb>1024</maxSlotSizeMb>"
                + "</autoCompactPolicy></compactPolicies></indexManagementPolicy></indexingConfig>");
        // The gateway starts with -Xms512m, -Xmx2g and -server, and index6.* with -Xmx512m. The
        // first test checks how each list is rewritten.
        write("CloudviewDeploymentInternalConfig", "<processInternalConfig><name>gateway</name><args>"
                + "<stringValue><value>-Xms512m</value></stringValue><stringValue><value>-Xmx2g</value></stringValue>"
                + "<stringValue><value>-server</value></stringValue></args></processInternalConfig>"
                + "<processInternalConfig><name>index6.*</name><args><stringValue><value>-Xmx512m</value></stringValue>"
                + "</args></processInternalConfig>");
        // The sxiap pipeline has a parts merger with the single context cgr, plus two semantic
        // processors, RulesMatcher.0 and Lemmatizer.0.
        write("AnalysisConfigList", "<analysisConfig><name>sximodel</name><analysisPipeline><name>sxiap</name>"
                + "<documentProcessor" + XSI + "\"standardPartsMerger\"><name>standard_parts_merger</name><partSpecificContexts>"
                + "<stringValue><value>cgr</value></stringValue></partSpecificContexts></documentProcessor>"
                + "<semanticProcessor" + XSI + "\"annotationManager\"><name>RulesMatcher.0</name></semanticProcessor>"
                + "<semanticProcessor" + XSI + "\"annotationManager\"><name>Lemmatizer.0</name></semanticProcessor>"
                + "</analysisPipeline></analysisConfig>");
        write("ConsolidationConfigList", "<consolidationConfig><name>sxiconsolidation0</name><nbThreads>1</nbThreads></consolidationConfig>");
    }

    @AfterEach
    void restore() {
        if (old == null) System.clearProperty("standin.dir"); else System.setProperty("standin.dir", old);
    }

    private void write(String bean, String body) throws Exception {
        Path dir = Files.createDirectories(tmp.resolve("cloudview/localhost"));
        // The body is wrapped in a root element named after the bean and saved as <bean>.xml, the
        // form stored() reads back.
        Files.writeString(dir.resolve(bean + ".xml"), "<" + bean + ">" + body + "</" + bean + ">");
    }

    private String stored(String bean) throws Exception {
        return Files.readString(tmp.resolve("cloudview/localhost/" + bean + ".xml"));
    }

    private static MAMIManagers engineManagers() {
        return MAMIClientFactory.build("http://localhost:19011").getMAMIManagers();
    }

    private static IndexingConfig sxiic() {
        return engineManagers().getIndexingManager().getIndexingConfigList().getIndexingConfigByName("sxiic");
    }

    /**
     * Returns the argument list of the first process config with that exact name, or null when no
     * config matches.
     */
    private static List<String> args(String process) {
        for (ProcessInternalConfig p : engineManagers().getDeploymentManager().getCloudviewDeploymentInternalConfig().getProcessInternalConfig()) {
            if (process.equals(p.getName())) return p.getArgs().asList();
        }
        return null;
    }

    @Test
    void deploymentOptionsFDTunesHeapsThreadsAndRulesWhenTheEngineIsUp() throws Exception {
        try (ServerSocket mami = new ServerSocket(0)) {
            // The base URL is 11 below the bound socket, the same +11 gateway offset checked in
            // InstallChecksTest, so the handler finds something listening. The socket closes only
            // after main returns.
            DeploymentOptionsHandlerFD.main(new String[] { "http://localhost:" + (mami.getLocalPort() - 11), tmp.toString(), "0" });
        }
        // -Xms512m is dropped, -Xmx2g becomes -Xmx6144m and -server is kept.
        assertEquals(List.of("-Xmx6144m", "-server"), args("gateway"));
        // index6.* goes from -Xmx512m to -Xmx1024m.
        assertEquals(List.of("-Xmx1024m"), args("index6.*"));
        // sxiic goes from 1 thread to 4, the count ic0_standard has.
        assertEquals(4, ((AutomaticAnalysisPolicy) sxiic().getAnalysisPolicy()).getNbThreads());
        AnalysisPipeline ap = engineManagers().getIndexingManager().getAnalysisConfigList().getAnalysisConfigByName("sximodel")
                .getAnalysisPipelineByName("sxiap");
        // RulesMatcher.0 is removed and Lemmatizer.0 is kept.
        assertEquals(List.of("Lemmatizer.0"), ap.getSemanticProcessor().stream().map(s -> s.getName()).collect(Collectors.toList()));
    }

    @Test
    void deploymentOptionsFDChangesNothingWhenTheEngineStaysDown() throws Exception {
        int port;
        // The socket is closed as soon as the port is known, so nothing listens at base+11 when
        // the handlers run.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Raw text of the three files is taken before the runs, so any change by either handler
        // shows up in the comparison.
        String before = stored("IndexingConfigList") + stored("CloudviewDeploymentInternalConfig") + stored("AnalysisConfigList");
        // no start script in the install folder: the engine cannot be started
        DeploymentOptionsHandlerFD.main(new String[] { "http://localhost:" + (port - 11), tmp.toString(), "0" });
        IndexingOptionsHandlerFD.main(new String[] { "http://localhost:" + (port - 11), tmp.toString() });
        assertEquals(before, stored("IndexingConfigList") + stored("CloudviewDeploymentInternalConfig") + stored("AnalysisConfigList"));
    }

    @Test
    void indexingOptionsFDCapsRamAndSlotSizeOfSxiic() throws Exception {
        try (ServerSocket mami = new ServerSocket(0)) {
            IndexingOptionsHandlerFD.main(new String[] { "http://localhost:" + (mami.getLocalPort() - 11), tmp.toString() });
        }
        // The text after sxiic's name tag is the part that excludes ic0_standard, so the checks
        // apply to sxiic only.
        String sxiic = stored("IndexingConfigList").split("<name>sxiic</name>")[1];
        assertTrue(sxiic.contains("<maxRAMConsumptionMB>1024</maxRAMConsumptionMB>"), sxiic);
        // A RAM cap of 1024 MB is added, and the slot size cap goes from 1024 to 5120 MB.
        assertTrue(sxiic.contains("<maxSlotSizeMb>5120</maxSlotSizeMb>"), sxiic);
    }

    @Test
    void updateNumAnalyzersUsesHalfTheProcessors() {
        // This runs in the test JVM with host and base port only, and the result is read back
        // through the client.
        UpdateNumAnalyzers.main(new String[] { "localhost", "19000" });
        // Integer division is used: for example, 6 processors give 3, and the same value is
        // expected for consolidation threads.
        int half = Runtime.getRuntime().availableProcessors() / 2;
        assertEquals(half, ((AutomaticAnalysisPolicy) sxiic().getAnalysisPolicy()).getNbThreads());
        assertEquals(half, engineManagers().getConsolidationManager().getConsolidationConfigList()
                .getConsolidationConfigByName("sxiconsolidation0").getNbThreads());
    }

    @Test
    void custo3DExpandPutsTheOctreeProcessorFirstAndAddsTheMissingParts() throws Exception {
        // This runs in a child JVM, with tmp as both the working folder and "standin.dir", like
        // the install checks.
        ChildJvm r = ChildJvm.run(tmp.toFile(), tmp.toString(), Custo3DExpand.class, "localhost", "19000");
        assertEquals(0, r.exitCode, r.output);
        AnalysisPipeline ap = engineManagers().getIndexingManager().getAnalysisConfigList().getAnalysisConfigByName("sximodel")
                .getAnalysisPipelineByName("sxiap");
        // After the run, the octree processor stands first among the document processors.
        assertEquals("OctreeDocProc", ap.getDocumentProcessor().get(0).getName());
        StandardPartsMerger spm = (StandardPartsMerger) ap.getDocumentProcessorByName("standard_parts_merger");
        assertNotNull(spm);
        // The existing context cgr stays first, and octreebin and matrixtxt are appended after it.
        assertEquals(List.of("cgr", "octreebin", "matrixtxt"),
                spm.getPartSpecificContexts().getStringValue().stream().map(StringValue::getValue).collect(Collectors.toList()));
        assertTrue(r.output.contains("Apply configuration"), r.output);
    }
}
