/* Stand-in for the CloudView management API (com.exalead.mercury.mami.search.v20): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.search.v20;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IndexFieldSuggest")
@XmlSeeAlso({EnoviaSecureDynamicFieldSuggest.class})
public class IndexFieldSuggest extends Suggest {
    protected String logic;
    protected String query;
    protected String target;
    protected String indexField;
    protected SuggestBuildConfig suggestBuildConfig = new SuggestBuildConfig();
    protected SuggestQueryConfig suggestQueryConfig;
    protected SimpleSuggestBuildTrigger suggestBuildTrigger;

    public void setLogic(String value) {
        this.logic = value;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String value) {
        this.query = value;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String value) {
        this.target = value;
    }

    public String getIndexField() {
        return indexField;
    }

    public void setIndexField(String value) {
        this.indexField = value;
    }

    public SuggestBuildConfig getSuggestBuildConfig() {
        return suggestBuildConfig;
    }

    public void setSuggestBuildConfig(SuggestBuildConfig value) {
        this.suggestBuildConfig = value;
    }

    public void setSuggestQueryConfig(SuggestQueryConfig value) {
        this.suggestQueryConfig = value;
    }

    public SimpleSuggestBuildTrigger getSuggestBuildTrigger() {
        return suggestBuildTrigger;
    }

    public void setSuggestBuildTrigger(SimpleSuggestBuildTrigger value) {
        this.suggestBuildTrigger = value;
    }
}
