/* Stand-in for the CloudView management API (exa.bee.deploy.v10): configuration bean, kept as XML by the engine stand-in. */
package exa.bee.deploy.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PortRange")
public class PortRange implements Serializable {
    private static final long serialVersionUID = 1L;

    protected int startPort;
    protected int lastPort;

    public void setStartPort(int value) {
        this.startPort = value;
    }

    public void setLastPort(int value) {
        this.lastPort = value;
    }
}
