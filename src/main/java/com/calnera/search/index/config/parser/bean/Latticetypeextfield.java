/*
 * Named JAXB type bound by field access, with no root element, so it is only read when nested
 * inside another configuration element.
 */
package com.calnera.search.index.config.parser.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <code>&lt;BOTYPE.EXTFIELDS/&gt;</code> and <code>&lt;RELATIONSHIPTYPE.EXTFIELDS/&gt;</code>: extra
 * field names (comma separated <code>includes</code>) added to the type <code>name</code>.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Latticetypeextfield")
public class Latticetypeextfield {

    @XmlAttribute(name = "name")
    protected String name;
    @XmlAttribute(name = "includes")
    protected String includes;

    public String getName() {
        return name;
    }

    /**
     * An absent includes attribute gives an empty string instead of null, so no extra field names
     * are added; name is returned as read and may be null.
     */
    public String getIncludes() {
        if (includes == null) {
            return "";
        }
        return includes;
    }

}
