/* Stand-in for the CloudView management API (com.exalead.mercury.mami.indexing.v10): request to a manager. */
package com.exalead.mercury.mami.indexing.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClearBuildGroup")
public class ClearBuildGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String buildGroup;

    public String getBuildGroup() {
        return buildGroup;
    }

    public void setBuildGroup(String value) {
        this.buildGroup = value;
    }

    public ClearBuildGroup withBuildGroup(String value) {
        this.buildGroup = value;
        return this;
    }
}
