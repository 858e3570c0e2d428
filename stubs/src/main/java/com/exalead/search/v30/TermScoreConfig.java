/* Stand-in for the CloudView search configuration beans (com.exalead.search.v30): how query terms are scored. */
package com.exalead.search.v30;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TermScoreConfig")
public class TermScoreConfig implements java.io.Serializable {

    private String type;

    public void setType(Type type) {
        this.type = type.name();
    }

    public TermScoreConfig withType(String type) {
        this.type = type;
        return this;
    }

    /** The term scoring functions. */
    public enum Type {
        RANK_IDF
    }
}
