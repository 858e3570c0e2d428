package com.calnera.search.index.config.parser.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

/**
 * Only the text content and three attributes are bound, and none is required. name has no
 * fallback, so getName can return null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "value"
})
@XmlRootElement(name = "STORE")
public class STORE {

    @XmlValue
    protected String value;
    @XmlAttribute(name = "name")
    protected String name;
    // excludestores is one raw string; any splitting into several entries is left to the caller.
    @XmlAttribute(name = "excludestores")
    protected String excludestores;
    @XmlAttribute(name = "preferredlocation")
    protected String preferredlocation;

    /**
     * Gets the value of the value property.
     * 
     * @return
     *     possible object is
     *     {@link java.lang.String }
     *     
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     * @param value
     *     allowed object is
     *     {@link java.lang.String }
     *     
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link java.lang.String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link java.lang.String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the excludestores property.
     * 
     * @return
     *     possible object is
     *     {@link java.lang.String }
     *     
     */
    public String getExcludestores() {
        // A null field yields "", so an absent attribute and excludestores="" read the same. The
        // field itself stays null and is not written back out when marshalling.
        if (excludestores == null) {
            return "";
        } else {
            return excludestores;
        }
    }

    /**
     * Sets the value of the excludestores property.
     * 
     * @param value
     *     allowed object is
     *     {@link java.lang.String }
     *     
     */
    public void setExcludestores(String value) {
        this.excludestores = value;
    }

    /**
     * Gets the value of the preferredlocation property.
     * 
     * @return
     *     possible object is
     *     {@link java.lang.String }
     *     
     */
    public String getPreferredlocation() {
        // Same empty-string fallback as excludestores, with the same loss of the absent/empty
        // distinction.
        if (preferredlocation == null) {
            return "";
        } else {
            return preferredlocation;
        }
    }

    /**
     * Sets the value of the preferredlocation property.
     * 
     * @param value
     *     allowed object is
     *     {@link java.lang.String }
     *     
     */
    public void setPreferredlocation(String value) {
        this.preferredlocation = value;
    }

}
