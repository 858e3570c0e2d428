/*
 * Tests DeploymentOptionsHandler's first deployment in a child JVM. The test writes minimal
 * exported XML files into the working folder, runs the handler with host localhost and base port
 * 19000, then reads the resulting configuration through a MAMI client at localhost:19011. For that
 * read, this JVM's "standin.dir" points at the same folder the child used. The checks cover role
 * attributes, the search target, the build group, the default dictionary, the scheduling job
 * group, and the absence of the ic0_standard indexing config.
 */
package com.calnera.search.install.cloudview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.exalead.cloudview.mami.client.MAMIClientFactory;
import com.exalead.cloudview.mami.client.MAMIManagers;
import com.exalead.mercury.mami.search.v20.SimpleSearchTarget;

import exa.bee.deploy.v10.Host;
import exa.bee.deploy.v10.Role;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J31: initial engine deployment from the engine's exported XML files in the working directory. */
class DeploymentOptionsHandlerTest {
    @TempDir
    Path tmp;

    @Test
    void deploysTheSxiBuildGroupFromTheExportedFiles() throws Exception {
        // There are thirteen files, keyed by the name the handler reads in its working folder. The
        // assertions show the handler's own names win over those in the files: sxist0 instead of
        // st, sxibg0 instead of bg. The full_compact0 job group is kept.
        Map<String, String> files = Map.ofEntries(
                Map.entry("SearchTargetList.xml", "<SearchTargetList><searchTarget xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                        + " xsi:type=\"SimpleSearchTarget\"><targetName>st</targetName><targetSlices><instances>i</instances>"
                        + "<buildGroups>bg</buildGroups></targetSlices></searchTarget></SearchTargetList>"),
                Map.entry("SearchLogicList.xml", "<SearchLogicList/>"),
                Map.entry("SearchAPI.xml", "<SearchAPIConfigList/>"),
                Map.entry("DataModels.xml", "<DataModelList/>"),
                Map.entry("BuildGroups.xml", "<BuildGroupConfigList><buildGroupConfig><buildGroup>bg</buildGroup></buildGroupConfig></BuildGroupConfigList>"),
                Map.entry("Consolidation.xml", "<ConsolidationConfigList/>"),
                Map.entry("Connectors.xml", "<ConnectorList/>"),
                Map.entry("Analysis.xml", "<AnalysisConfigList/>"),
                Map.entry("Linguistic.xml", "<LinguisticConfig/>"),
                Map.entry("Dictionary.xml", "<DictionaryConfigList><dictionaryConfig><name>d</name></dictionaryConfig></DictionaryConfigList>"),
                Map.entry("Indexing.xml", "<IndexingConfigList/>"),
                Map.entry("IndexSchemaList.xml", "<IndexSchemaList/>"),
                Map.entry("Scheduling.xml", "<SchedulingConfig><jobConfigGroup><name>full_compact0</name></jobConfigGroup>"
                        + "<triggerConfigGroup><name>full_compact0</name></triggerConfigGroup></SchedulingConfig>"));
        for (Map.Entry<String, String> f : files.entrySet()) {
            Files.writeString(tmp.resolve(f.getKey()), f.getValue());
        }
        // The child's state folder sits inside tmp. It is passed to the child and then set in this
        // JVM, so both see the same state.
        Path standin = tmp.resolve("standin");

        // The working folder is tmp, so the handler's relative file names resolve to the files
        // written above. The last argument is the base port, 19000.
        ChildJvm r = ChildJvm.run(tmp.toFile(), standin.toString(), DeploymentOptionsHandler.class, "localhost", "2", "1", "19000");
        assertEquals(0, r.exitCode, r.output);
        // Exit code 0 alone would not catch an exception that was printed and then swallowed, so
        // the output is checked too.
        assertFalse(r.output.contains("Exception"), r.output);

        String old = System.getProperty("standin.dir");
        System.setProperty("standin.dir", standin.toString());
        try {
            // 19011 is the base port 19000 plus 11, the same gateway offset the HAMasterGateway
            // test checks.
            MAMIManagers m = MAMIClientFactory.build("http://localhost:19011").getMAMIManagers();
            Host host = m.getMercuryDeploymentManager().getDeploymentConfig().getHost().get(0);
            // Roles are keyed by name. Collectors.toMap throws on a duplicate key, so each role
            // name must appear only once on the host.
            Map<String, Role> roles = host.getRole().stream().collect(Collectors.toMap(Role::getName, x -> x));
            assertEquals("sxibg0", roles.get("Indexing").getRoleAttributeByName("buildGroup").getValue());
            // Measured from base 19000, the expected ports are base+3 for indexing, base+52 for
            // consolidation and base+10 for the search API.
            assertEquals("19003", roles.get("Indexing").getRoleAttributeByName("port").getValue());
            assertEquals("sxii0", roles.get("Index").getRoleAttributeByName("instance").getValue());
            assertEquals("19052", roles.get("Consolidation").getRoleAttributeByName("port").getValue());
            assertEquals("19010", roles.get("SearchServer").getRoleAttributeByName("apiPort").getValue());
            SimpleSearchTarget st = (SimpleSearchTarget) m.getSearchManager().getSearchTargetList().getSearchTarget().get(0);
            assertEquals("sxist0", st.getTargetName());
            assertEquals("sxibg0", st.getTargetSlices().get(0).buildGroups);
            assertEquals("sxibg0", m.getDeploymentManager().getBuildGroupConfigList().getBuildGroupConfig().get(0).getBuildGroup());
            assertEquals("sxidict", m.getLinguisticManager().getDictionaryConfigList().getDefaultConfig());
            assertEquals("full_compact0", m.getMasterManager().getSchedulingConfig().getJobConfigGroup().get(0).getName());
            // The first deployment must not produce an ic0_standard indexing config.
            assertNull(m.getIndexingManager().getIndexingConfigList().getIndexingConfigByName("ic0_standard"));
        } finally {
            if (old == null) System.clearProperty("standin.dir"); else System.setProperty("standin.dir", old);
        }
    }
}
