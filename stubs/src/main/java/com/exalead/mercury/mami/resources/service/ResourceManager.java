/* Stand-in for the CloudView management API (MAMI), ResourceManager: resource manager configuration, kept as XML by ConfigStore;
 * an uploaded resource's content is kept as the file resources/<group>/<name> in the engine's folder (beside the beans). */
package com.exalead.mercury.mami.resources.service;

import com.exalead.cloudview.mami.client.ConfigStore;
import com.exalead.mercury.mami.resources.v10.ResourceManagerConfig;
import com.exalead.mercury.mami.resources.v10.SetResourceManagerConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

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

    public void uploadResource(String groupName, String resourceName, InputStream content) throws IOException {
        File file = new File(new File(new File(store.getDir(), "resources"), groupName), resourceName);
        Files.createDirectories(file.getParentFile().toPath());
        Files.copy(content, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
