/* Stand-in for the CloudView search configuration beans (com.exalead.search.v30): the sorts of a search logic. */
package com.exalead.search.v30;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SortConfig")
public class SortConfig implements java.io.Serializable {

    private List<SortBy> sortBy = new ArrayList<>();
    private Boolean discardInvalidSort;

    public List<SortBy> getSortBy() {
        return sortBy;
    }

    public void setDiscardInvalidSort(boolean discardInvalidSort) {
        this.discardInvalidSort = discardInvalidSort;
    }

    /** The sort of that name, or null. */
    public SortBy getSortByByName(String name) {
        for (SortBy sort : getSortBy()) {
            if (name.equals(sort.getName())) {
                return sort;
            }
        }
        return null;
    }
}
