package com.calnera.search.rss;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TAG complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="TAG">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.3ds.com/ds6w}META">
 *       &lt;sequence>
 *       &lt;/sequence>
 *       &lt;attribute name="sixw" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="sixwDisplay" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="count" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="editable" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="deletable" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="nestable" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TAG")
public class TAG
    extends META
{

    /**
     * TAG extends META, so it also carries the inherited members and can appear wherever META is
     * expected. sixw is the only required attribute here. The others are wrapper types, so an
     * absent attribute stays null and is left out on output.
     */
    @XmlAttribute(name = "sixw", required = true)
    protected String sixw;
    @XmlAttribute(name = "sixwDisplay")
    protected String sixwDisplay;
    /**
     * getCount returns null when the attribute is absent. Unboxing that into an int throws
     * NullPointerException.
     */
    @XmlAttribute(name = "count")
    protected Integer count;
    @XmlAttribute(name = "editable")
    protected Boolean editable;
    @XmlAttribute(name = "deletable")
    protected Boolean deletable;
    @XmlAttribute(name = "nestable")
    protected Boolean nestable;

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
     * Gets the value of the sixwDisplay property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSixwDisplay() {
        return sixwDisplay;
    }

    /**
     * Sets the value of the sixwDisplay property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSixwDisplay(String value) {
        this.sixwDisplay = value;
    }

    /**
     * Gets the value of the count property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getCount() {
        return count;
    }

    /**
     * Sets the value of the count property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setCount(Integer value) {
        this.count = value;
    }

    /**
     * Gets the value of the editable property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isEditable() {
        // Unlike isInclude in RssTagRefinement, these Boolean getters apply no default and may
        // return null. Test them with Boolean.TRUE.equals(...) rather than unboxing, which throws
        // on null.
        return editable;
    }

    /**
     * Sets the value of the editable property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setEditable(Boolean value) {
        this.editable = value;
    }

    /**
     * Gets the value of the deletable property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isDeletable() {
        return deletable;
    }

    /**
     * Sets the value of the deletable property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setDeletable(Boolean value) {
        this.deletable = value;
    }

    /**
     * Gets the value of the nestable property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isNestable() {
        return nestable;
    }

    /**
     * Sets the value of the nestable property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setNestable(Boolean value) {
        this.nestable = value;
    }

}
