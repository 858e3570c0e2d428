package com.calnera.search.index.config.parser.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

/**
 * Binds the DATASETS element. Every attribute is kept as a string. Several getters fall back to a
 * default when the attribute is absent, but path, reltypepriority and mibtenants return null in
 * that case.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "value"
})
@XmlRootElement(name = "DATASETS")
public class DATASETS {

    // With field access JAXB reads these fields directly. Getter defaults therefore never appear
    // in marshalled output, and a present but empty attribute bypasses them.
    @XmlValue
    protected String value;
	@XmlAttribute(name = "path")
    protected String path;
	@XmlAttribute(name = "botypepriority")
    protected String botypepriority;
    @XmlAttribute(name = "reltypepriority")
    protected String reltypepriority;
    @XmlAttribute(name = "concurrency")
    protected String concurrency;
    @XmlAttribute(name = "initiallimit")
    protected String initiallimit;
    @XmlAttribute(name = "incrementlimit")
    protected String incrementlimit;
    @XmlAttribute(name = "mibtenants")
    protected String mibtenants;

    public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
     * Gets the value of the path property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPath() {
        return path;
    }

    /**
     * Sets the value of the path property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPath(String value) {
        this.path = value;
    }

    /**
     * Gets the value of the botypepriority property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBotypepriority() {
    	// An absent attribute yields "3DShape", so callers never see null here.
    	if(botypepriority==null) {
    		return "3DShape" ;
    	}
        return botypepriority;
    }

    /**
     * Sets the value of the botypepriority property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBotypepriority(String value) {
        this.botypepriority = value;
    }

    /**
     * Gets the value of the reltypepriority property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getReltypepriority() {
        return reltypepriority;
    }

    /**
     * Sets the value of the reltypepriority property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setReltypepriority(String value) {
        this.reltypepriority = value;
    }

    /**
     * Gets the value of the concurrency property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getConcurrency() {
        // An absent concurrency yields "1", a string the caller must convert. A non-numeric
        // attribute value is returned unchanged.
        if(concurrency==null) {
    		return "1" ;
    	}
    	return concurrency;
    }

    /**
     * Sets the value of the concurrency property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setConcurrency(String value) {
        this.concurrency = value;
    }

    /**
     * Gets the value of the initiallimit property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getInitiallimit() {
    	// An absent initiallimit yields "25000". The null check is the only fallback, so "" is
    	// returned as it is.
    	if(initiallimit==null) {
    		return "25000" ;
    	}
        return initiallimit;
    }

    /**
     * Sets the value of the initiallimit property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setInitiallimit(String value) {
        this.initiallimit = value;
    }

    /**
     * Gets the value of the incrementlimit property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIncrementlimit() {
    	// An absent incrementlimit yields "0", not null.
    	if(incrementlimit==null) {
    		return "0" ;
    	}
        return incrementlimit;
    }

    /**
     * Sets the value of the incrementlimit property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIncrementlimit(String value) {
        this.incrementlimit = value;
    }

    /**
     * Gets the value of the mibtenants property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMibtenants() {
        return mibtenants;
    }

    /**
     * Sets the value of the mibtenants property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMibtenants(String value) {
        this.mibtenants = value;
    }

}
