/* Stand-in for the CloudView management API (exa.bee.deploy.v10): configuration bean, kept as XML by the engine stand-in. */
package exa.bee.deploy.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RoleAttribute")
public class RoleAttribute implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String name;
    protected String value;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
