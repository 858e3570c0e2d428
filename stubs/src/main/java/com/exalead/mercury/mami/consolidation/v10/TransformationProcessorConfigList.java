/* Stand-in for the CloudView management API (com.exalead.mercury.mami.consolidation.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.consolidation.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransformationProcessorConfigList")
public class TransformationProcessorConfigList implements Serializable {
    private static final long serialVersionUID = 1L;

    public List<CommonTransformationProcessorConfig> commonTransformationProcessorConfig = new ArrayList<>();

    public List<CommonTransformationProcessorConfig> getCommonTransformationProcessorConfig() {
        return commonTransformationProcessorConfig;
    }
}
