package com.calnera.search.index.config.parser.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

/**
 * <p>Java class for Taxonomy complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Taxonomy">
 *   &lt;simpleContent>
 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *       &lt;attribute name="name" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="select" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="key" type="{http://www.w3.org/2001/XMLSchema}string" default="" />
 *       &lt;attribute name="onlyForSDC" type="{http://www.w3.org/2001/XMLSchema}string" default="false" />
 *       &lt;attribute name="fts" type="{http://www.w3.org/2001/XMLSchema}string" default="true" />
 *       &lt;attribute name="override" type="{http://www.w3.org/2001/XMLSchema}string" default="false" />
 *       &lt;attribute name="overrideTypes" type="{http://www.w3.org/2001/XMLSchema}string" default="" />
 *     &lt;/extension>
 *   &lt;/simpleContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Taxonomy", propOrder = {
    "value"
})
@XmlSeeAlso({
    // Listing Tagtaxonomy adds the subtype to any JAXB context built from Taxonomy. Without it, an
    // element marked xsi:type="Tagtaxonomy" could not unmarshal as a Tagtaxonomy.
    Tagtaxonomy.class
})
public class Taxonomy {

    // There is no @XmlRootElement here. Taxonomy binds as the named type of some other element,
    // not as a root element on its own.
    @XmlValue
    protected String value;
    // name and select have no fallback and no required flag, so getName and getSelect may return
    // null.
    @XmlAttribute(name = "name")
    protected String name;
    @XmlAttribute(name = "select")
    protected String select;
    // The getter fallbacks repeat the schema defaults in the class comment: key "", onlyForSDC
    // "false", fts "true", override "false", overrideTypes "". Change both together, or Java reads
    // and the schema will disagree.
    @XmlAttribute(name = "key")
    protected String key;
    @XmlAttribute(name = "onlyForSDC")
    protected String onlyForSDC;
    @XmlAttribute(name = "fts")
    protected String fts;
    @XmlAttribute(name = "override")
    protected String override;
    @XmlAttribute(name = "overrideTypes")
    protected String overrideTypes;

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
     * Gets the value of the select property.
     * 
     * @return
     *     possible object is
     *     {@link java.lang.String }
     *     
     */
    public String getSelect() {
        return select;
    }

    /**
     * Sets the value of the select property.
     * 
     * @param value
     *     allowed object is
     *     {@link java.lang.String }
     *     
     */
    public void setSelect(String value) {
        this.select = value;
    }

    /**
     * Gets the value of the key property.
     * 
     * @return
     *     possible object is
     *     {@link java.lang.String }
     *     
     */
    public String getKey() {
        if (key == null) {
            return "";
        } else {
            return key;
        }
    }

    /**
     * Sets the value of the key property.
     * 
     * @param value
     *     allowed object is
     *     {@link java.lang.String }
     *     
     */
    public void setKey(String value) {
        this.key = value;
    }

    /**
     * Gets the value of the onlyForSDC property.
     * 
     * @return
     *     possible object is
     *     {@link java.lang.String }
     *     
     */
    public String getOnlyForSDC() {
        // This is a null check only, so onlyForSDC="" is returned as an empty string, not "false".
        if (onlyForSDC == null) {
            return "false";
        } else {
            return onlyForSDC;
        }
    }

    /**
     * Sets the value of the onlyForSDC property.
     * 
     * @param value
     *     allowed object is
     *     {@link java.lang.String }
     *     
     */
    public void setOnlyForSDC(String value) {
        this.onlyForSDC = value;
    }

    /**
     * Gets the value of the fts property.
     * 
     * @return
     *     possible object is
     *     {@link java.lang.String }
     *     
     */
    public String getFts() {
        // fts is the one flag in this type that is on when absent.
        if (fts == null) {
            return "true";
        } else {
            return fts;
        }
    }

    /**
     * Sets the value of the fts property.
     * 
     * @param value
     *     allowed object is
     *     {@link java.lang.String }
     *     
     */
    public void setFts(String value) {
        this.fts = value;
    }

    /**
     * Gets the value of the override property.
     * 
     * @return
     *     possible object is
     *     {@link java.lang.String }
     *     
     */
    public String getOverride() {
        // Like the other flags this stays a string, and values other than "true" or "false" are
        // passed through unchanged.
        if (override == null) {
            return "false";
        } else {
            return override;
        }
    }

    /**
     * Sets the value of the override property.
     * 
     * @param value
     *     allowed object is
     *     {@link java.lang.String }
     *     
     */
    public void setOverride(String value) {
        this.override = value;
    }

    /**
     * Gets the value of the overrideTypes property.
     * 
     * @return
     *     possible object is
     *     {@link java.lang.String }
     *     
     */
    public String getOverrideTypes() {
        // overrideTypes is one raw string; any list format is the caller's concern.
        if (overrideTypes == null) {
            return "";
        } else {
            return overrideTypes;
        }
    }

    /**
     * Sets the value of the overrideTypes property.
     * 
     * @param value
     *     allowed object is
     *     {@link java.lang.String }
     *     
     */
    public void setOverrideTypes(String value) {
        this.overrideTypes = value;
    }

}
