package com.calnera.search.install.cloudview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.exalead.cloudview.mami.client.MAMIClientFactory;
import com.exalead.cloudview.mami.client.MAMIManagers;

import exa.bee.deploy.v10.Role;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J33: removal of the engine's default roles and configurations (build group bg0 and its companions). */
class RemoveCloudviewRolesTest {
    @TempDir
    Path tmp;
    private String old;

    @BeforeEach
    void engine() throws Exception {
        old = System.getProperty("standin.dir");
        System.setProperty("standin.dir", tmp.toString());
        write("IndexingConfigList", "<indexingConfig><name>ic0_standard</name></indexingConfig><indexingConfig><name>sxiic</name></indexingConfig>");
        write("SearchLogicList", "<searchLogic><name>sl0</name></searchLogic><searchLogic><name>sxisl</name></searchLogic>");
        write("DictionaryConfigList", "<defaultConfig>sxidict</defaultConfig><dictionaryConfig><name>dict0</name></dictionaryConfig>"
                + "<dictionaryConfig><name>sxidict</name></dictionaryConfig>");
        write("BuildGroupConfigList", "<buildGroupConfig><buildGroup>bg0</buildGroup></buildGroupConfig>"
                + "<buildGroupConfig><buildGroup>sxibg0</buildGroup></buildGroupConfig>");
        write("DataModelList", "<dataModel><name>default_model</name></dataModel><dataModel><name>sximodel</name></dataModel>");
    }

    @AfterEach
    void restore() {
        if (old == null) System.clearProperty("standin.dir"); else System.setProperty("standin.dir", old);
    }

    private void write(String bean, String body) throws Exception {
        Path dir = Files.createDirectories(tmp.resolve("cloudview/localhost"));
        Files.writeString(dir.resolve(bean + ".xml"), "<" + bean + ">" + body + "</" + bean + ">");
    }

    private static String role(String name, String buildGroup) {
        return "<role><name>" + name + "</name><roleAttribute><name>buildGroup</name><value>" + buildGroup
                + "</value></roleAttribute></role>";
    }

    private static MAMIManagers engineManagers() {
        return MAMIClientFactory.build("http://localhost:19011").getMAMIManagers();
    }

    private static List<String> roles() {
        return engineManagers().getDeploymentManager().getDeploymentConfig().getHost().get(0).getRole().stream()
                .map(r -> r.getName() + ":" + r.getRoleAttributeByName("buildGroup").getValue()).collect(Collectors.toList());
    }

    @Test
    void removesTheBg0RolesAndDefaultConfigsWhenTheHostHasTwoIndexingRoles() throws Exception {
        write("DeploymentConfig", "<host><hostname>localhost</hostname>" + role("Indexing", "bg0") + role("Index", "bg0")
                + role("Indexing", "sxibg0") + role("Index", "sxibg0") + "</host>");

        RemoveCloudviewRoles.main(new String[] { "localhost", "2", "1", "19000" });

        assertEquals(List.of("Indexing:sxibg0", "Index:sxibg0"), roles());
        MAMIManagers m = engineManagers();
        assertNull(m.getIndexingManager().getIndexingConfigList().getIndexingConfigByName("ic0_standard"));
        assertNotNull(m.getIndexingManager().getIndexingConfigList().getIndexingConfigByName("sxiic"));
        assertNull(m.getSearchManager().getSearchLogicList().getSearchLogicByName("sl0"));
        assertNull(m.getLinguisticManager().getDictionaryConfigList().getDictionaryConfigByName("dict0"));
        assertNull(m.getDeploymentManager().getBuildGroupConfigList().getBuildGroupConfigByBuildGroup("bg0"));
        assertNull(m.getDataModelManager().getDataModelList().getDataModelByName("default_model"));
        assertEquals(1, m.getMasterManager().getAppliedVersion().value);
    }

    @Test
    void countsTheIndexingRolesOfAllHosts() throws Exception {
        write("DeploymentConfig", "<host><hostname>localhost</hostname>" + role("Indexing", "bg0") + role("Index", "bg0")
                + "</host><host><hostname>other</hostname>" + role("Indexing", "sxibg0") + "</host>");

        RemoveCloudviewRoles.main(new String[] { "localhost", "2", "1", "19000" });

        assertEquals(List.of(), roles());
    }

    @Test
    void keepsEverythingWhenAHostHasOnlyOneIndexingRole() throws Exception {
        write("DeploymentConfig", "<host><hostname>localhost</hostname>" + role("Indexing", "bg0") + role("Index", "bg0")
                + role("Index", "sxibg0") + "</host>");

        RemoveCloudviewRoles.main(new String[] { "localhost", "2", "1", "19000" });

        assertEquals(List.of("Indexing:bg0", "Index:bg0", "Index:sxibg0"), roles());
        assertNotNull(engineManagers().getIndexingManager().getIndexingConfigList().getIndexingConfigByName("ic0_standard"));
        assertNotNull(engineManagers().getLinguisticManager().getDictionaryConfigList().getDictionaryConfigByName("dict0"));
        assertEquals(0, engineManagers().getMasterManager().getAppliedVersion().value);
    }

    @Test
    void keepsDict0WhenItIsTheDefaultDictionary() throws Exception {
        write("DeploymentConfig", "<host><hostname>localhost</hostname>" + role("Indexing", "bg0") + role("Indexing", "sxibg0") + "</host>");
        write("DictionaryConfigList", "<defaultConfig>dict0</defaultConfig><dictionaryConfig><name>dict0</name></dictionaryConfig>"
                + "<dictionaryConfig><name>sxidict</name></dictionaryConfig>");

        RemoveCloudviewRoles.main(new String[] { "localhost", "2", "1", "19000" });

        assertEquals(List.of("Indexing:sxibg0"), roles());
        assertNotNull(engineManagers().getLinguisticManager().getDictionaryConfigList().getDictionaryConfigByName("dict0"));
    }
}
