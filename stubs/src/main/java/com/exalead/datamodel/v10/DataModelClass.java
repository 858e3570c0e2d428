/* Stand-in for the CloudView management API (com.exalead.datamodel.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.datamodel.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DataModelClass")
public class DataModelClass implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String name;
    public List<Property> property = new ArrayList<>();
    public List<DynamicProperty> dynamicProperty = new ArrayList<>();

    public DataModelClass() {
    }

    public DataModelClass(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public List<Property> getProperty() {
        return property;
    }

    public List<DynamicProperty> getDynamicProperty() {
        return dynamicProperty;
    }

    public Property getPropertyByName(String value) {
        for (Property item : getProperty()) {
            if (item != null && Objects.equals(item.getName(), value)) {
                return item;
            }
        }
        return null;
    }

    public boolean removePropertyByName(String value) {
        return getProperty().removeIf(item -> item != null && Objects.equals(item.getName(), value));
    }

    /** The property of this name, or null. */
    public Property getProperty(String propertyName) {
        return getPropertyByName(propertyName);
    }
}
