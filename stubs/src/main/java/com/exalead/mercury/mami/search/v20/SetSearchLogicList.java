/* Stand-in for the CloudView management API (com.exalead.mercury.mami.search.v20): request to a manager. */
package com.exalead.mercury.mami.search.v20;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SetSearchLogicList")
public class SetSearchLogicList implements Serializable {
    private static final long serialVersionUID = 1L;

    protected SearchLogicList searchLogicList;

    public SearchLogicList getSearchLogicList() {
        return searchLogicList;
    }

    public void setSearchLogicList(SearchLogicList value) {
        this.searchLogicList = value;
    }

    public SetSearchLogicList withSearchLogicList(SearchLogicList value) {
        this.searchLogicList = value;
        return this;
    }
}
