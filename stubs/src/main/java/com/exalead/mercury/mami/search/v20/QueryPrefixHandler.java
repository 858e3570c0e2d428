/* Stand-in for the CloudView management API (com.exalead.mercury.mami.search.v20): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.search.v20;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QueryPrefixHandler")
@XmlSeeAlso({TextPrefixHandler.class, CategoryPrefixHandler.class, BaseNumericalPrefixHandler.class, TemplatePrefixHandler.class, CustomPrefixHandler.class})
public class QueryPrefixHandler implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String name;
    protected String aliases;
    protected String dataModelState;
    protected String tokenizationConfig;
    protected String queryExpansionConfig;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getAliases() {
        return aliases;
    }

    public void setAliases(String value) {
        this.aliases = value;
    }

    public String getDataModelState() {
        return dataModelState;
    }

    public void setDataModelState(String value) {
        this.dataModelState = value;
    }

    public String getTokenizationConfig() {
        return tokenizationConfig;
    }

    public void setTokenizationConfig(String value) {
        this.tokenizationConfig = value;
    }

    public String getQueryExpansionConfig() {
        return queryExpansionConfig;
    }

    public void setQueryExpansionConfig(String value) {
        this.queryExpansionConfig = value;
    }

    public QueryPrefixHandler withName(String value) {
        this.name = value;
        return this;
    }

    public QueryPrefixHandler withAliases(String value) {
        this.aliases = value;
        return this;
    }

    public QueryPrefixHandler withDataModelState(String value) {
        this.dataModelState = value;
        return this;
    }

    public QueryPrefixHandler withTokenizationConfig(String value) {
        this.tokenizationConfig = value;
        return this;
    }
}
