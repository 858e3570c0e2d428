/* Stand-in for the CloudView management API (com.exalead.mercury.mami.search.v20): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.search.v20;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Suggest")
@XmlSeeAlso({IndexFieldSuggest.class})
public class Suggest implements Serializable {
    private static final long serialVersionUID = 1L;

    public String suggestName;

    public String getSuggestName() {
        return suggestName;
    }

    public void setSuggestName(String value) {
        this.suggestName = value;
    }
}
