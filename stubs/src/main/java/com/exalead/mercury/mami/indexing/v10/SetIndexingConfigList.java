/* Stand-in for the CloudView management API (com.exalead.mercury.mami.indexing.v10): request to a manager. */
package com.exalead.mercury.mami.indexing.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SetIndexingConfigList")
public class SetIndexingConfigList implements Serializable {
    private static final long serialVersionUID = 1L;

    protected IndexingConfigList indexingConfigList;

    public IndexingConfigList getIndexingConfigList() {
        return indexingConfigList;
    }

    public void setIndexingConfigList(IndexingConfigList value) {
        this.indexingConfigList = value;
    }

    public SetIndexingConfigList withIndexingConfigList(IndexingConfigList value) {
        this.indexingConfigList = value;
        return this;
    }
}
