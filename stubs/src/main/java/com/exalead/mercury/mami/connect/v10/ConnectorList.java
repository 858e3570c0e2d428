/* Stand-in for the CloudView management API (com.exalead.mercury.mami.connect.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.connect.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConnectorList")
public class ConnectorList implements Serializable {
    private static final long serialVersionUID = 1L;

    protected List<Connector> connector = new ArrayList<>();

    public List<Connector> getConnector() {
        return connector;
    }

    public Connector getConnectorByName(String value) {
        for (Connector item : getConnector()) {
            if (item != null && Objects.equals(item.getName(), value)) {
                return item;
            }
        }
        return null;
    }

    public boolean removeConnectorByName(String value) {
        return getConnector().removeIf(item -> item != null && Objects.equals(item.getName(), value));
    }
}
