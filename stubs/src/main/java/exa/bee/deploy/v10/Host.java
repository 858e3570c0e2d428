/* Stand-in for the CloudView management API (exa.bee.deploy.v10): configuration bean, kept as XML by the engine stand-in. */
package exa.bee.deploy.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Host")
public class Host implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String hostname;
    protected String install;
    protected int hostAgentPort;
    protected PortRange portRange;
    public List<Role> role = new ArrayList<>();

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String value) {
        this.hostname = value;
    }

    public String getInstall() {
        return install;
    }

    public void setInstall(String value) {
        this.install = value;
    }

    public void setHostAgentPort(int value) {
        this.hostAgentPort = value;
    }

    public void setPortRange(PortRange value) {
        this.portRange = value;
    }

    public List<Role> getRole() {
        return role;
    }

    public Role getRoleByName(String value) {
        for (Role item : getRole()) {
            if (item != null && Objects.equals(item.getName(), value)) {
                return item;
            }
        }
        return null;
    }
}
