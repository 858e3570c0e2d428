/* Stand-in for the CloudView management API (com.exalead.mercury.mami.resources.v10): request to a manager. */
package com.exalead.mercury.mami.resources.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SetResourceManagerConfig")
public class SetResourceManagerConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    protected ResourceManagerConfig resourceManagerConfig;

    public ResourceManagerConfig getResourceManagerConfig() {
        return resourceManagerConfig;
    }

    public void setResourceManagerConfig(ResourceManagerConfig value) {
        this.resourceManagerConfig = value;
    }
}
