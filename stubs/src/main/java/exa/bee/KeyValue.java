/* Stand-in for the CloudView management API (exa.bee): configuration bean, kept as XML by the engine stand-in. */
package exa.bee;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeyValue")
public class KeyValue implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String key;
    protected String value;
    protected String type;
    protected String description;
    protected List<KeyValue> keyValue = new ArrayList<>();

    public KeyValue() {
    }

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        this.key = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public List<KeyValue> getKeyValue() {
        return keyValue;
    }

    public KeyValue withKey(String value) {
        this.key = value;
        return this;
    }

    public KeyValue withValue(String value) {
        this.value = value;
        return this;
    }

    public KeyValue withKeyValue(KeyValue... values) {
        for (KeyValue value : values) {
            getKeyValue().add(value);
        }
        return this;
    }

    /** Adds a child with this key and answers it. */
    public KeyValue addChild(String key) {
        return addChild(key, null);
    }

    /** Adds a child with this key and value and answers it. */
    public KeyValue addChild(String key, String value) {
        KeyValue child = new KeyValue(key, value);
        getKeyValue().add(child);
        return child;
    }
}
