/* Stand-in for the CloudView management API (MAMI), ConnectManager: connectors, kept as XML by ConfigStore. */
package com.exalead.mercury.mami.connect.service;

import com.exalead.cloudview.mami.client.ConfigStore;
import com.exalead.mercury.mami.connect.v10.ConnectorList;
import com.exalead.mercury.mami.connect.v10.SetConnectorList;

public class ConnectManager {
    private final ConfigStore store;

    public ConnectManager(ConfigStore store) {
        this.store = store;
    }

    public ConnectorList getConnectorList() {
        return store.load(ConnectorList.class);
    }

    public void setConnectorList(SetConnectorList request) {
        store.save(ConnectorList.class, request.getConnectorList());
    }
}
