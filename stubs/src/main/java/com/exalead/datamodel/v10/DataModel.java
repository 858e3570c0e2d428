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
@XmlType(name = "DataModel")
public class DataModel implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String name;
    protected String defaultClass;
    protected List<DataModelClass> dataModelClass = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public void setDefaultClass(String value) {
        this.defaultClass = value;
    }

    public List<DataModelClass> getDataModelClass() {
        return dataModelClass;
    }

    public DataModelClass getDataModelClassByName(String value) {
        for (DataModelClass item : getDataModelClass()) {
            if (item != null && Objects.equals(item.getName(), value)) {
                return item;
            }
        }
        return null;
    }

    /** The class of this name, or null. */
    public DataModelClass getClass(String className) {
        return getDataModelClassByName(className);
    }

    public void addClass(DataModelClass dataModelClass) {
        getDataModelClass().add(dataModelClass);
    }
}
