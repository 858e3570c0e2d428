/*
 * JAXB binding of the FORMAT configuration element, mapping its name and excludeformats attributes
 * onto fields.
 */
package com.calnera.search.index.config.parser.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "FORMAT")
public class FORMAT {

    @XmlAttribute(name = "name")
    protected String name;
    @XmlAttribute(name = "excludeformats")
    protected String excludeformats;

    public String getName() {
        return name;
    }

    /**
     * Never returns null, so the value can be split or tested without a null check; an absent
     * attribute gives an empty string, while name has no such default.
     */
    public String getExcludeformats() {
        if (excludeformats == null) {
            return "";
        }
        return excludeformats;
    }

}
