/* Stand-in for the CloudView dictionary configuration beans (com.exalead.dictionary.v10): bean kept as XML by the engine stand-in. */
package com.exalead.dictionary.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@XmlAccessorType(XmlAccessType.FIELD)
public class DictionaryConfigList implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String defaultConfig;
    public List<DictionaryConfig> dictionaryConfig = new ArrayList<>();

    public String getDefaultConfig() {
        return defaultConfig;
    }

    public void setDefaultConfig(String value) {
        this.defaultConfig = value;
    }

    public List<DictionaryConfig> getDictionaryConfig() {
        return dictionaryConfig;
    }

    public DictionaryConfig getDictionaryConfigByName(String name) {
        for (DictionaryConfig item : dictionaryConfig) {
            if (item != null && Objects.equals(item.getName(), name)) {
                return item;
            }
        }
        return null;
    }

    public boolean removeDictionaryConfigByName(String name) {
        return dictionaryConfig.removeIf(item -> item != null && Objects.equals(item.getName(), name));
    }
}
