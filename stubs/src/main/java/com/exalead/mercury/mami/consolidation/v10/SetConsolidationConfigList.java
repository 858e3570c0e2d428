/* Stand-in for the CloudView management API (com.exalead.mercury.mami.consolidation.v10): request to a manager. */
package com.exalead.mercury.mami.consolidation.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SetConsolidationConfigList")
public class SetConsolidationConfigList implements Serializable {
    private static final long serialVersionUID = 1L;

    protected ConsolidationConfigList consolidationConfigList;

    public ConsolidationConfigList getConsolidationConfigList() {
        return consolidationConfigList;
    }

    public void setConsolidationConfigList(ConsolidationConfigList value) {
        this.consolidationConfigList = value;
    }

    public SetConsolidationConfigList withConsolidationConfigList(ConsolidationConfigList value) {
        this.consolidationConfigList = value;
        return this;
    }
}
