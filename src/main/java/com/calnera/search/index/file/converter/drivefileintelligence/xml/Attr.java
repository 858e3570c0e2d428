/*
 * JAXB binding, through field access and the javax annotations, of one key and value pair of an
 * nprop element.
 */
package com.calnera.search.index.file.converter.drivefileintelligence.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Sample XML of attr element of nprop:
         <attr key="_OriginalLocation" value="/path/to/sample1.stl"/>
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Attr {

    @XmlAttribute
    private String key;

    @XmlAttribute
    private String value;

    /**
     * Both accessors return the attribute text as read, or null when the attribute is absent.
     */
    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
