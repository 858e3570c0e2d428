/*
 * Binds the PERF element: its text and nine attributes are held as strings, and each attribute
 * getter returns a fixed default when the attribute was absent. Defaults include "1000" for both
 * queue sizes, a per-slice hit cap of "100000", time limits of "16000" and "18005", "3" sentence
 * segments and "8192" bytes. The dopost attribute defaults to "true" and enabled to "false".
 * Nothing is parsed or range-checked here, so callers needing numbers convert the strings and
 * handle bad text themselves.
 */
package com.calnera.search.index.config.parser.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "value"
})
@XmlRootElement(name = "PERF")
public class PERF {

    @XmlValue
    protected String value;
    @XmlAttribute(name = "dopost")
    protected String dopost;
    @XmlAttribute(name = "idsqueuesize")
    protected String idsqueuesize;
    @XmlAttribute(name = "resultsqueuesize")
    protected String resultsqueuesize;
    @XmlAttribute(name = "maxHitsPerSlice")
    protected String maxHitsPerSlice;
    @XmlAttribute(name = "maxQueryTimeMS")
    protected String maxQueryTimeMS;
    @XmlAttribute(name = "maxTotalTimeMS")
    protected String maxTotalTimeMS;
    @XmlAttribute(name = "maxSentenceSegments")
    protected String maxSentenceSegments;
    @XmlAttribute(name = "maxBytesToProcess")
    protected String maxBytesToProcess;
    @XmlAttribute(name = "enabled")
    protected String enabled;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDopost() {
    	if(dopost == null) {
    		return "true";
    	}
        return dopost;
    }

    public void setDopost(String value) {
        this.dopost = value;
    }

    public String getIdsqueuesize() {
    	if(idsqueuesize == null) {
    		return "1000";
    	}
        return idsqueuesize;
    }

    public void setIdsqueuesize(String value) {
        this.idsqueuesize = value;
    }

    public String getResultsqueuesize() {
    	if(resultsqueuesize == null) {
    		return "1000";
    	}
        return resultsqueuesize;
    }

    public void setResultsqueuesize(String value) {
        this.resultsqueuesize = value;
    }

    public String getMaxHitsPerSlice() {
    	if(maxHitsPerSlice == null) {
    		return "100000";
    	}
        return maxHitsPerSlice;
    }

    public void setMaxHitsPerSlice(String value) {
        this.maxHitsPerSlice = value;
    }

    public String getMaxQueryTimeMS() {
    	if(maxQueryTimeMS == null) {
    		return "16000";
    	}
        return maxQueryTimeMS;
    }

    public void setMaxQueryTimeMS(String value) {
        this.maxQueryTimeMS = value;
    }

    // With both limits unset, the total limit "18005" exceeds the query limit "16000" by 2005.
    // Setting only one of them can make the total smaller than the query limit, and nothing here
    // checks the pair.
    public String getMaxTotalTimeMS() {
    	if(maxTotalTimeMS == null) {
    		return "18005";
    	}
        return maxTotalTimeMS;
    }

    public void setMaxTotalTimeMS(String value) {
        this.maxTotalTimeMS = value;
    }

    public String getMaxSentenceSegments() {
    	if(maxSentenceSegments == null) {
    		return "3";
    	}
        return maxSentenceSegments;
    }

    public void setMaxSentenceSegments(String value) {
        this.maxSentenceSegments = value;
    }

    public String getMaxBytesToProcess() {
    	if(maxBytesToProcess == null) {
    		return "8192";
    	}
        return maxBytesToProcess;
    }

    public void setMaxBytesToProcess(String value) {
        this.maxBytesToProcess = value;
    }

    // The enabled attribute defaults to "false" while dopost defaults to "true", so a PERF element
    // with no attributes reports dopost on and enabled off.
    public String getEnabled() {
    	if(enabled == null) {
    		return "false";
    	}
        return enabled;
    }

    public void setEnabled(String value) {
        this.enabled = value;
    }

}
