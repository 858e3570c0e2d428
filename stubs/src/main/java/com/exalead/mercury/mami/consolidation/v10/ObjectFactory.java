/* Stand-in for the CloudView management API (com.exalead.mercury.mami.consolidation.v10): JAXB registry of the package, so that tools can unmarshal its XML files. */
package com.exalead.mercury.mami.consolidation.v10;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    public ConsolidationConfigList createConsolidationConfigList() {
        return new ConsolidationConfigList();
    }

    public ConsolidationConfig createConsolidationConfig() {
        return new ConsolidationConfig();
    }

    public AggregationForwardProcessorConfigList createAggregationForwardProcessorConfigList() {
        return new AggregationForwardProcessorConfigList();
    }

    public AggregationForwardProcessorConfig createAggregationForwardProcessorConfig() {
        return new AggregationForwardProcessorConfig();
    }

    public AggregationProcessorConfigList createAggregationProcessorConfigList() {
        return new AggregationProcessorConfigList();
    }

    public CommonProcessorConfig createCommonProcessorConfig() {
        return new CommonProcessorConfig();
    }

    public AggregationProcessorConfig createAggregationProcessorConfig() {
        return new AggregationProcessorConfig();
    }

    public CustomJavaAggregationProcessor createCustomJavaAggregationProcessor() {
        return new CustomJavaAggregationProcessor();
    }

    public TransformationProcessorConfigList createTransformationProcessorConfigList() {
        return new TransformationProcessorConfigList();
    }

    public CommonTransformationProcessorConfig createCommonTransformationProcessorConfig() {
        return new CommonTransformationProcessorConfig();
    }

    public CustomJavaTransformationProcessor createCustomJavaTransformationProcessor() {
        return new CustomJavaTransformationProcessor();
    }

    public AdvancedConfig createAdvancedConfig() {
        return new AdvancedConfig();
    }

    public AdvancedAggregationConfig createAdvancedAggregationConfig() {
        return new AdvancedAggregationConfig();
    }

    public SetConsolidationConfigList createSetConsolidationConfigList() {
        return new SetConsolidationConfigList();
    }

    public Freeze createFreeze() {
        return new Freeze();
    }

    public Clear createClear() {
        return new Clear();
    }

    @XmlElementDecl(name = "ConsolidationConfigList")
    public JAXBElement<ConsolidationConfigList> createConsolidationConfigListElement(ConsolidationConfigList value) {
        return new JAXBElement<>(new QName("ConsolidationConfigList"), ConsolidationConfigList.class, value);
    }
}
