/* Stand-in for the CloudView management API (com.exalead.mercury.mami.consolidation.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.consolidation.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AggregationForwardProcessorConfigList")
public class AggregationForwardProcessorConfigList implements Serializable {
    private static final long serialVersionUID = 1L;

    protected List<AggregationForwardProcessorConfig> aggregationForwardProcessorConfig = new ArrayList<>();

    public List<AggregationForwardProcessorConfig> getAggregationForwardProcessorConfig() {
        return aggregationForwardProcessorConfig;
    }

    public AggregationForwardProcessorConfigList withAggregationForwardProcessorConfig(AggregationForwardProcessorConfig... values) {
        for (AggregationForwardProcessorConfig value : values) {
            getAggregationForwardProcessorConfig().add(value);
        }
        return this;
    }
}
