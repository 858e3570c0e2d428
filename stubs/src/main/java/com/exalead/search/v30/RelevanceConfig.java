/* Stand-in for the CloudView search configuration beans (com.exalead.search.v30): relevance settings of a search logic. */
package com.exalead.search.v30;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RelevanceConfig")
public class RelevanceConfig implements java.io.Serializable {

    private TermScoreConfig termScoreConfig;
    private SortConfig sortConfig;

    public TermScoreConfig getTermScoreConfig() {
        return termScoreConfig;
    }

    public void setTermScoreConfig(TermScoreConfig termScoreConfig) {
        this.termScoreConfig = termScoreConfig;
    }

    public SortConfig getSortConfig() {
        return sortConfig;
    }
}
