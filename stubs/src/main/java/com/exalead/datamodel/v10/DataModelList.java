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
@XmlType(name = "DataModelList")
public class DataModelList implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String version;
    protected List<DataModel> dataModel = new ArrayList<>();

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    public List<DataModel> getDataModel() {
        return dataModel;
    }

    public DataModel getDataModelByName(String value) {
        for (DataModel item : getDataModel()) {
            if (item != null && Objects.equals(item.getName(), value)) {
                return item;
            }
        }
        return null;
    }

    public boolean removeDataModelByName(String value) {
        return getDataModel().removeIf(item -> item != null && Objects.equals(item.getName(), value));
    }
}
