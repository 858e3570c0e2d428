/* Stand-in for the CloudView search configuration beans (com.exalead.search.v30): related-terms settings of a search logic. */
package com.exalead.search.v30;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RelatedTermsSynthesisConfig")
public class RelatedTermsSynthesisConfig implements java.io.Serializable {

    private String dictionaryName;

    public void setDictionaryName(String dictionaryName) {
        this.dictionaryName = dictionaryName;
    }
}
