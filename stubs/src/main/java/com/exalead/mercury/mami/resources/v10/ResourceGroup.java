/* Stand-in for the CloudView management API (com.exalead.mercury.mami.resources.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.resources.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResourceGroup")
public class ResourceGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String name;
    protected String roles;
    protected boolean waitOnSync;
    protected List<Resource> resource = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public List<Resource> getResource() {
        return resource;
    }

    public ResourceGroup withName(String value) {
        this.name = value;
        return this;
    }

    public ResourceGroup withRoles(String value) {
        this.roles = value;
        return this;
    }

    public ResourceGroup withWaitOnSync(boolean value) {
        this.waitOnSync = value;
        return this;
    }

    public ResourceGroup withResource(Resource... values) {
        for (Resource value : values) {
            getResource().add(value);
        }
        return this;
    }
}
