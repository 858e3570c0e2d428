/* Stand-in for the CloudView management API (exa.bee.deploy.v10): request to a manager. */
package exa.bee.deploy.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SetDeploymentConfig")
public class SetDeploymentConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    protected DeploymentConfig deploymentConfig;

    public DeploymentConfig getDeploymentConfig() {
        return deploymentConfig;
    }

    public void setDeploymentConfig(DeploymentConfig value) {
        this.deploymentConfig = value;
    }

    public SetDeploymentConfig withDeploymentConfig(DeploymentConfig value) {
        this.deploymentConfig = value;
        return this;
    }
}
