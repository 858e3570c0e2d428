/* Stand-in for the CloudView management API (com.exalead.mercury.mami.connect.v10): JAXB registry of the package, so that tools can unmarshal its XML files. */
package com.exalead.mercury.mami.connect.v10;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    public ConnectorList createConnectorList() {
        return new ConnectorList();
    }

    public Connector createConnector() {
        return new Connector();
    }

    public SetConnectorList createSetConnectorList() {
        return new SetConnectorList();
    }

    @XmlElementDecl(name = "ConnectorList")
    public JAXBElement<ConnectorList> createConnectorListElement(ConnectorList value) {
        return new JAXBElement<>(new QName("ConnectorList"), ConnectorList.class, value);
    }
}
