/* Stand-in for the CloudView management API (com.exalead.mercury.mami.consolidation.v10): request to a manager. */
package com.exalead.mercury.mami.consolidation.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Clear")
public class Clear implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String instanceName;

    public String getInstanceName() {
        return instanceName;
    }

    public Clear withInstanceName(String value) {
        this.instanceName = value;
        return this;
    }
}
