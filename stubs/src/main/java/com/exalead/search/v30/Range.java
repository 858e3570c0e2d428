/* Stand-in for the CloudView search configuration beans (com.exalead.search.v30): one range of a numerical facet. */
package com.exalead.search.v30;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Range")
public class Range implements java.io.Serializable {

    private Double min;
    private Double max;
    private String title;

    public Range() {
    }

    public Range(double min, double max, String title) {
        this.min = min;
        this.max = max;
        this.title = title;
    }

    public Range withMin(double value) {
        this.min = value;
        return this;
    }

    public Range withMax(double value) {
        this.max = value;
        return this;
    }

    public Range withTitle(String value) {
        this.title = value;
        return this;
    }
}
