/* Stand-in for the CloudView search configuration beans (com.exalead.search.v30): one sort of a search logic. */
package com.exalead.search.v30;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SortBy")
public class SortBy implements java.io.Serializable {

    private String name;
    private String expr;
    private Boolean active;

    public String getName() {
        return name;
    }

    public void setExpr(String expr) {
        this.expr = expr;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public SortBy withName(String value) {
        this.name = value;
        return this;
    }

    public SortBy withExpr(String value) {
        this.expr = value;
        return this;
    }

    public SortBy withActive(boolean value) {
        this.active = value;
        return this;
    }
}
