/* Stand-in for the CloudView management API (com.exalead.mercury.mami.consolidation.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.consolidation.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdvancedAggregationConfig")
public class AdvancedAggregationConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    protected int impactQueueSize;
    protected int aggregationQueueSize;
    protected int forwardQueueSize;
    protected int vertexCacheSize;
    protected int aggregatedVerticesCacheSize;
    protected int logCountImpactedVertices;
    protected int metaCountLogThreshold;

    public void setImpactQueueSize(int value) {
        this.impactQueueSize = value;
    }

    public void setAggregationQueueSize(int value) {
        this.aggregationQueueSize = value;
    }

    public void setForwardQueueSize(int value) {
        this.forwardQueueSize = value;
    }

    public void setVertexCacheSize(int value) {
        this.vertexCacheSize = value;
    }

    public void setAggregatedVerticesCacheSize(int value) {
        this.aggregatedVerticesCacheSize = value;
    }

    public void setLogCountImpactedVertices(int value) {
        this.logCountImpactedVertices = value;
    }

    public void setMetaCountLogThreshold(int value) {
        this.metaCountLogThreshold = value;
    }
}
