/* Stand-in for the CloudView management API (exa.bee.deploy.v10): configuration bean, kept as XML by the engine stand-in. */
package exa.bee.deploy.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeploymentConfig")
public class DeploymentConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    protected List<Host> host = new ArrayList<>();

    public List<Host> getHost() {
        return host;
    }
}
