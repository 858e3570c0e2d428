package com.calnera.search.rss;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for rssTagRefinement complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="rssTagRefinement">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.3ds.com/ds6w}rssRefinement">
 *       &lt;sequence>
 *       &lt;/sequence>
 *       &lt;attribute name="owner" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="sixw" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="dataType" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="fieldName" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="include" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "rssTagRefinement")
public class RssTagRefinement
    extends RssRefinement
{

    /**
     * owner, sixw and dataType are required attributes, but a null value is simply omitted on
     * output rather than rejected.
     */
    @XmlAttribute(name = "owner", required = true)
    protected String owner;
    @XmlAttribute(name = "sixw", required = true)
    protected String sixw;
    @XmlAttribute(name = "dataType", required = true)
    protected String dataType;
    @XmlAttribute(name = "fieldName")
    protected String fieldName;
    /**
     * A Boolean rather than a boolean, so a missing attribute stays null and is not written back
     * out.
     */
    @XmlAttribute(name = "include")
    protected Boolean include;

    /**
     * Gets the value of the owner property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOwner() {
        return owner;
    }

    /**
     * Sets the value of the owner property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOwner(String value) {
        this.owner = value;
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
     * Gets the value of the dataType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDataType() {
        return dataType;
    }

    /**
     * Sets the value of the dataType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDataType(String value) {
        this.dataType = value;
    }

    /**
     * Gets the value of the fieldName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * Sets the value of the fieldName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFieldName(String value) {
        this.fieldName = value;
    }

    /**
     * Gets the value of the include property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public boolean isInclude() {
        // A missing include attribute is read as true. This getter therefore cannot tell an absent
        // attribute from an explicit true; check the field through marshalled output if that
        // matters.
        if (include == null) {
            return true;
        } else {
            return include;
        }
    }

    /**
     * Sets the value of the include property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setInclude(Boolean value) {
        // Passing null removes the attribute from the output, while isInclude() still reports
        // true.
        this.include = value;
    }

}
