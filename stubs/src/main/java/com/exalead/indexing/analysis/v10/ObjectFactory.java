/* Stand-in for the CloudView analysis configuration beans (com.exalead.indexing.analysis.v10): JAXB registry of the package, so that tools can unmarshal its XML files. */
package com.exalead.indexing.analysis.v10;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    @XmlElementDecl(name = "AnalysisConfigList")
    public JAXBElement<AnalysisConfigList> createAnalysisConfigList(AnalysisConfigList value) {
        return new JAXBElement<>(new QName("AnalysisConfigList"), AnalysisConfigList.class, value);
    }
}
