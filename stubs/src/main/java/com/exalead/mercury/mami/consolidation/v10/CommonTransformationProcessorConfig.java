/* Stand-in for the CloudView management API (com.exalead.mercury.mami.consolidation.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.consolidation.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommonTransformationProcessorConfig")
@XmlSeeAlso({CustomJavaTransformationProcessor.class})
public class CommonTransformationProcessorConfig extends CommonProcessorConfig {
}
