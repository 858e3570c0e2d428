/* Stand-in for the CloudView management helpers (com.exalead.mercury.mami.helper.v10.core): edits a DeploymentConfig
 * in place (hosts of an install and the roles they run, each role with its attributes). */
package com.exalead.mercury.mami.helper.v10.core;

import exa.bee.deploy.v10.DeploymentConfig;
import exa.bee.deploy.v10.Host;
import exa.bee.deploy.v10.Role;
import exa.bee.deploy.v10.RoleAttribute;

import java.util.Objects;

public class DeploymentConfigHelper {
    private final DeploymentConfig deploymentConfig;

    public DeploymentConfigHelper(DeploymentConfig deploymentConfig) {
        this.deploymentConfig = deploymentConfig;
    }

    /** The host of this name in this install; added to the deployment when missing. */
    public Host getHost(String hostname, String install) {
        for (Host host : deploymentConfig.getHost()) {
            if (hostname.equalsIgnoreCase(host.getHostname())
                    && (host.getInstall() == null || Objects.equals(host.getInstall(), install))) {
                return host;
            }
        }
        Host host = new Host();
        host.setHostname(hostname);
        host.setInstall(install);
        deploymentConfig.getHost().add(host);
        return host;
    }

    public boolean hasRole(String hostname, String install, String roleName) {
        return getHost(hostname, install).getRoleByName(roleName) != null;
    }

    public boolean hasConverter(String hostname, String install) {
        return hasRole(hostname, install, "Converter");
    }

    /** Adds a role with the given attributes, given as name, value, name, value... */
    public void addRole(String hostname, String install, String roleName, String[] attributes) {
        Role role = new Role();
        role.setName(roleName);
        for (int i = 0; i + 1 < attributes.length; i += 2) {
            RoleAttribute attribute = new RoleAttribute();
            attribute.setName(attributes[i]);
            attribute.setValue(attributes[i + 1]);
            role.getRoleAttribute().add(attribute);
        }
        getHost(hostname, install).getRole().add(role);
    }

    /** Adds an index role: the slices instance of a build group. */
    public void addSlicesInstance(String hostname, String install, String buildGroup, String instance, String mode,
            boolean searchable) {
        addRole(hostname, install, "Index", new String[] { "buildGroup", buildGroup, "instance", instance, "mode", mode,
                "searchable", Boolean.toString(searchable) });
    }

    /** Adds the indexing server role of a build group, with its push API port and number of slices. */
    public void addBuildGroupIndexing(String hostname, String install, String buildGroup, int port, int nbSlices) {
        addRole(hostname, install, "Indexing", new String[] { "buildGroup", buildGroup, "port", Integer.toString(port),
                "nbSlices", Integer.toString(nbSlices) });
    }

    /** Adds a consolidation server role. */
    public void addConsolidationServer(String hostname, String install, String instance, String config, int port,
            int adminPort, boolean standalone) {
        addRole(hostname, install, "Consolidation", new String[] { "instance", instance, "config", config,
                "port", Integer.toString(port), "adminPort", Integer.toString(adminPort),
                "standalone", Boolean.toString(standalone) });
    }
}
