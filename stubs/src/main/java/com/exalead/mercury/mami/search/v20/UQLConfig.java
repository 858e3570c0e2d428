/* Stand-in for the CloudView management API (com.exalead.mercury.mami.search.v20): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.search.v20;

import com.exalead.search.v30.QueryExpansionConfig;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UQLConfig")
public class UQLConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    protected List<QueryPrefixHandler> queryPrefixHandler = new ArrayList<>();
    protected String defaultPrefixHandler;
    protected QueryExpansionConfig queryExpansionConfig;
    protected PatternsExpansionConfig patternsExpansionConfig = new PatternsExpansionConfig();
    protected MissingPrefixBehaviour missingPrefixBehaviour;

    public List<QueryPrefixHandler> getQueryPrefixHandler() {
        return queryPrefixHandler;
    }

    public void setDefaultPrefixHandler(String value) {
        this.defaultPrefixHandler = value;
    }

    public QueryExpansionConfig getQueryExpansionConfig() {
        return queryExpansionConfig;
    }

    public void setQueryExpansionConfig(QueryExpansionConfig value) {
        this.queryExpansionConfig = value;
    }

    public PatternsExpansionConfig getPatternsExpansionConfig() {
        return patternsExpansionConfig;
    }

    public void setMissingPrefixBehaviour(MissingPrefixBehaviour value) {
        this.missingPrefixBehaviour = value;
    }

    public QueryPrefixHandler getQueryPrefixHandlerByName(String value) {
        for (QueryPrefixHandler item : getQueryPrefixHandler()) {
            if (item != null && Objects.equals(item.getName(), value)) {
                return item;
            }
        }
        return null;
    }

    public boolean removeQueryPrefixHandlerByName(String value) {
        return getQueryPrefixHandler().removeIf(item -> item != null && Objects.equals(item.getName(), value));
    }

    public enum MissingPrefixBehaviour {
        REPLACE_BY_FALSE, REPLACE_BY_TRUE, IGNORE
    }
}
