/* Stand-in for the CloudView management API (com.exalead.mercury.mami.resources.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.resources.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResourceManagerConfig")
public class ResourceManagerConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    protected List<ResourceGroup> resourceGroup = new ArrayList<>();

    public List<ResourceGroup> getResourceGroup() {
        return resourceGroup;
    }

    public ResourceManagerConfig withResourceGroup(ResourceGroup... values) {
        for (ResourceGroup value : values) {
            getResourceGroup().add(value);
        }
        return this;
    }
}
