package com.calnera.search.index.config.parser.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

/**
 * All three attributes are optional strings. The fallbacks below apply only when reading through
 * the getters, never to the fields JAXB fills.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "value"
})
@XmlRootElement(name = "SUGGEST")
public class SUGGEST {

    @XmlValue
    protected String value;
    @XmlAttribute(name = "active")
    protected String active;
    @XmlAttribute(name = "ngrams")
    protected String ngrams;
    @XmlAttribute(name = "rebuildintervalhours")
    protected String rebuildintervalhours;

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
        // An absent active reads as "false"; the literal is not case-normalized.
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
     * Gets the value of the ngrams property.
     * 
     * @return
     *     possible object is
     *     {@link java.lang.String }
     *     
     */
    public String getNgrams() {
        // Returned as text, not parsed, so a value such as ngrams="0" or ngrams="abc" passes
        // straight through.
        if (ngrams == null) {
            return "1";
        } else {
            return ngrams;
        }
    }

    /**
     * Sets the value of the ngrams property.
     * 
     * @param value
     *     allowed object is
     *     {@link java.lang.String }
     *     
     */
    public void setNgrams(String value) {
        this.ngrams = value;
    }

    /**
     * Gets the value of the rebuildintervalhours property.
     * 
     * @return
     *     possible object is
     *     {@link java.lang.String }
     *     
     */
    public String getRebuildintervalhours() {
        // "4" replaces null only. rebuildintervalhours="" yields an empty string, which
        // Integer.parseInt rejects with NumberFormatException.
        if (rebuildintervalhours == null) {
            return "4";
        } else {
            return rebuildintervalhours;
        }
    }

    /**
     * Sets the value of the rebuildintervalhours property.
     * 
     * @param value
     *     allowed object is
     *     {@link java.lang.String }
     *     
     */
    public void setRebuildintervalhours(String value) {
        this.rebuildintervalhours = value;
    }

}
