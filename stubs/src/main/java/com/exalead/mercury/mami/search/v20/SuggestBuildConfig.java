/* Stand-in for the CloudView management API (com.exalead.mercury.mami.search.v20): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.search.v20;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SuggestBuildConfig")
public class SuggestBuildConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    protected int maxEntryLength;
    protected int nbUrlsPerEntry;
    protected int splitNGrams;
    protected String tokenizationConfig;
    protected boolean subExpr;
    protected boolean subString;
    protected boolean splitSentence;
    protected boolean computePermutation;
    protected int maxSuggestions;
    protected boolean sanitizeEntries;
    protected boolean secure;
    protected String securityModel;

    public void setMaxEntryLength(int value) {
        this.maxEntryLength = value;
    }

    public void setNbUrlsPerEntry(int value) {
        this.nbUrlsPerEntry = value;
    }

    public void setSplitNGrams(int value) {
        this.splitNGrams = value;
    }

    public String getTokenizationConfig() {
        return tokenizationConfig;
    }

    public void setTokenizationConfig(String value) {
        this.tokenizationConfig = value;
    }

    public void setSubExpr(boolean value) {
        this.subExpr = value;
    }

    public void setSubString(boolean value) {
        this.subString = value;
    }

    public void setSplitSentence(boolean value) {
        this.splitSentence = value;
    }

    public void setComputePermutation(boolean value) {
        this.computePermutation = value;
    }

    public void setMaxSuggestions(int value) {
        this.maxSuggestions = value;
    }

    public void setSanitizeEntries(boolean value) {
        this.sanitizeEntries = value;
    }

    public void setSecure(boolean value) {
        this.secure = value;
    }

    public void setSecurityModel(String value) {
        this.securityModel = value;
    }
}
