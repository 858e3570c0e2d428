package com.lanvebex.search.index.resource;

import com.calnera.search.Log;
import com.exalead.cloudview.mami.client.MAMIClient;
import com.exalead.mercury.mami.resources.service.ResourceManager;
import com.exalead.mercury.mami.resources.v10.Resource;
import com.exalead.mercury.mami.resources.v10.ResourceGroup;
import com.exalead.mercury.mami.resources.v10.ResourceManagerConfig;
import com.exalead.mercury.mami.resources.v10.SetResourceManagerConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Deploys the files generated for the consolidation server processors (rules, dictionaries) as a
 * CloudView resource.
 */
public class IndexingResourceManager {

    private final String tenant;
    private final MAMIClient mamiClient;
    private final File resourceDirectory;

    /**
     * @param tenant the tenant the resources are generated for
     * @param mamiClient the client of the CloudView management API
     * @param resourceDirectory the directory holding the generated files
     */
    public IndexingResourceManager(String tenant, MAMIClient mamiClient, String resourceDirectory) throws IOException {
        this.tenant = tenant;
        this.mamiClient = mamiClient;
        this.resourceDirectory = new File(resourceDirectory);
        // The directory is checked here, so a bad path fails when the manager is built rather than
        // on the first deployment.
        if (!this.resourceDirectory.isDirectory()) {
            throw new IOException("Resource directory '" + resourceDirectory + "' does not exist");
        }
    }

    /**
     * Zips the given files of the resource directory into the file <tt>resourceName</tt> and declares it as
     * the resource of that name in the resource group <tt>resourcePrefix</tt>, replacing the former one, and
     * uploads its content to the engine.
     *
     * @param resourceName name of the zip file and of the resource
     * @param resourcePrefix resource group holding the resource
     * @param resourceSystem application the resource belongs to
     * @param resourceDescription description of the resource
     * @param fileNames names of the files to put in the resource
     * @return the zip file
     */
    public File deployFileToResource(String resourceName, String resourcePrefix, String resourceSystem, String resourceDescription,
            List<String> fileNames) throws IOException {
        // The zip is written inside the resource directory under the resource name. An existing
        // file of that name is truncated and overwritten.
        final File zipFile = new File(resourceDirectory, resourceName);
        try (OutputStream out = Files.newOutputStream(zipFile.toPath()); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String fileName : fileNames) {
                final File file = new File(resourceDirectory, fileName);
                // A missing file aborts with an IOException before the management API is called.
                // The stream is closed, and a partial zip stays on disk.
                if (!file.isFile()) {
                    throw new IOException("Generated file '" + file.getAbsolutePath() + "' is missing");
                }
                // Entry names are the given file names, so a relative subpath keeps its layout
                // inside the zip.
                zip.putNextEntry(new ZipEntry(fileName));
                Files.copy(file.toPath(), zip);
                zip.closeEntry();
            }
        }

        final ResourceManager resourceManager = mamiClient.getMAMIManagers().getResourceManager();
        final ResourceManagerConfig config = resourceManager.getResourceManagerConfig();
        ResourceGroup group = null;
        // Groups are matched by exact name. When none matches, a new group with empty roles and
        // waitOnSync true is added to the config.
        for (ResourceGroup existing : config.getResourceGroup()) {
            if (resourcePrefix.equals(existing.getName())) {
                group = existing;
                break;
            }
        }
        if (group == null) {
            group = new ResourceGroup().withName(resourcePrefix).withRoles("").withWaitOnSync(true);
            config.withResourceGroup(group);
        }
        // Every resource with this name is removed, not just the first one, so only the
        // declaration added next remains.
        for (Iterator<Resource> it = group.getResource().iterator(); it.hasNext();) {
            if (resourceName.equals(it.next().getName())) {
                it.remove();
            }
        }
        group.withResource(new Resource().withName(resourceName).withType("zip").withDescription(resourceDescription)
                .withApplicationId(resourceSystem));
        // The whole configuration read above is written back with only this group changed. The zip
        // content is uploaded only after the declaration has been saved.
        final SetResourceManagerConfig request = new SetResourceManagerConfig();
        request.setResourceManagerConfig(config);
        resourceManager.setResourceManagerConfig(request);
        try (InputStream in = Files.newInputStream(zipFile.toPath())) {
            resourceManager.uploadResource(resourcePrefix, resourceName, in);
        }

        // The guard skips building the arguments when debug logging is off.
        if (Log.BLOGGER.isDebugEnabled()) {
            Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Deployed resource '{}' ({} files) in group '{}'", resourceName,
                    Integer.valueOf(fileNames.size()), resourcePrefix);
        }
        return zipFile;
    }
}
