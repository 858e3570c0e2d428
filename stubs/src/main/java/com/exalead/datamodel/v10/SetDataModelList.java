/* Stand-in for the CloudView management API (com.exalead.datamodel.v10): request to a manager. */
package com.exalead.datamodel.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SetDataModelList")
public class SetDataModelList implements Serializable {
    private static final long serialVersionUID = 1L;

    protected DataModelList dataModelList;

    public DataModelList getDataModelList() {
        return dataModelList;
    }

    public void setDataModelList(DataModelList value) {
        this.dataModelList = value;
    }

    public SetDataModelList withDataModelList(DataModelList value) {
        this.dataModelList = value;
        return this;
    }
}
