/*
 * Binds the RELATIONSHIP element's text and an active attribute that getActive reports as "true"
 * when the attribute is missing.
 */
package com.calnera.search.index.config.parser.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "value"
})
@XmlRootElement(name = "RELATIONSHIP")
public class RELATIONSHIP {

    @XmlValue
    protected String value;
    @XmlAttribute(name = "active")
    protected String active;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    // The value is not normalised; "FALSE" or an empty string comes back exactly as written, so
    // callers comparing against "true" decide how those count.
    public String getActive() {
    	if(active == null) {
    		return "true";
    	}
        return active;
    }

    public void setActive(String value) {
        this.active = value;
    }

}
