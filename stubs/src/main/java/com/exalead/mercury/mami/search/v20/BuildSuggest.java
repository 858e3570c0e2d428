/* Stand-in for the CloudView management API (com.exalead.mercury.mami.search.v20): request to a manager. */
package com.exalead.mercury.mami.search.v20;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BuildSuggest")
public class BuildSuggest implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String suggestName;

    public String getSuggestName() {
        return suggestName;
    }

    public void setSuggestName(String value) {
        this.suggestName = value;
    }
}
