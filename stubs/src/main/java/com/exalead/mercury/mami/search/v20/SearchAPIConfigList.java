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
@XmlType(name = "SearchAPIConfigList")
public class SearchAPIConfigList implements Serializable {
    private static final long serialVersionUID = 1L;

    protected List<SearchAPIConfig> searchAPIConfig = new ArrayList<>();

    public List<SearchAPIConfig> getSearchAPIConfig() {
        return searchAPIConfig;
    }

    public SearchAPIConfig getSearchAPIConfigByName(String value) {
        for (SearchAPIConfig item : getSearchAPIConfig()) {
            if (item != null && Objects.equals(item.getName(), value)) {
                return item;
            }
        }
        return null;
    }

    public boolean removeSearchAPIConfigByName(String value) {
        return getSearchAPIConfig().removeIf(item -> item != null && Objects.equals(item.getName(), value));
    }
}
