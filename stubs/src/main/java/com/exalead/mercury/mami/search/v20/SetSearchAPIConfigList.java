/* Stand-in for the CloudView management API (com.exalead.mercury.mami.search.v20): request to a manager. */
package com.exalead.mercury.mami.search.v20;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SetSearchAPIConfigList")
public class SetSearchAPIConfigList implements Serializable {
    private static final long serialVersionUID = 1L;

    protected SearchAPIConfigList searchAPIConfigList;

    public SearchAPIConfigList getSearchAPIConfigList() {
        return searchAPIConfigList;
    }

    public void setSearchAPIConfigList(SearchAPIConfigList value) {
        this.searchAPIConfigList = value;
    }

    public SetSearchAPIConfigList withSearchAPIConfigList(SearchAPIConfigList value) {
        this.searchAPIConfigList = value;
        return this;
    }
}
