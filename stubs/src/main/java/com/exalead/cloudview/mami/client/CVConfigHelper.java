/* Stand-in for the CloudView management API client (com.exalead.cloudview.mami.client): shortcuts to configuration beans. */
package com.exalead.cloudview.mami.client;

import exa.bee.deploy.v10.DeploymentConfig;

public class CVConfigHelper {
    private final MAMIManagers managers;

    CVConfigHelper(MAMIManagers managers) {
        this.managers = managers;
    }

    public DeploymentConfig getDeploymentConfig() throws ManagerException {
        return managers.getMercuryDeploymentManager().getDeploymentConfig();
    }
}
