/* Stand-in for the CloudView management API (MAMI), ConvertManager: converter configuration and addresses, kept as XML by ConfigStore. */
package com.exalead.mercury.mami.convert.service;

import com.exalead.cloudview.mami.client.ConfigStore;
import com.exalead.mercury.mami.convert.v10.ConvertAddresses;
import com.exalead.mercury.mami.convert.v10.ConvertConfig;
import com.exalead.mercury.mami.convert.v10.SetConvertConfig;

public class ConvertManager {
    private final ConfigStore store;

    public ConvertManager(ConfigStore store) {
        this.store = store;
    }

    public ConvertConfig getConvertConfig() {
        return store.load(ConvertConfig.class);
    }

    public void setConvertConfig(SetConvertConfig request) {
        store.save(ConvertConfig.class, request.getConvertConfig());
    }

    /** The addresses of the engine's converter processes, as stored for the engine (none when nothing was stored). */
    public ConvertAddresses getConvertAddresses() {
        return store.load(ConvertAddresses.class);
    }
}
