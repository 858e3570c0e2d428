/* Stand-in for the CloudView management API (com.exalead.mercury.mami.indexing.v10): request to a manager. */
package com.exalead.mercury.mami.indexing.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SetIndexRuntimeConfigList")
public class SetIndexRuntimeConfigList implements Serializable {
    private static final long serialVersionUID = 1L;

    protected IndexRuntimeConfigList indexRuntimeConfigList;

    public IndexRuntimeConfigList getIndexRuntimeConfigList() {
        return indexRuntimeConfigList;
    }

    public void setIndexRuntimeConfigList(IndexRuntimeConfigList value) {
        this.indexRuntimeConfigList = value;
    }
}
