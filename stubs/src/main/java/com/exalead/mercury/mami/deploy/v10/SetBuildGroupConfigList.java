/* Stand-in for the CloudView management API (com.exalead.mercury.mami.deploy.v10): request to a manager. */
package com.exalead.mercury.mami.deploy.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SetBuildGroupConfigList")
public class SetBuildGroupConfigList implements Serializable {
    private static final long serialVersionUID = 1L;

    protected BuildGroupConfigList buildGroupConfigList;

    public BuildGroupConfigList getBuildGroupConfigList() {
        return buildGroupConfigList;
    }

    public void setBuildGroupConfigList(BuildGroupConfigList value) {
        this.buildGroupConfigList = value;
    }

    public SetBuildGroupConfigList withBuildGroupConfigList(BuildGroupConfigList value) {
        this.buildGroupConfigList = value;
        return this;
    }
}
