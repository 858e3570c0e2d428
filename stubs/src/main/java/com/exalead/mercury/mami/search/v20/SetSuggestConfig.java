/* Stand-in for the CloudView management API (com.exalead.mercury.mami.search.v20): request to a manager. */
package com.exalead.mercury.mami.search.v20;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SetSuggestConfig")
public class SetSuggestConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    protected SuggestConfig suggestConfig;

    public SuggestConfig getSuggestConfig() {
        return suggestConfig;
    }

    public void setSuggestConfig(SuggestConfig value) {
        this.suggestConfig = value;
    }

    public SetSuggestConfig withSuggestConfig(SuggestConfig value) {
        this.suggestConfig = value;
        return this;
    }
}
