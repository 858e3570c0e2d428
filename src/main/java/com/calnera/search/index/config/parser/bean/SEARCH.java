/*
 * Binds the SEARCH element's text and nine attributes as strings; each attribute getter returns a
 * fixed default when its attribute was absent. Numeric settings default to "5" fill pages, a count
 * threshold of "1000000" and "20000" pattern matches. The attributes blocksinglecharqueries,
 * caseinsensitive and advancedtokenization default to "true", while implicitwildcardsupport,
 * approximation and needOntology default to "false". Values are neither parsed nor validated, so a
 * setting such as "abc" reaches callers unchanged.
 */
package com.calnera.search.index.config.parser.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

/**
 * FIELD access means JAXB marshals the raw fields, so unset attributes are left out of written XML
 * instead of being filled with the getter defaults.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "value"
})
@XmlRootElement(name = "SEARCH")
public class SEARCH {

    @XmlValue
    protected String value;
    @XmlAttribute(name = "fillpages")
    protected String fillpages;
    @XmlAttribute(name = "countthreshold")
    protected String countthreshold;
    @XmlAttribute(name = "implicitwildcardsupport")
    protected String implicitwildcardsupport;
    @XmlAttribute(name = "blocksinglecharqueries")
    protected String blocksinglecharqueries;
    @XmlAttribute(name = "caseinsensitive")
    protected String caseinsensitive;
    @XmlAttribute(name = "advancedtokenization")
    protected String advancedtokenization;
    @XmlAttribute(name = "approximation")
    protected String approximation;
    @XmlAttribute(name = "patternmaxmatches")
    protected String patternmaxmatches;
    @XmlAttribute(name = "needOntology")
    protected String needOntology;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    // The default "5" is returned as text; a caller converting it to a number must also cope with
    // an empty or non-numeric value, which is returned unchanged.
    public String getFillpages() {
    	if(fillpages == null) {
    		return "5";
    	}
        return fillpages;
    }

    public void setFillpages(String value) {
        this.fillpages = value;
    }

    public String getCountthreshold() {
    	if(countthreshold == null) {
    		return "1000000";
    	}
        return countthreshold;
    }

    public void setCountthreshold(String value) {
        this.countthreshold = value;
    }

    public String getImplicitwildcardsupport() {
    	if(implicitwildcardsupport == null) {
    		return "false";
    	}
        return implicitwildcardsupport;
    }

    public void setImplicitwildcardsupport(String value) {
        this.implicitwildcardsupport = value;
    }

    public String getBlocksinglecharqueries() {
    	if(blocksinglecharqueries == null) {
    		return "true";
    	}
        return blocksinglecharqueries;
    }

    public void setBlocksinglecharqueries(String value) {
        this.blocksinglecharqueries = value;
    }

    public String getCaseinsensitive() {
    	if(caseinsensitive == null) {
    		return "true";
    	}
        return caseinsensitive;
    }

    public void setCaseinsensitive(String value) {
        this.caseinsensitive = value;
    }

    public String getAdvancedtokenization() {
    	if(advancedtokenization == null) {
    		return "true";
    	}
        return advancedtokenization;
    }

    public void setAdvancedtokenization(String value) {
        this.advancedtokenization = value;
    }

    // The approximation and implicitwildcardsupport attributes both read "false" when absent, so a
    // bare SEARCH element enables neither.
    public String getApproximation() {
    	if(approximation == null) {
    		return "false";
    	}
        return approximation;
    }

    public void setApproximation(String value) {
        this.approximation = value;
    }

    public String getPatternmaxmatches() {
    	if(patternmaxmatches == null) {
    		return "20000";
    	}
        return patternmaxmatches;
    }

    public void setPatternmaxmatches(String value) {
        this.patternmaxmatches = value;
    }

    public String getNeedOntology() {
    	if(needOntology == null) {
    		return "false";
    	}
        return needOntology;
    }

    public void setNeedOntology(String value) {
        this.needOntology = value;
    }

}
