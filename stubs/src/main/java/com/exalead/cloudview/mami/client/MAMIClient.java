/* Stand-in for the CloudView management API client (com.exalead.cloudview.mami.client): entry point to the managers
 * of one engine stand-in, whose configuration lives under $STANDIN_DIR/cloudview/<host>/. */
package com.exalead.cloudview.mami.client;

import com.exalead.mercury.mami.master.v10.ApplyConfiguration;
import com.exalead.mercury.mami.master.v10.ApplyConfigurationResponse;

public class MAMIClient {
    private final ConfigStore store;
    private final MAMIManagers managers;

    MAMIClient(ConfigStore store) {
        this.store = store;
        this.managers = new MAMIManagers(store);
    }

    public MAMIManagers getMAMIManagers() {
        return managers;
    }

    public MAMIManagers getManagers() {
        return managers;
    }

    public CVConfigHelper getCVConfigHelper() {
        return new CVConfigHelper(managers);
    }

    /** Applies the current configuration (a new configuration version). */
    public ApplyConfigurationResponse applyConfiguration() {
        return managers.getMasterManager().applyConfiguration(new ApplyConfiguration());
    }
}
