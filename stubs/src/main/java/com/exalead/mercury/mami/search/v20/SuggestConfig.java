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
@XmlType(name = "SuggestConfig")
public class SuggestConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    protected List<Suggest> suggest = new ArrayList<>();

    public List<Suggest> getSuggest() {
        return suggest;
    }

    public SuggestConfig withSuggest(Suggest... values) {
        for (Suggest value : values) {
            getSuggest().add(value);
        }
        return this;
    }

    public Suggest getSuggestBySuggestName(String value) {
        for (Suggest item : getSuggest()) {
            if (item != null && Objects.equals(item.getSuggestName(), value)) {
                return item;
            }
        }
        return null;
    }

    public boolean removeSuggestBySuggestName(String value) {
        return getSuggest().removeIf(item -> item != null && Objects.equals(item.getSuggestName(), value));
    }
}
