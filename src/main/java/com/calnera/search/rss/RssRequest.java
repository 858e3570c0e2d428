package com.calnera.search.rss;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.3ds.com/ds6w}page"/>
 *         &lt;element ref="{http://www.3ds.com/ds6w}pageSize"/>
 *         &lt;element ref="{http://www.3ds.com/ds6w}lang"/>
 *         &lt;element ref="{http://www.3ds.com/ds6w}refinements"/>
 *         &lt;element ref="{http://www.3ds.com/ds6w}fields"/>
 *         &lt;element ref="{http://www.3ds.com/ds6w}mode"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "page",
    "pageSize",
    "lang",
    "refinements",
    "fields",
    "mode"
})
@XmlRootElement(name = "rssRequest")
public class RssRequest {

    // page and pageSize are primitive ints. They default to 0 and are always marshalled, so a
    // request that never calls the setters still sends page 0 and pageSize 0. Nothing here checks
    // their range. Elements are written in propOrder, not field order.
    @XmlElement(namespace = "http://www.3ds.com/ds6w")
    protected int page;
    @XmlElement(namespace = "http://www.3ds.com/ds6w")
    protected int pageSize;
    // lang, refinements, fields and mode are marked required, yet nothing stops them being null.
    // Without schema validation a null element is just omitted, so callers must set all four.
    @XmlElement(namespace = "http://www.3ds.com/ds6w", required = true)
    protected String lang;
    // Holds exactly one refinement. To combine several, wrap them in an RssComplexRefinement with
    // an AND or OR operator.
    @XmlElement(namespace = "http://www.3ds.com/ds6w", required = true)
    protected RssRefinement refinements;
    @XmlElement(namespace = "http://www.3ds.com/ds6w", required = true)
    protected Fields fields;
    @XmlElement(namespace = "http://www.3ds.com/ds6w", required = true)
    protected String mode;

    /**
     * Gets the value of the page property.
     * 
     */
    public int getPage() {
        return page;
    }

    /**
     * Sets the value of the page property.
     * 
     */
    public void setPage(int value) {
        this.page = value;
    }

    /**
     * Gets the value of the pageSize property.
     * 
     */
    public int getPageSize() {
        return pageSize;
    }

    /**
     * Sets the value of the pageSize property.
     * 
     */
    public void setPageSize(int value) {
        this.pageSize = value;
    }

    /**
     * Gets the value of the lang property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLang() {
        return lang;
    }

    /**
     * Sets the value of the lang property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLang(String value) {
        this.lang = value;
    }

    /**
     * Gets the value of the refinements property.
     * 
     * @return
     *     possible object is
     *     {@link RssRefinement }
     *     
     */
    public RssRefinement getRefinements() {
        return refinements;
    }

    /**
     * Sets the value of the refinements property.
     * 
     * @param value
     *     allowed object is
     *     {@link RssRefinement }
     *     
     */
    public void setRefinements(RssRefinement value) {
        this.refinements = value;
    }

    /**
     * Gets the value of the fields property.
     * 
     * @return
     *     possible object is
     *     {@link Fields }
     *     
     */
    public Fields getFields() {
        return fields;
    }

    /**
     * Sets the value of the fields property.
     * 
     * @param value
     *     allowed object is
     *     {@link Fields }
     *     
     */
    public void setFields(Fields value) {
        this.fields = value;
    }

    /**
     * Gets the value of the mode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMode() {
        return mode;
    }

    /**
     * Sets the value of the mode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMode(String value) {
        this.mode = value;
    }

}
