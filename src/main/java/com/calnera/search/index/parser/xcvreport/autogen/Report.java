package com.calnera.search.index.parser.xcvreport.autogen;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access means JAXB binds the fields directly, bypassing the getters and setters below.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "repsum"
})
@XmlRootElement(name = "report")
public class Report {

    // The required flag only describes the schema. The field is null until a repsum is read or
    // getRepsum is called.
    @XmlElement(required = true)
    protected List<Repsum> repsum;

    // Returns the live list, creating it on first call so the result is never null. Adding or
    // removing entries changes this report directly.
    public List<Repsum> getRepsum() {
        if (repsum == null) {
            repsum = new ArrayList<Repsum>();
        }
        return this.repsum;
    }


    // One summary line per operation. The oper and status attributes are marked required, but time
    // is optional and may be null.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Repsum {

        @XmlAttribute(name = "oper", required = true)
        protected String oper;
        @XmlAttribute(name = "status", required = true)
        protected String status;
        @XmlAttribute(name = "time")
        protected BigDecimal time;

        /**
         * Gets the value of the oper property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getOper() {
            return oper;
        }

        /**
         * Sets the value of the oper property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setOper(String value) {
            this.oper = value;
        }

        /**
         * Gets the value of the status property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getStatus() {
            return status;
        }

        /**
         * Sets the value of the status property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setStatus(String value) {
            this.status = value;
        }

        /**
         * Gets the value of the time property.
         * 
         * @return
         *     possible object is
         *     {@link BigDecimal }
         *     
         */
        public BigDecimal getTime() {
            return time;
        }

        /**
         * Sets the value of the time property.
         * 
         * @param value
         *     allowed object is
         *     {@link BigDecimal }
         *     
         */
        public void setTime(BigDecimal value) {
            this.time = value;
        }

    }

}
