package com.calnera.search.rss;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for rssRefinement complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="rssRefinement">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *       &lt;/sequence>
 *       &lt;attribute name="value" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "rssRefinement")
@XmlSeeAlso({
    // Listing the subclasses makes any context that knows RssRefinement also bind them. An
    // xsi:type naming one of them then yields that subclass.
    RssTextRefinement.class,
    RssAttributeRefinement.class,
    RssPhysicalIDRefinement.class,
    RssFieldValueRefinement.class,
    RssObjectTypeRefinement.class,
    RssTagRefinement.class,
    RssComplexRefinement.class
})
public class RssRefinement {

    // Optional and read-only here. It is null when the attribute is absent.
    @XmlAttribute(name = "value")
    protected String value;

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

}
