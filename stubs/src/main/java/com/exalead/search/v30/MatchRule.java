/* Stand-in for the CloudView search configuration beans (com.exalead.search.v30): which elements of a dynamic field a meta takes. */
package com.exalead.search.v30;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MatchRule")
public class MatchRule implements java.io.Serializable {

    private String mode;
    private String pattern;

    public MatchRule withMode(String value) {
        this.mode = value;
        return this;
    }

    public MatchRule withPattern(String value) {
        this.pattern = value;
        return this;
    }
}
