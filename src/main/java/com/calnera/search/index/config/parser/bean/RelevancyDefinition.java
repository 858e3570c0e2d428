/*
 * Binds a named XML type with three attributes, kept as boxed values so that an absent attribute
 * stays null. The getters unbox them, returning weight 3 and withWildcard false when unset.
 */
package com.calnera.search.index.config.parser.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RelevancyDefinition")
public class RelevancyDefinition {

    /**
     * Although this attribute is marked required, getSixw applies no default and returns whatever
     * was bound, null included.
     */
    @XmlAttribute(name = "sixw", required = true)
    protected String sixw;
    @XmlAttribute(name = "weight")
    protected Integer weight;
    @XmlAttribute(name = "withWildcard")
    protected Boolean withWildcard;

    public String getSixw() {
        return sixw;
    }

    public void setSixw(String value) {
        this.sixw = value;
    }

    /**
     * Setting weight back to null restores the default 3 on the next read.
     */
    public int getWeight() {
    	if(weight == null ) {
    		return 3;
    	}
        return weight;
    }

    public void setWeight(Integer value) {
        this.weight = value;
    }

    public boolean isWithWildcard() {
    	if(withWildcard == null) {
    		return false;
    	}
        return withWildcard;
    }

    public void setWithWildcard(Boolean value) {
        this.withWildcard = value;
    }

}
