/* Stand-in for the CloudView linguistic configuration beans (com.exalead.linguistic.v10): bean kept as XML by the engine stand-in. */
package com.exalead.linguistic.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@XmlAccessorType(XmlAccessType.FIELD)
public class LinguisticConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    protected List<TokenizationConfig> tokenizationConfig = new ArrayList<>();

    public List<TokenizationConfig> getTokenizationConfig() {
        return tokenizationConfig;
    }

    public TokenizationConfig getTokenizationConfigByName(String name) {
        for (TokenizationConfig item : tokenizationConfig) {
            if (item != null && Objects.equals(item.getName(), name)) {
                return item;
            }
        }
        return null;
    }

    public boolean removeTokenizationConfigByName(String name) {
        return tokenizationConfig.removeIf(item -> item != null && Objects.equals(item.getName(), name));
    }
}
