package com.calnera.search.index.config.parser.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * JAXB fills these fields directly through field access, so unmarshalling does not go through the
 * setters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Aggregationrule", propOrder = {
    "any"
})
public class Aggregationrule {

    // With lax set, child elements whose names JAXB knows are unmarshalled into their bound
    // classes; any other children are kept as DOM elements.
    @XmlAnyElement(lax = true)
    protected List<Object> any;
    @XmlAttribute(name = "ruleName")
    protected String ruleName;
    @XmlAttribute(name = "botype")
    protected String botype;
    @XmlAttribute(name = "reltype")
    protected String reltype;
    // Required only affects schema generation and validation; without a schema on the
    // unmarshaller, a missing aggr, name or type attribute still reads as null.
    @XmlAttribute(name = "aggr", required = true)
    protected String aggr;
    @XmlAttribute(name = "name", required = true)
    protected String name;
    @XmlAttribute(name = "sixw")
    protected String sixw;
    @XmlAttribute(name = "type", required = true)
    protected String type;
    @XmlAttribute(name = "includefile")
    protected String includefile;

    /**
     * Gets the value of the any property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the any property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAny().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Object }
     * 
     * 
     */
    public List getAny() {
        // The list is created on first call, so an element with no children still gives an empty
        // list rather than null. The same list is returned on every later call.
        if (any == null) {
            any = new ArrayList<Object>();
        }
        return this.any;
    }

    /**
     * Gets the value of the ruleName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRuleName() {
        return ruleName;
    }

    /**
     * Sets the value of the ruleName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRuleName(String value) {
        this.ruleName = value;
    }

    /**
     * Gets the value of the botype property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBotype() {
        return botype;
    }

    /**
     * Sets the value of the botype property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBotype(String value) {
        this.botype = value;
    }

    /**
     * Gets the value of the reltype property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getReltype() {
        return reltype;
    }

    /**
     * Sets the value of the reltype property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setReltype(String value) {
        this.reltype = value;
    }

    /**
     * Gets the value of the aggr property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAggr() {
        return aggr;
    }

    /**
     * Sets the value of the aggr property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAggr(String value) {
        this.aggr = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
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
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the sixw property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSixw() {
        return sixw;
    }

    /**
     * Sets the value of the sixw property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSixw(String value) {
        this.sixw = value;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Gets the value of the includefile property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIncludefile() {
        // Unlike the other getters here, a missing includefile attribute reads as the string
        // "false", never null. Setting null brings that default back.
        if (includefile == null) {
            return "false";
        } else {
            return includefile;
        }
    }

    /**
     * Sets the value of the includefile property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIncludefile(String value) {
        this.includefile = value;
    }

}
