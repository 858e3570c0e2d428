/* Stand-in for the CloudView management API (exa.bee.deploy.v10): answer of a manager. */
package exa.bee.deploy.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HostStatus")
public class HostStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String hostname;
    protected String dataDir;

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String value) {
        this.hostname = value;
    }

    public String getDataDir() {
        return dataDir;
    }

    public void setDataDir(String value) {
        this.dataDir = value;
    }
}
