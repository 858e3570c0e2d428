/* Stand-in for the CloudView management API (exa.bee.deploy.v10): answer of a manager. */
package exa.bee.deploy.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeploymentStatus")
public class DeploymentStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    protected List<HostStatus> hostStatus = new ArrayList<>();

    public List<HostStatus> getHostStatus() {
        return hostStatus;
    }
}
