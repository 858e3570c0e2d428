/* Stand-in for the CloudView management API (com.exalead.mercury.mami.indexing.v10): request to a manager. */
package com.exalead.mercury.mami.indexing.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SetIndexSchemaList")
public class SetIndexSchemaList implements Serializable {
    private static final long serialVersionUID = 1L;

    protected IndexSchemaList indexSchemaList;

    public IndexSchemaList getIndexSchemaList() {
        return indexSchemaList;
    }

    public void setIndexSchemaList(IndexSchemaList value) {
        this.indexSchemaList = value;
    }

    public SetIndexSchemaList withIndexSchemaList(IndexSchemaList value) {
        this.indexSchemaList = value;
        return this;
    }
}
