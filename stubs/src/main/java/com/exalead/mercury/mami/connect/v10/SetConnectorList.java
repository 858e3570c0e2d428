/* Stand-in for the CloudView management API (com.exalead.mercury.mami.connect.v10): request to a manager. */
package com.exalead.mercury.mami.connect.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SetConnectorList")
public class SetConnectorList implements Serializable {
    private static final long serialVersionUID = 1L;

    protected ConnectorList connectorList;

    public ConnectorList getConnectorList() {
        return connectorList;
    }

    public void setConnectorList(ConnectorList value) {
        this.connectorList = value;
    }

    public SetConnectorList withConnectorList(ConnectorList value) {
        this.connectorList = value;
        return this;
    }
}
