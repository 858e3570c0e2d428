package com.calnera.search.rss;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for rssAttributeRefinement complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="rssAttributeRefinement">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.3ds.com/ds6w}rssRefinement">
 *       &lt;sequence>
 *       &lt;/sequence>
 *       &lt;attribute name="field" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "rssAttributeRefinement")
public class RssAttributeRefinement
    extends RssRefinement
{

    /**
     * There is no setter, so only unmarshalling fills this attribute. Despite the required flag, a
     * missing attribute leaves null.
     */
    @XmlAttribute(name = "field", required = true)
    protected String field;

    /**
     * Gets the value of the field property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getField() {
        return field;
    }

}
