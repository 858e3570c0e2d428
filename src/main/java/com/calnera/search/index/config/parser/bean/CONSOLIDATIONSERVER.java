package com.calnera.search.index.config.parser.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

/**
 * JAXB binding for CONSOLIDATIONSERVER. The two flags get defaults, but jsonpath does not.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "value"
})
@XmlRootElement(name = "CONSOLIDATIONSERVER")
public class CONSOLIDATIONSERVER {

    @XmlValue
    protected String value;
    @XmlAttribute(name = "jsonpath")
    protected String jsonpath;
    @XmlAttribute(name = "eventmonitor")
    protected String eventmonitor;
    @XmlAttribute(name = "prettyprinting")
    protected String prettyprinting;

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
     * Gets the value of the jsonpath property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getJsonpath() {
        // No default: returns null when the attribute is absent, unlike the two flags below.
        return jsonpath;
    }

    /**
     * Sets the value of the jsonpath property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setJsonpath(String value) {
        this.jsonpath = value;
    }

    /**
     * Gets the value of the eventmonitor property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEventmonitor() {
        // Defaults to "true" when the attribute is absent. An empty string is returned as is.
        if (eventmonitor == null) {
            return "true";
        } else {
            return eventmonitor;
        }
    }

    /**
     * Sets the value of the eventmonitor property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEventmonitor(String value) {
        this.eventmonitor = value;
    }

    /**
     * Gets the value of the prettyprinting property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPrettyprinting() {
        // Defaults to "false" when the attribute is absent. Passing null to the setter restores
        // this default.
        if (prettyprinting == null) {
            return "false";
        } else {
            return prettyprinting;
        }
    }

    /**
     * Sets the value of the prettyprinting property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPrettyprinting(String value) {
        this.prettyprinting = value;
    }

}
