package com.calnera.search.index.config.parser.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

/**
 * JAXB binding for ALLBUILDGROUPS. Both type lists are raw attribute strings.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "value"
})
@XmlRootElement(name = "ALLBUILDGROUPS")
public class ALLBUILDGROUPS {

    @XmlValue
    protected String value;
    @XmlAttribute(name = "botypes")
    protected String botypes;
    @XmlAttribute(name = "relationshiptypes")
    protected String relationshiptypes;

    /**
     * Gets the value of the value property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getValue() {
        // No default: returns null if the text content was never set.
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
     * Gets the value of the botypes property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBotypes() {
        // Absent attribute yields an empty string instead of null, so callers can test for
        // emptiness without a null check.
        if (botypes == null) {
            return "";
        } else {
            return botypes;
        }
    }

    /**
     * Sets the value of the botypes property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBotypes(String value) {
        this.botypes = value;
    }

    /**
     * Gets the value of the relationshiptypes property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRelationshiptypes() {
        // Same rule as botypes: null is replaced by an empty string.
        if (relationshiptypes == null) {
            return "";
        } else {
            return relationshiptypes;
        }
    }

    /**
     * Sets the value of the relationshiptypes property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRelationshiptypes(String value) {
        this.relationshiptypes = value;
    }

}
