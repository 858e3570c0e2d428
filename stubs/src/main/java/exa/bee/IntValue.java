/* Stand-in for the CloudView management API (exa.bee): answer of a manager. */
package exa.bee;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IntValue")
public class IntValue implements Serializable {
    private static final long serialVersionUID = 1L;

    public int value;

    public IntValue() {
    }

    public IntValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
