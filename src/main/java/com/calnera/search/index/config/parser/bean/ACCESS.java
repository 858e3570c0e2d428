package com.calnera.search.index.config.parser.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

/**
 * JAXB binds the fields directly and keeps every attribute as a String. Each attribute getter
 * substitutes a default only when the attribute is null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "value"
})
@XmlRootElement(name = "ACCESS")
public class ACCESS {

    @XmlValue
    protected String value;
    @XmlAttribute(name = "checkreadaccess")
    protected String checkreadaccess;
    @XmlAttribute(name = "check")
    protected String check;
    @XmlAttribute(name = "useindexedsecurity")
    protected String useindexedsecurity;
    @XmlAttribute(name = "uselegacysecurity")
    protected String uselegacysecurity;
    @XmlAttribute(name = "useipclassificationsecurity")
    protected String useipclassificationsecurity;
    @XmlAttribute(name = "includerevokeaccess")
    protected String includerevokeaccess;

    /**
     * Gets the value of the value property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getValue() {
        // No default: returns null if the text content was never set.
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Gets the value of the checkreadaccess property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCheckreadaccess() {
        // A missing attribute means read access is checked. An empty string is returned as is, not
        // replaced by the default.
        if (checkreadaccess == null) {
            return "true";
        } else {
            return checkreadaccess;
        }
    }

    /**
     * Sets the value of the checkreadaccess property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCheckreadaccess(String value) {
        this.checkreadaccess = value;
    }

    /**
     * Gets the value of the check property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCheck() {
        // Defaults to "true" when the attribute is absent.
        if (check == null) {
            return "true";
        } else {
            return check;
        }
    }

    /**
     * Sets the value of the check property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCheck(String value) {
        this.check = value;
    }

    /**
     * Gets the value of the useindexedsecurity property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUseindexedsecurity() {
        // Defaults to "true", so indexed security applies unless the attribute says otherwise.
        if (useindexedsecurity == null) {
            return "true";
        } else {
            return useindexedsecurity;
        }
    }

    /**
     * Sets the value of the useindexedsecurity property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUseindexedsecurity(String value) {
        this.useindexedsecurity = value;
    }

    /**
     * Gets the value of the uselegacysecurity property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUselegacysecurity() {
        // Unlike most flags here, legacy security defaults to "false".
        if (uselegacysecurity == null) {
            return "false";
        } else {
            return uselegacysecurity;
        }
    }

    /**
     * Sets the value of the uselegacysecurity property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUselegacysecurity(String value) {
        this.uselegacysecurity = value;
    }

    /**
     * Gets the value of the useipclassificationsecurity property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUseipclassificationsecurity() {
        // Also defaults to "false" when the attribute is absent.
        if (useipclassificationsecurity == null) {
            return "false";
        } else {
            return useipclassificationsecurity;
        }
    }

    /**
     * Sets the value of the useipclassificationsecurity property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUseipclassificationsecurity(String value) {
        this.useipclassificationsecurity = value;
    }

    /**
     * Gets the value of the includerevokeaccess property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIncluderevokeaccess() {
        // Defaults to "true". Calling the setter with null restores this default.
        if (includerevokeaccess == null) {
            return "true";
        } else {
            return includerevokeaccess;
        }
    }

    /**
     * Sets the value of the includerevokeaccess property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIncluderevokeaccess(String value) {
        this.includerevokeaccess = value;
    }

}
