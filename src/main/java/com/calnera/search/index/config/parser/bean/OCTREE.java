/*
 * Binds the OCTREE element's text and four attributes as strings, with getters returning defaults
 * when an attribute is absent: depth "6", precision "auto", and "true" for both active and
 * useNewOctrees.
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
@XmlRootElement(name = "OCTREE")
public class OCTREE {

    @XmlValue
    protected String value;
    @XmlAttribute(name = "depth")
    protected String depth;
    @XmlAttribute(name = "precision")
    protected String precision;
    @XmlAttribute(name = "active")
    protected String active;
    @XmlAttribute(name = "useNewOctrees")
    protected String useNewOctrees;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    // Depth stays a string here; a caller that parses it gets "6" when the attribute is missing,
    // and non-numeric text is passed on unchanged for the caller to deal with.
    public String getDepth() {
    	if(depth == null) {
    		return "6";
    	}
        return depth;
    }

    public void setDepth(String value) {
        this.depth = value;
    }

    // The default "auto" is not a number, so any caller that treats precision as numeric has to
    // handle this word separately.
    public String getPrecision() {
    	if(precision == null) {
    		return "auto";
    	}
    	
        return precision;
    }

    public void setPrecision(String value) {
        this.precision = value;
    }

    public String getActive() {
    	if(active == null) {
    		return "true";
    	}
        return active;
    }

    public void setActive(String value) {
        this.active = value;
    }

    public String getUseNewOctrees() {
    	if(useNewOctrees == null) {
    		return "true";
    	}
        return useNewOctrees;
    }

    public void setUseNewOctrees(String value) {
        this.useNewOctrees = value;
    }

}
