/*
 * Binds the RECENTCONTENT element's text and its includedvaults attribute, held as one string.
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
@XmlRootElement(name = "RECENTCONTENT")
public class RECENTCONTENT {

    @XmlValue
    protected String value;
    @XmlAttribute(name = "includedvaults")
    protected String includedvaults;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    // When the attribute is absent, the getter returns a fixed comma-separated list of three vault
    // names. The list is never split here, so a caller needing individual vaults splits it. A
    // value given in XML replaces the whole default list rather than adding to it.
    public String getIncludedvaults() {
    	if(includedvaults == null) {
    		return "eService Production,vplm,SIXW";
    	}
        return includedvaults;
    }

    public void setIncludedvaults(String value) {
        this.includedvaults = value;
    }

}
