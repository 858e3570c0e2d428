/* Stand-in for the CloudView management API (com.exalead.mercury.mami.search.v20): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.search.v20;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchTargetList")
public class SearchTargetList implements Serializable {
    private static final long serialVersionUID = 1L;

    protected List<SearchTarget> searchTarget = new ArrayList<>();

    public List<SearchTarget> getSearchTarget() {
        return searchTarget;
    }

    public SearchTarget getSearchTargetByTargetName(String value) {
        for (SearchTarget item : getSearchTarget()) {
            if (item != null && Objects.equals(item.getTargetName(), value)) {
                return item;
            }
        }
        return null;
    }

    public boolean removeSearchTargetByTargetName(String value) {
        return getSearchTarget().removeIf(item -> item != null && Objects.equals(item.getTargetName(), value));
    }
}
