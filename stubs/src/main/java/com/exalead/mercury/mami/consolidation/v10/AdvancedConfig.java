/* Stand-in for the CloudView management API (com.exalead.mercury.mami.consolidation.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.consolidation.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdvancedConfig")
public class AdvancedConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    protected AdvancedAggregationConfig advancedAggregationConfig;

    public AdvancedAggregationConfig getAdvancedAggregationConfig() {
        return advancedAggregationConfig;
    }

    public AdvancedConfig withAdvancedAggregationConfig(AdvancedAggregationConfig value) {
        this.advancedAggregationConfig = value;
        return this;
    }
}
