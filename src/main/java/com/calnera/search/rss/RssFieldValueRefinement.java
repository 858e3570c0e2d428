package com.calnera.search.rss;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for rssFieldValueRefinement complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="rssFieldValueRefinement">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.3ds.com/ds6w}rssRefinement">
 *       &lt;attribute name="hasValue" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "rssFieldValueRefinement")
public class RssFieldValueRefinement
    extends RssRefinement
{

    /**
     * A primitive boolean, so an unset value reads as false and is always written out. A missing
     * attribute and hasValue="false" cannot be told apart.
     */
    @XmlAttribute(name = "hasValue", required = true)
    protected boolean hasValue;

    /**
     * Gets the value of the hasValue property.
     * 
     */
    public boolean isHasValue() {
        return hasValue;
    }

    /**
     * Sets the value of the hasValue property.
     * 
     */
    public void setHasValue(boolean value) {
        this.hasValue = value;
    }

}
