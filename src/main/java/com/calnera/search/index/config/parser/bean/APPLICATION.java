/*
 * JAXB binding of the APPLICATION configuration element, read through field access: its name and
 * active attributes.
 */
package com.calnera.search.index.config.parser.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "APPLICATION")
public class APPLICATION {

    @XmlAttribute(name = "name")
    protected String name;
    @XmlAttribute(name = "active")
    protected String active;

    public String getName() {
        return name;
    }

    /**
     * The value comes back as written and is not parsed as a boolean; only a missing attribute
     * becomes "false", while an empty one stays empty.
     */
    public String getActive() {
        if (active == null) {
            return "false";
        }
        return active;
    }

}
