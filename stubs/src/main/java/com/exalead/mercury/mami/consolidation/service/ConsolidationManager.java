/* Stand-in for the CloudView management API (MAMI), ConsolidationManager: consolidation configurations, kept as XML by ConfigStore. */
package com.exalead.mercury.mami.consolidation.service;

import com.exalead.cloudview.mami.client.ConfigStore;
import com.exalead.mercury.mami.consolidation.v10.Clear;
import com.exalead.mercury.mami.consolidation.v10.ConsolidationConfigList;
import com.exalead.mercury.mami.consolidation.v10.Freeze;
import com.exalead.mercury.mami.consolidation.v10.SetConsolidationConfigList;

public class ConsolidationManager {
    private final ConfigStore store;

    public ConsolidationManager(ConfigStore store) {
        this.store = store;
    }

    public ConsolidationConfigList getConsolidationConfigList() {
        return store.load(ConsolidationConfigList.class);
    }

    public void setConsolidationConfigList(SetConsolidationConfigList request) {
        store.save(ConsolidationConfigList.class, request.getConsolidationConfigList());
    }

    /** The stand-in keeps no consolidation state: the freeze is recorded in the engine's event log. */
    public void freeze(Freeze request) {
        store.record("freezeConsolidation " + request.getInstanceName());
    }

    /** The stand-in keeps no consolidation state: the clear is recorded in the engine's event log. */
    public void clear(Clear request) {
        store.record("clearConsolidation " + request.getInstanceName());
    }
}
