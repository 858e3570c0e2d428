package com.calnera.search.index.config.parser.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

/**
 * JAXB binding for CRAWLER. No exclusion attribute has a default, so each getter returns null when
 * its attribute is absent. Callers must expect null, not the empty string that ALLBUILDGROUPS
 * returns.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "value"
})
@XmlRootElement(name = "CRAWLER")
public class CRAWLER {

    @XmlValue
    protected String value;
    @XmlAttribute(name = "excludebotypes")
    protected String excludebotypes;
    @XmlAttribute(name = "excludereltypes")
    protected String excludereltypes;
    @XmlAttribute(name = "excludeattribute")
    protected String excludeattribute;

    /**
     * Gets the value of the value property.
     * 
     * @return
     *     possible object is
     *     {@link String }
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
     *     {@link String }
     *     
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Gets the value of the excludebotypes property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getExcludebotypes() {
        // Null when the attribute is missing.
        return excludebotypes;
    }

    /**
     * Sets the value of the excludebotypes property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setExcludebotypes(String value) {
        this.excludebotypes = value;
    }

    /**
     * Gets the value of the excludereltypes property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getExcludereltypes() {
        // Null when the attribute is missing.
        return excludereltypes;
    }

    /**
     * Sets the value of the excludereltypes property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setExcludereltypes(String value) {
        this.excludereltypes = value;
    }

    /**
     * Gets the value of the excludeattribute property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getExcludeattribute() {
        // Null when the attribute is missing.
        return excludeattribute;
    }

    /**
     * Sets the value of the excludeattribute property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setExcludeattribute(String value) {
        this.excludeattribute = value;
    }

}
