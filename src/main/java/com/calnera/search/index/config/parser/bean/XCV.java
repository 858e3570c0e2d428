package com.calnera.search.index.config.parser.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

/**
 * Bound by fields like the other beans. Neither fallback below is written into the field, so
 * marshalling omits attributes that were never set.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "value"
})
@XmlRootElement(name = "XCV")
public class XCV {

    @XmlValue
    protected String value;
    @XmlAttribute(name = "active")
    protected String active;
    @XmlAttribute(name = "extfilter")
    protected String extfilter;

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
     * Gets the value of the active property.
     * 
     * @return
     *     possible object is
     *     {@link java.lang.String }
     *     
     */
    public String getActive() {
        // An absent active reads as "false", matching SIMPLIFIEDCGR and SUGGEST.
        if (active == null) {
            return "false";
        } else {
            return active;
        }
    }

    /**
     * Sets the value of the active property.
     * 
     * @param value
     *     allowed object is
     *     {@link java.lang.String }
     *     
     */
    public void setActive(String value) {
        this.active = value;
    }

    /**
     * Gets the value of the extfilter property.
     * 
     * @return
     *     possible object is
     *     {@link java.lang.String }
     *     
     */
    public String getExtfilter() {
        // The fallback is two comma-separated entries returned as one string with no splitting.
        // extfilter="" yields "" rather than that pair.
        if (extfilter == null) {
            return "CATProduct,sldasm";
        } else {
            return extfilter;
        }
    }

    /**
     * Sets the value of the extfilter property.
     * 
     * @param value
     *     allowed object is
     *     {@link java.lang.String }
     *     
     */
    public void setExtfilter(String value) {
        this.extfilter = value;
    }

}
