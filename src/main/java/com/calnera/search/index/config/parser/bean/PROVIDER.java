/*
 * JAXB binding of the PROVIDER configuration element, of which only the https attribute is read.
 */
package com.calnera.search.index.config.parser.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "PROVIDER")
public class PROVIDER {

    @XmlAttribute(name = "https")
    protected String https;

    /**
     * A missing attribute reads as "false"; any other text, in any casing, is returned unchanged.
     */
    public String getHttps() {
        if (https == null) {
            return "false";
        }
        return https;
    }

}
