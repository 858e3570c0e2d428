package com.calnera.search.index.config.parser.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Root binding for INDEXED-VAULTS. propOrder lists field names, not element names, and fixes the
 * order in which child elements are written. A name here that matches no field makes JAXB context
 * creation fail.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "botype",
    "botypefields",
    "relationshiptype",
    "relationshiptypefields",
    "botypeextfields",
    "relationshiptypeextfields",
    "aggregationrule",
    "relevancy",
    "format",
    "store",
    "extension",
    "crawler"
})
@XmlRootElement(name = "INDEXED-VAULTS")
public class INDEXEDVAULTS {

    // Each list field holds every repeated child of one element name. It stays null until JAXB
    // adds an element or a getter creates an empty list.
    @XmlElement(name = "BOTYPE")
    protected List<Latticetype> botype;
    @XmlElement(name = "BOTYPEFIELDS")
    protected List<Latticetypefield> botypefields;
    // RELATIONSHIPTYPE uses Latticetype, the same item type as BOTYPE, so after unmarshalling only
    // the list they land in tells them apart.
    @XmlElement(name = "RELATIONSHIPTYPE")
    protected List<Latticetype> relationshiptype;
    @XmlElement(name = "RELATIONSHIPTYPEFIELDS")
    protected List<Latticetypefield> relationshiptypefields;
    // The element names contain a dot, so BOTYPE.EXTFIELDS and BOTYPE are separate elements with
    // different item types.
    @XmlElement(name = "BOTYPE.EXTFIELDS")
    protected List<Latticetypeextfield> botypeextfields;
    @XmlElement(name = "RELATIONSHIPTYPE.EXTFIELDS")
    protected List<Latticetypeextfield> relationshiptypeextfields;
    @XmlElement(name = "AGGREGATIONRULE")
    protected List<Aggregationrule> aggregationrule;
    @XmlElement(name = "RELEVANCY")
    protected List<RelevancyDefinition> relevancy;
    @XmlElement(name = "FORMAT")
    protected List<FORMAT> format;
    @XmlElement(name = "STORE")
    protected List<STORE> store;
    // EXTENSION is a single optional child, not a list. Its names default is reachable only when
    // the element is present.
    @XmlElement(name = "EXTENSION")
    protected EXTENSION extension;
    @XmlElement(name = "CRAWLER")
    protected List<CRAWLER> crawler;
	// These attributes take their defaults in the getters, not here. The fields stay null when
	// absent and are omitted on marshalling.
	@XmlAttribute(name = "names")
    protected String names;
    @XmlAttribute(name = "excludevaults")
    protected String excludevaults;

    /**
     * Gets the value of the bOTYPE property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the bOTYPE property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getBOTYPE().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Latticetype }
     * 
     * 
     */
    public List<Latticetype> getBOTYPE() {
        // The list is created lazily, so callers always get a non-null live list, and adding to it
        // changes what is marshalled. An empty list marshals to no elements.
        if (botype == null) {
            botype = new ArrayList<Latticetype>();
        }
        return this.botype;
    }

    /**
     * Gets the value of the bOTYPEFIELDS property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the bOTYPEFIELDS property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getBOTYPEFIELDS().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Latticetypefield }
     * 
     * 
     */
    public List<Latticetypefield> getBOTYPEFIELDS() {
        if (botypefields == null) {
            botypefields = new ArrayList<Latticetypefield>();
        }
        return this.botypefields;
    }

    /**
     * Gets the value of the rELATIONSHIPTYPE property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the rELATIONSHIPTYPE property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRELATIONSHIPTYPE().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Latticetype }
     * 
     * 
     */
    public List<Latticetype> getRELATIONSHIPTYPE() {
        if (relationshiptype == null) {
            relationshiptype = new ArrayList<Latticetype>();
        }
        return this.relationshiptype;
    }

    /**
     * Gets the value of the rELATIONSHIPTYPEFIELDS property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the rELATIONSHIPTYPEFIELDS property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRELATIONSHIPTYPEFIELDS().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Latticetypefield }
     * 
     * 
     */
    public List<Latticetypefield> getRELATIONSHIPTYPEFIELDS() {
        if (relationshiptypefields == null) {
            relationshiptypefields = new ArrayList<Latticetypefield>();
        }
        return this.relationshiptypefields;
    }

    /**
     * Gets the value of the bOTYPEEXTFIELDS property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the bOTYPEEXTFIELDS property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getBOTYPEEXTFIELDS().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Latticetypeextfield }
     * 
     * 
     */
    public List<Latticetypeextfield> getBOTYPEEXTFIELDS() {
        if (botypeextfields == null) {
            botypeextfields = new ArrayList<Latticetypeextfield>();
        }
        return this.botypeextfields;
    }

    /**
     * Gets the value of the rELATIONSHIPTYPEEXTFIELDS property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the rELATIONSHIPTYPEEXTFIELDS property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRELATIONSHIPTYPEEXTFIELDS().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Latticetypeextfield }
     * 
     * 
     */
    public List<Latticetypeextfield> getRELATIONSHIPTYPEEXTFIELDS() {
        if (relationshiptypeextfields == null) {
            relationshiptypeextfields = new ArrayList<Latticetypeextfield>();
        }
        return this.relationshiptypeextfields;
    }

    /**
     * Gets the value of the aggregationrule property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the aggregationrule property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAGGREGATIONRULE().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Aggregationrule }
     * 
     * 
     */
    public List<Aggregationrule> getAGGREGATIONRULE() {
        if (aggregationrule == null) {
            aggregationrule = new ArrayList<Aggregationrule>();
        }
        return this.aggregationrule;
    }

    /**
     * Gets the value of the relevancy property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the relevancy property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRELEVANCY().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link RelevancyDefinition }
     * 
     * 
     */
    public List<RelevancyDefinition> getRELEVANCY() {
        if (relevancy == null) {
            relevancy = new ArrayList<RelevancyDefinition>();
        }
        return this.relevancy;
    }

    /**
     * Gets the value of the format property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the format property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getFORMAT().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link FORMAT }
     * 
     * 
     */
    public List<FORMAT> getFORMAT() {
        if (format == null) {
            format = new ArrayList<FORMAT>();
        }
        return this.format;
    }

    /**
     * Gets the value of the store property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the store property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSTORE().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link STORE }
     * 
     * 
     */
    public List<STORE> getSTORE() {
        if (store == null) {
            store = new ArrayList<STORE>();
        }
        return this.store;
    }

    /**
     * Gets the value of the extension property.
     * 
     * @return
     *     possible object is
     *     {@link EXTENSION }
     *     
     */
    public EXTENSION getEXTENSION() {
        // There is no lazy default here, so this returns null when the element is absent.
        return extension;
    }

    /**
     * Sets the value of the extension property.
     * 
     * @param value
     *     allowed object is
     *     {@link EXTENSION }
     *     
     */
    public void setEXTENSION(EXTENSION value) {
        this.extension = value;
    }

    /**
     * Gets the value of the cRAWLER property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the cRAWLER property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getCRAWLER().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link CRAWLER }
     * 
     * 
     */
    public List<CRAWLER> getCRAWLER() {
        if (crawler == null) {
            crawler = new ArrayList<CRAWLER>();
        }
        return this.crawler;
    }

    /**
     * Gets the value of the names property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNames() {
    	// An absent names attribute reads as "*", while names="" is returned as an empty string.
    	if(names==null) {
    		return "*" ;
    	}
        return names;
    }

    /**
     * Sets the value of the names property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNames(String value) {
        this.names = value;
    }

    /**
     * Gets the value of the excludevaults property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getExcludevaults() {
    	// An absent excludevaults reads as "*_archive". An explicit empty attribute is needed to
    	// get an empty value back from this getter.
    	if(excludevaults==null) {
    		return "*_archive" ;
    	}
        return excludevaults;
    }

    /**
     * Sets the value of the excludevaults property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setExcludevaults(String value) {
        this.excludevaults = value;
    }

}
