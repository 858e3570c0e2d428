/* Stand-in for the CloudView management API (com.exalead.mercury.mami.search.v20): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.search.v20;

import com.exalead.search.v30.RelatedTermsSynthesisConfig;
import com.exalead.search.v30.RelevanceConfig;
import com.exalead.search.v30.SpellCheckerConfig;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchLogic")
public class SearchLogic implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String name;
    protected UQLConfig uqlConfig = new UQLConfig();
    protected FacetsConfig facetsConfig = new FacetsConfig();
    protected HitConfig hitConfig = new HitConfig();
    protected LimitsConfig limitsConfig = new LimitsConfig();
    protected RelevanceConfig relevanceConfig;
    protected SpellCheckerConfig spellCheckerConfig;
    protected RelatedTermsSynthesisConfig relatedTermsSynthesisConfig;
    protected String tokenizationConfig;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public FacetsConfig getFacetsConfig() {
        return facetsConfig;
    }

    public HitConfig getHitConfig() {
        return hitConfig;
    }

    public LimitsConfig getLimitsConfig() {
        return limitsConfig;
    }

    public RelevanceConfig getRelevanceConfig() {
        return relevanceConfig;
    }

    public SpellCheckerConfig getSpellCheckerConfig() {
        return spellCheckerConfig;
    }

    public void setSpellCheckerConfig(SpellCheckerConfig value) {
        this.spellCheckerConfig = value;
    }

    public void setRelatedTermsSynthesisConfig(RelatedTermsSynthesisConfig value) {
        this.relatedTermsSynthesisConfig = value;
    }

    public String getTokenizationConfig() {
        return tokenizationConfig;
    }

    public void setTokenizationConfig(String value) {
        this.tokenizationConfig = value;
    }

    public UQLConfig getUQLConfig() {
        return uqlConfig;
    }
}
