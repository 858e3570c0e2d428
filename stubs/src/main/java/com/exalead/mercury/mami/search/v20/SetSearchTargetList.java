/* Stand-in for the CloudView management API (com.exalead.mercury.mami.search.v20): request to a manager. */
package com.exalead.mercury.mami.search.v20;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SetSearchTargetList")
public class SetSearchTargetList implements Serializable {
    private static final long serialVersionUID = 1L;

    protected SearchTargetList searchTargetList;

    public SearchTargetList getSearchTargetList() {
        return searchTargetList;
    }

    public void setSearchTargetList(SearchTargetList value) {
        this.searchTargetList = value;
    }

    public SetSearchTargetList withSearchTargetList(SearchTargetList value) {
        this.searchTargetList = value;
        return this;
    }
}
