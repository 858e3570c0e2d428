package com.calnera.search.rss;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;


/**
 * <p>Java class for the RSS 2.0 rss element.
 * 
 * <pre>
 * &lt;element name="rss">
 *   &lt;complexType>
 *     &lt;sequence>
 *       &lt;element name="channel" type="tRssChannel" maxOccurs="unbounded"/>
 *     &lt;/sequence>
 *     &lt;attribute name="version" use="required" type="{http://www.w3.org/2001/XMLSchema}decimal" fixed="2.0" />
 *   &lt;/complexType>
 * &lt;/element>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "", propOrder = {
    "channel"
})
@XmlRootElement(name = "rss", namespace = "")
public class Rss {

    // The required flag does not make unmarshalling reject a document with no channel. In that
    // case getChannel returns an empty list.
    @XmlElement(required = true)
    protected List<TRssChannel> channel;
    // BigDecimal equals compares scale, so 2.0 and 2 are not equal. Use compareTo when checking
    // the version.
    @XmlAttribute(name = "version", required = true)
    protected BigDecimal version;

    /**
     * Gets the value of the channel property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link TRssChannel }
     * 
     * 
     */
    public List<TRssChannel> getChannel() {
        if (channel == null) {
            channel = new ArrayList<TRssChannel>();
        }
        return this.channel;
    }

    /**
     * Gets the value of the version property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getVersion() {
        // A missing attribute reads back as the fixed 2.0, but the field stays null. Marshalling
        // keeps omitting it until setVersion is called.
        if (version == null) {
            return new BigDecimal("2.0");
        } else {
            return version;
        }
    }

    /**
     * Sets the value of the version property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setVersion(BigDecimal value) {
        this.version = value;
    }

}
