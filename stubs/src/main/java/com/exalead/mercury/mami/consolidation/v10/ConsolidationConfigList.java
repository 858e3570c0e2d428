/* Stand-in for the CloudView management API (com.exalead.mercury.mami.consolidation.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.consolidation.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConsolidationConfigList")
public class ConsolidationConfigList implements Serializable {
    private static final long serialVersionUID = 1L;

    protected List<ConsolidationConfig> consolidationConfig = new ArrayList<>();

    public List<ConsolidationConfig> getConsolidationConfig() {
        return consolidationConfig;
    }

    public ConsolidationConfig getConsolidationConfigByName(String value) {
        for (ConsolidationConfig item : getConsolidationConfig()) {
            if (item != null && Objects.equals(item.getName(), value)) {
                return item;
            }
        }
        return null;
    }

    public boolean removeConsolidationConfigByName(String value) {
        return getConsolidationConfig().removeIf(item -> item != null && Objects.equals(item.getName(), value));
    }
}
