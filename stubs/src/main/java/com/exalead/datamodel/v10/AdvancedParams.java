/* Stand-in for the CloudView management API (com.exalead.datamodel.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.datamodel.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdvancedParams")
public class AdvancedParams implements Serializable {
    private static final long serialVersionUID = 1L;

    protected boolean generatePrefix;
    protected boolean generateMeta;
    protected boolean patternSearchEnabled;
    protected boolean gzip;
    protected int doublePrecision;
    protected int categoryFacetMaxPerLevel;
    protected boolean generateFacet;
    protected boolean generateAnalysis;
    public String facetRoot;
    public String dateInputFormat;

    public void setGeneratePrefix(boolean value) {
        this.generatePrefix = value;
    }

    public boolean isPatternSearchEnabled() {
        return patternSearchEnabled;
    }

    public void setDoublePrecision(int value) {
        this.doublePrecision = value;
    }

    public void setCategoryFacetMaxPerLevel(int value) {
        this.categoryFacetMaxPerLevel = value;
    }

    public boolean isGenerateFacet() {
        return generateFacet;
    }

    public void setGenerateFacet(boolean value) {
        this.generateFacet = value;
    }

    public void setGenerateAnalysis(boolean value) {
        this.generateAnalysis = value;
    }

    public void setFacetRoot(String value) {
        this.facetRoot = value;
    }

    public AdvancedParams withGeneratePrefix(boolean value) {
        this.generatePrefix = value;
        return this;
    }

    public AdvancedParams withGenerateMeta(boolean value) {
        this.generateMeta = value;
        return this;
    }

    public AdvancedParams withPatternSearchEnabled(boolean value) {
        this.patternSearchEnabled = value;
        return this;
    }

    public AdvancedParams withGzip(boolean value) {
        this.gzip = value;
        return this;
    }

    public AdvancedParams withDoublePrecision(int value) {
        this.doublePrecision = value;
        return this;
    }
}
