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
@XmlType(name = "Role")
public class Role implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String name;
    protected List<RoleAttribute> roleAttribute = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public List<RoleAttribute> getRoleAttribute() {
        return roleAttribute;
    }

    public RoleAttribute getRoleAttributeByName(String value) {
        for (RoleAttribute item : getRoleAttribute()) {
            if (item != null && Objects.equals(item.getName(), value)) {
                return item;
            }
        }
        return null;
    }
}
