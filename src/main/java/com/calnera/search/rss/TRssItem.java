package com.calnera.search.rss;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlType;
import java.util.ArrayList;
import java.util.List;


/**
 * <p>Java class for tRssItem complex type (RSS 2.0 item).
 * 
 * <pre>
 * &lt;complexType name="tRssItem">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="guid" type="tGuid" minOccurs="0"/>
 *         &lt;any processContents='lax' namespace='##other' maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tRssItem", namespace = "", propOrder = {
    "guid",
    "any"
})
public class TRssItem {

    // There is no getter, so JAXB reads and writes guid through the field. propOrder puts it
    // before the foreign elements.
    protected TGuid guid;
    // Every other child lands here in document order, as a bound object when the context knows the
    // element, otherwise as an Element.
    @XmlAnyElement(lax = true)
    protected List<Object> any;

    /**
     * Sets the value of the guid property.
     * 
     * @param value
     *     allowed object is
     *     {@link TGuid }
     *     
     */
    public void setGuid(TGuid value) {
        this.guid = value;
    }

    /**
     * Gets the value of the any property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Object }
     * {@link org.w3c.dom.Element }
     * 
     * 
     */
    public List<Object> getAny() {
        // Created on first access. Callers add extension content to this live list.
        if (any == null) {
            any = new ArrayList<Object>();
        }
        return this.any;
    }

}
