/* Stand-in for the CloudView management API (MAMI), ResourceManager: resource manager configuration, kept as XML by ConfigStore. */
package com.exalead.mercury.mami.resources.service;

import com.exalead.cloudview.mami.client.ConfigStore;
import com.exalead.mercury.mami.resources.v10.ResourceManagerConfig;
import com.exalead.mercury.mami.resources.v10.SetResourceManagerConfig;

public class ResourceManager {
    private final ConfigStore store;

    public ResourceManager(ConfigStore store) {
        this.store = store;
    }

    public ResourceManagerConfig getResourceManagerConfig() {
        return store.load(ResourceManagerConfig.class);
    }

    public void setResourceManagerConfig(SetResourceManagerConfig request) {
        store.save(ResourceManagerConfig.class, request.getResourceManagerConfig());
    }
}
