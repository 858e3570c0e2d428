/*
 * Binds the MODE XML element: its text goes to value and six attributes go to string fields, which
 * JAXB reads and writes directly because access is FIELD. The getters supply the defaults. An
 * absent attribute leaves its field null, and the getter returns "true" or "false" in its place,
 * so callers using getters never see null for an attribute. Nothing is parsed or checked, so any
 * text passes through unchanged.
 */
package com.calnera.search.index.config.parser.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

/**
 * With FIELD access JAXB bypasses these getters when marshalling, so an unset attribute is left
 * out of the written XML rather than written with its default.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "value"
})
@XmlRootElement(name = "MODE")
public class MODE {

    @XmlValue
    protected String value;
    @XmlAttribute(name = "evaluateconfigexcludes")
    protected String evaluateconfigexcludes;
    @XmlAttribute(name = "objectnameweightedsearch")
    protected String objectnameweightedsearch;
    @XmlAttribute(name = "excludehiddentype")
    protected String excludehiddentype;
    @XmlAttribute(name = "computeipmlicons")
    protected String computeipmlicons;
    @XmlAttribute(name = "cleanupcontent")
    protected String cleanupcontent;
    @XmlAttribute(name = "autocvtuning")
    protected String autocvtuning;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    // Only null is replaced; "False", "no" or an empty string is returned exactly as written, so
    // callers comparing against "true" decide how such values count.
    public String getEvaluateconfigexcludes() {
    	if(evaluateconfigexcludes == null) {
    		return "false";
    	}
        return evaluateconfigexcludes;
    }

    public void setEvaluateconfigexcludes(String value) {
        this.evaluateconfigexcludes = value;
    }

    public String getObjectnameweightedsearch() {
    	if(objectnameweightedsearch == null) {
    		return "false";
    	}
        return objectnameweightedsearch;
    }

    public void setObjectnameweightedsearch(String value) {
        this.objectnameweightedsearch = value;
    }

    public String getExcludehiddentype() {
    	if(excludehiddentype == null) {
    		return "false";
    	}
        return excludehiddentype;
    }

    public void setExcludehiddentype(String value) {
        this.excludehiddentype = value;
    }

    // This is one of two MODE attributes that default to "true"; the other four default to
    // "false".
    public String getComputeipmlicons() {
    	if(computeipmlicons == null) {
    		return "true";
    	}
        return computeipmlicons;
    }

    public void setComputeipmlicons(String value) {
        this.computeipmlicons = value;
    }

    public String getCleanupcontent() {
    	if(cleanupcontent == null) {
    		return "false";
    	}
        return cleanupcontent;
    }

    public void setCleanupcontent(String value) {
        this.cleanupcontent = value;
    }

    public String getAutocvtuning() {
    	if(autocvtuning == null) {
    		return "true";
    	}
        return autocvtuning;
    }

    public void setAutocvtuning(String value) {
        this.autocvtuning = value;
    }

}
