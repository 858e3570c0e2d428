package com.calnera.search.index;

import com.exalead.cloudview.mami.client.MAMIClient;
import com.exalead.cloudview.mami.client.MAMIClientFactory;
import com.exalead.mercury.mami.master.service.MasterManager;
import com.exalead.mercury.mami.master.v10.DeleteVersionsBefore;

/**
 * Clean old configurations
 * Usage:
 *   CleanOldConfigs hostname port_number
 * (the MAMI service is reached on port_number + 11)
 */
public final class CleanOldConfigs {

    public static void main(String[] args) {

        // For example, base port 10000 reaches MAMI on 10011.
        MAMIClient client = MAMIClientFactory.build("http://" + args[0] + ":"
                + Integer.toString(Integer.valueOf(args[1]) + 11));

        MasterManager master = client.getMAMIManagers().getMasterManager();

        // keep the last 60 versions, delete the older ones
        int version = master.getAppliedVersion().value;
        // For example, applied version 75 deletes versions before 15. At version 60 or lower
        // nothing is deleted.
        if (version - 60 > 0) {
            DeleteVersionsBefore dvb = new DeleteVersionsBefore();
            dvb.withVersion(version - 60);
            master.deleteVersionsBefore(dvb);
        }
    }
}
