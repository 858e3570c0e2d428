package com.calnera.search.index.config.parser.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

/**
 * Four size attributes, each kept as text with its own fallback. The getters never parse or
 * range-check, so negative or non-numeric values reach callers unchanged.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "value"
})
@XmlRootElement(name = "THREADPOOL")
public class THREADPOOL {

    @XmlValue
    protected String value;
    @XmlAttribute(name = "size")
    protected String size;
    @XmlAttribute(name = "mibsize")
    protected String mibsize;
    @XmlAttribute(name = "fcssize")
    protected String fcssize;
    @XmlAttribute(name = "cvpostsize")
    protected String cvpostsize;

    /**
     * Gets the value of the value property.
     * 
     * @return
     *     possible object is
     *     {@link java.lang.String }
     *     
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     * @param value
     *     allowed object is
     *     {@link java.lang.String }
     *     
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Gets the value of the size property.
     * 
     * @return
     *     possible object is
     *     {@link java.lang.String }
     *     
     */
    public String getSize() {
        // size and cvpostsize fall back to "0", mibsize to "1" and fcssize to "4". Changing a
        // literal changes the result for every document that omits that attribute.
        if (size == null) {
            return "0";
        } else {
            return size;
        }
    }

    /**
     * Sets the value of the size property.
     * 
     * @param value
     *     allowed object is
     *     {@link java.lang.String }
     *     
     */
    public void setSize(String value) {
        this.size = value;
    }

    /**
     * Gets the value of the mibsize property.
     * 
     * @return
     *     possible object is
     *     {@link java.lang.String }
     *     
     */
    public String getMibsize() {
        if (mibsize == null) {
            return "1";
        } else {
            return mibsize;
        }
    }

    /**
     * Sets the value of the mibsize property.
     * 
     * @param value
     *     allowed object is
     *     {@link java.lang.String }
     *     
     */
    public void setMibsize(String value) {
        this.mibsize = value;
    }

    /**
     * Gets the value of the fcssize property.
     * 
     * @return
     *     possible object is
     *     {@link java.lang.String }
     *     
     */
    public String getFcssize() {
        // This is a null check only, so fcssize="" returns "" rather than "4".
        if (fcssize == null) {
            return "4";
        } else {
            return fcssize;
        }
    }

    /**
     * Sets the value of the fcssize property.
     * 
     * @param value
     *     allowed object is
     *     {@link java.lang.String }
     *     
     */
    public void setFcssize(String value) {
        this.fcssize = value;
    }

    /**
     * Gets the value of the cvpostsize property.
     * 
     * @return
     *     possible object is
     *     {@link java.lang.String }
     *     
     */
    public String getCvpostsize() {
        // Same "0" fallback as size.
        if (cvpostsize == null) {
            return "0";
        } else {
            return cvpostsize;
        }
    }

    /**
     * Sets the value of the cvpostsize property.
     * 
     * @param value
     *     allowed object is
     *     {@link java.lang.String }
     *     
     */
    public void setCvpostsize(String value) {
        this.cvpostsize = value;
    }

}
