/* Stand-in for the CloudView search configuration beans (com.exalead.search.v30): query-expansion settings of a query language. */
package com.exalead.search.v30;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QueryExpansionConfig")
public class QueryExpansionConfig implements java.io.Serializable {

    private Boolean detectCJ;
    private Boolean performExactPhraseExpansion;

    public void setPerformExactPhraseExpansion(boolean performExactPhraseExpansion) {
        this.performExactPhraseExpansion = performExactPhraseExpansion;
    }

    public QueryExpansionConfig withDetectCJ(boolean value) {
        this.detectCJ = value;
        return this;
    }
}
