package com.calnera.search.index.config.parser.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

/**
 * Fields are bound directly, so unmarshalling never calls the getters below. An absent attribute
 * leaves its field null, and the fallbacks apply only when Java code reads through a getter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "value"
})
@XmlRootElement(name = "SERVER")
public class SERVER {

    // Text content of the SERVER element. Unlike most attributes it has no fallback, so getValue
    // may return null.
    @XmlValue
    protected String value;
    // required only shapes a generated schema. Without a schema set on the unmarshaller, a SERVER
    // lacking host still loads and host stays null; getHost has no fallback.
    @XmlAttribute(name = "host", required = true)
    protected String host;
    @XmlAttribute(name = "baseport")
    protected String baseport;
    @XmlAttribute(name = "buildgroup")
    protected String buildgroup;
    @XmlAttribute(name = "searchtarget")
    protected String searchtarget;
    @XmlAttribute(name = "nbSlices")
    protected String nbSlices;
    @XmlAttribute(name = "timeout")
    protected String timeout;
    @XmlAttribute(name = "collabspacegroup")
    protected String collabspacegroup;
    // Named _default because default is a Java keyword; the XML attribute is still "default".
    @XmlAttribute(name = "default")
    protected String _default;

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
     * Gets the value of the host property.
     * 
     * @return
     *     possible object is
     *     {@link java.lang.String }
     *     
     */
    public String getHost() {
        return host;
    }

    /**
     * Sets the value of the host property.
     * 
     * @param value
     *     allowed object is
     *     {@link java.lang.String }
     *     
     */
    public void setHost(String value) {
        this.host = value;
    }

    /**
     * Gets the value of the baseport property.
     * 
     * @return
     *     possible object is
     *     {@link java.lang.String }
     *     
     */
    public String getBaseport() {
        // The fallback replaces null only. baseport="" comes back as an empty string, and a
        // non-numeric value is passed through unparsed for the caller to handle.
        if (baseport == null) {
            return "19000";
        } else {
            return baseport;
        }
    }

    /**
     * Sets the value of the baseport property.
     * 
     * @param value
     *     allowed object is
     *     {@link java.lang.String }
     *     
     */
    public void setBaseport(String value) {
        this.baseport = value;
    }

    /**
     * Gets the value of the buildgroup property.
     * 
     * @return
     *     possible object is
     *     {@link java.lang.String }
     *     
     */
    public String getBuildgroup() {
        // Calling setBuildgroup(null) brings the "sxibg0" fallback back on the next read.
        // Marshalling still omits the attribute because the field stays null.
        if (buildgroup == null) {
            return "sxibg0";
        } else {
            return buildgroup;
        }
    }

    /**
     * Sets the value of the buildgroup property.
     * 
     * @param value
     *     allowed object is
     *     {@link java.lang.String }
     *     
     */
    public void setBuildgroup(String value) {
        this.buildgroup = value;
    }

    /**
     * Gets the value of the searchtarget property.
     * 
     * @return
     *     possible object is
     *     {@link java.lang.String }
     *     
     */
    public String getSearchtarget() {
        if (searchtarget == null) {
            return "sxist0";
        } else {
            return searchtarget;
        }
    }

    /**
     * Sets the value of the searchtarget property.
     * 
     * @param value
     *     allowed object is
     *     {@link java.lang.String }
     *     
     */
    public void setSearchtarget(String value) {
        this.searchtarget = value;
    }

    /**
     * Gets the value of the nbSlices property.
     * 
     * @return
     *     possible object is
     *     {@link java.lang.String }
     *     
     */
    public String getNbSlices() {
        if (nbSlices == null) {
            return "1";
        } else {
            return nbSlices;
        }
    }

    /**
     * Sets the value of the nbSlices property.
     * 
     * @param value
     *     allowed object is
     *     {@link java.lang.String }
     *     
     */
    public void setNbSlices(String value) {
        this.nbSlices = value;
    }

    /**
     * Gets the value of the timeout property.
     * 
     * @return
     *     possible object is
     *     {@link java.lang.String }
     *     
     */
    public String getTimeout() {
        // Kept as text like the other attributes. "360000" is returned verbatim, and any unit or
        // range is up to the caller.
        if (timeout == null) {
            return "360000";
        } else {
            return timeout;
        }
    }

    /**
     * Sets the value of the timeout property.
     * 
     * @param value
     *     allowed object is
     *     {@link java.lang.String }
     *     
     */
    public void setTimeout(String value) {
        this.timeout = value;
    }

    /**
     * Gets the value of the collabspacegroup property.
     * 
     * @return
     *     possible object is
     *     {@link java.lang.String }
     *     
     */
    public String getCollabspacegroup() {
        // With an empty-string fallback, callers cannot tell an absent collabspacegroup from
        // collabspacegroup="".
        if (collabspacegroup == null) {
            return "";
        } else {
            return collabspacegroup;
        }
    }
    
    public void setCollabspacegroup(String value) {
        this.collabspacegroup = value;
    }

    /**
     * Gets the value of the default property.
     * 
     * @return
     *     possible object is
     *     {@link java.lang.String }
     *     
     */
    public String getDefault() {
        if (_default == null) {
            return "";
        } else {
            return _default;
        }
    }

    /**
     * Sets the value of the default property.
     * 
     * @param value
     *     allowed object is
     *     {@link java.lang.String }
     *     
     */
    public void setDefault(String value) {
        this._default = value;
    }

}
