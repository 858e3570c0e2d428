/* Stand-in for the CloudView management API (com.exalead.mercury.mami.resources.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.resources.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Resource")
@XmlSeeAlso({SemanticResource.class})
public class Resource implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String name;
    protected String type;
    protected String description;
    protected String applicationId;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public Resource withName(String value) {
        this.name = value;
        return this;
    }

    public Resource withType(String value) {
        this.type = value;
        return this;
    }

    public Resource withDescription(String value) {
        this.description = value;
        return this;
    }

    public Resource withApplicationId(String value) {
        this.applicationId = value;
        return this;
    }
}
