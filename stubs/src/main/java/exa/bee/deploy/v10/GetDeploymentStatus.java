/* Stand-in for the CloudView management API (exa.bee.deploy.v10): request to a manager. */
package exa.bee.deploy.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetDeploymentStatus")
public class GetDeploymentStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String hostname;

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String value) {
        this.hostname = value;
    }

    public GetDeploymentStatus withHostname(String value) {
        this.hostname = value;
        return this;
    }
}
