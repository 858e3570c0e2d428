/* Stand-in for the CloudView management API (com.exalead.mercury.mami.deploy.v10): request to a manager. */
package com.exalead.mercury.mami.deploy.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BuildGroupConfigList")
public class BuildGroupConfigList implements Serializable {
    private static final long serialVersionUID = 1L;

    protected List<BuildGroupConfig> buildGroupConfig = new ArrayList<>();

    public List<BuildGroupConfig> getBuildGroupConfig() {
        return buildGroupConfig;
    }

    public BuildGroupConfig getBuildGroupConfigByBuildGroup(String value) {
        for (BuildGroupConfig item : getBuildGroupConfig()) {
            if (item != null && Objects.equals(item.getBuildGroup(), value)) {
                return item;
            }
        }
        return null;
    }

    public boolean removeBuildGroupConfigByBuildGroup(String value) {
        return getBuildGroupConfig().removeIf(item -> item != null && Objects.equals(item.getBuildGroup(), value));
    }
}
