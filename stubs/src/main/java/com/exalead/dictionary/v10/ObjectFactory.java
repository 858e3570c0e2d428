/* Stand-in for the CloudView dictionary configuration beans (com.exalead.dictionary.v10): JAXB registry of the package, so that tools can unmarshal its XML files. */
package com.exalead.dictionary.v10;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    @XmlElementDecl(name = "DictionaryConfigList")
    public JAXBElement<DictionaryConfigList> createDictionaryConfigList(DictionaryConfigList value) {
        return new JAXBElement<>(new QName("DictionaryConfigList"), DictionaryConfigList.class, value);
    }
}
