package com.calnera.search.rss;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for rssComplexRefinement complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="rssComplexRefinement">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.3ds.com/ds6w}rssRefinement">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.3ds.com/ds6w}Refinement" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="operator" use="required" type="{http://www.3ds.com/ds6w}Operator" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "rssComplexRefinement", propOrder = {
    "refinement"
})
public class RssComplexRefinement
    extends RssRefinement
{

    // Children are typed as the base RssRefinement, so any subclass can be nested, including
    // another RssComplexRefinement. Each child is written as a Refinement element in the ds6w
    // namespace.
    @XmlElement(name = "Refinement", namespace = "http://www.3ds.com/ds6w")
    protected List<RssRefinement> refinement;
    // The attribute is marked required, but JAXB enforces that only when a schema is set for
    // validation. Otherwise a null operator is silently left off on output.
    @XmlAttribute(name = "operator", required = true)
    protected Operator operator;

    /**
     * Gets the value of the refinement property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the refinement property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRefinement().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link RssRefinement }
     * 
     * 
     */
    public List<RssRefinement> getRefinement() {
        // Created on first access so children can be added without a setter. An empty list
        // produces no Refinement elements, which minOccurs 0 allows.
        if (refinement == null) {
            refinement = new ArrayList<RssRefinement>();
        }
        return this.refinement;
    }

    /**
     * Gets the value of the operator property.
     * 
     * @return
     *     possible object is
     *     {@link Operator }
     *     
     */
    public Operator getOperator() {
        return operator;
    }

    /**
     * Sets the value of the operator property.
     * 
     * @param value
     *     allowed object is
     *     {@link Operator }
     *     
     */
    public void setOperator(Operator value) {
        this.operator = value;
    }

}
