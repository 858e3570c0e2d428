/* Stand-in for the CloudView management API (com.exalead.mercury.mami.consolidation.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.consolidation.v10;

import com.exalead.mercury.mami.indexing.v10.CommitTriggerCondition;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConsolidationConfig")
public class ConsolidationConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String name;
    protected int nbThreads;
    protected AggregationForwardProcessorConfigList aggregationForwardProcessorConfigList = new AggregationForwardProcessorConfigList();
    protected AggregationProcessorConfigList aggregationProcessorConfigList = new AggregationProcessorConfigList();
    protected TransformationProcessorConfigList transformationProcessorConfigList = new TransformationProcessorConfigList();
    protected CommitTriggerConditions commitTriggerConditions = new CommitTriggerConditions();
    protected AggregationTriggerConditions aggregationTriggerConditions = new AggregationTriggerConditions();
    protected AdvancedConfig advancedConfig;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public int getNbThreads() {
        return nbThreads;
    }

    public void setNbThreads(int value) {
        this.nbThreads = value;
    }

    public AggregationForwardProcessorConfigList getAggregationForwardProcessorConfigList() {
        return aggregationForwardProcessorConfigList;
    }

    public AggregationProcessorConfigList getAggregationProcessorConfigList() {
        return aggregationProcessorConfigList;
    }

    public void setAggregationProcessorConfigList(AggregationProcessorConfigList value) {
        this.aggregationProcessorConfigList = value;
    }

    public TransformationProcessorConfigList getTransformationProcessorConfigList() {
        return transformationProcessorConfigList;
    }

    public void setTransformationProcessorConfigList(TransformationProcessorConfigList value) {
        this.transformationProcessorConfigList = value;
    }

    public CommitTriggerConditions getCommitTriggerConditions() {
        return commitTriggerConditions;
    }

    public AggregationTriggerConditions getAggregationTriggerConditions() {
        return aggregationTriggerConditions;
    }

    public AdvancedConfig getAdvancedConfig() {
        return advancedConfig;
    }

    public void setAdvancedConfig(AdvancedConfig value) {
        this.advancedConfig = value;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "ConsolidationConfig.CommitTriggerConditions")
    public static class CommitTriggerConditions implements Serializable {
        private static final long serialVersionUID = 1L;

        protected List<CommitTriggerCondition> commitTriggerCondition = new ArrayList<>();

        public List<CommitTriggerCondition> getCommitTriggerCondition() {
            return commitTriggerCondition;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "ConsolidationConfig.AggregationTriggerConditions")
    public static class AggregationTriggerConditions implements Serializable {
        private static final long serialVersionUID = 1L;

        protected List<CommitTriggerCondition> commitTriggerCondition = new ArrayList<>();

        public List<CommitTriggerCondition> getCommitTriggerCondition() {
            return commitTriggerCondition;
        }
    }
}
