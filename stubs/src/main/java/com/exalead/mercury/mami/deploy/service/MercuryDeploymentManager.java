/* Stand-in for the CloudView management API (MAMI), MercuryDeploymentManager: deployment, build group and process configurations, kept as XML by ConfigStore. */
package com.exalead.mercury.mami.deploy.service;

import com.exalead.cloudview.mami.client.ConfigStore;
import com.exalead.mercury.mami.deploy.v10.BuildGroupConfigList;
import com.exalead.mercury.mami.deploy.v10.CloudviewDeploymentInternalConfig;
import com.exalead.mercury.mami.deploy.v10.SetBuildGroupConfigList;
import com.exalead.mercury.mami.deploy.v10.SetCloudviewDeploymentInternalConfig;
import exa.bee.deploy.v10.DeploymentConfig;
import exa.bee.deploy.v10.DeploymentStatus;
import exa.bee.deploy.v10.GetDeploymentStatus;
import exa.bee.deploy.v10.HostStatus;
import exa.bee.deploy.v10.SetDeploymentConfig;

public class MercuryDeploymentManager {
    private final ConfigStore store;

    public MercuryDeploymentManager(ConfigStore store) {
        this.store = store;
    }

    public DeploymentConfig getDeploymentConfig() {
        return store.load(DeploymentConfig.class);
    }

    public void setDeploymentConfig(SetDeploymentConfig request) {
        store.save(DeploymentConfig.class, request.getDeploymentConfig());
    }

    public BuildGroupConfigList getBuildGroupConfigList() {
        return store.load(BuildGroupConfigList.class);
    }

    public void setBuildGroupConfigList(SetBuildGroupConfigList request) {
        store.save(BuildGroupConfigList.class, request.getBuildGroupConfigList());
    }

    public CloudviewDeploymentInternalConfig getCloudviewDeploymentInternalConfig() {
        return store.load(CloudviewDeploymentInternalConfig.class);
    }

    public void setCloudviewDeploymentInternalConfig(SetCloudviewDeploymentInternalConfig request) {
        store.save(CloudviewDeploymentInternalConfig.class, request.getCloudviewDeploymentInternalConfig());
    }

    /** The status of a host: its data folder is the folder of the engine stand-in of that host. */
    public DeploymentStatus getDeploymentStatus(GetDeploymentStatus request) {
        HostStatus status = new HostStatus();
        status.setHostname(request.getHostname());
        status.setDataDir(ConfigStore.hostDir(request.getHostname()).getAbsolutePath());
        DeploymentStatus result = new DeploymentStatus();
        result.getHostStatus().add(status);
        return result;
    }
}
