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
@XmlType(name = "SearchLogicList")
public class SearchLogicList implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String version;
    protected List<SearchLogic> searchLogic = new ArrayList<>();

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    public List<SearchLogic> getSearchLogic() {
        return searchLogic;
    }

    public SearchLogic getSearchLogicByName(String value) {
        for (SearchLogic item : getSearchLogic()) {
            if (item != null && Objects.equals(item.getName(), value)) {
                return item;
            }
        }
        return null;
    }

    public boolean removeSearchLogicByName(String value) {
        return getSearchLogic().removeIf(item -> item != null && Objects.equals(item.getName(), value));
    }
}
