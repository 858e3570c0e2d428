/* Stand-in for the CloudView management API (com.exalead.mercury.mami.search.v20): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.search.v20;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LimitsConfig")
public class LimitsConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    protected int maxQueryTimeMS;
    protected int maxTotalTimeMS;
    protected int maxHitsPerSlice;
    protected int maxFetchedHits;
    protected int maxHits;

    public int getMaxQueryTimeMS() {
        return maxQueryTimeMS;
    }

    public void setMaxQueryTimeMS(int value) {
        this.maxQueryTimeMS = value;
    }

    public int getMaxTotalTimeMS() {
        return maxTotalTimeMS;
    }

    public void setMaxTotalTimeMS(int value) {
        this.maxTotalTimeMS = value;
    }

    public int getMaxHitsPerSlice() {
        return maxHitsPerSlice;
    }

    public void setMaxHitsPerSlice(int value) {
        this.maxHitsPerSlice = value;
    }

    public void setMaxFetchedHits(int value) {
        this.maxFetchedHits = value;
    }

    public void setMaxHits(int value) {
        this.maxHits = value;
    }
}
