/* Stand-in for the CloudView linguistic configuration beans (com.exalead.linguistic.v10): JAXB registry of the package, so that tools can unmarshal its XML files. */
package com.exalead.linguistic.v10;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    @XmlElementDecl(name = "LinguisticConfig")
    public JAXBElement<LinguisticConfig> createLinguisticConfig(LinguisticConfig value) {
        return new JAXBElement<>(new QName("LinguisticConfig"), LinguisticConfig.class, value);
    }
}
