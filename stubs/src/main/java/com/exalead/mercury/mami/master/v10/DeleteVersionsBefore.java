/* Stand-in for the CloudView management API (com.exalead.mercury.mami.master.v10): request to a manager. */
package com.exalead.mercury.mami.master.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeleteVersionsBefore")
public class DeleteVersionsBefore implements Serializable {
    private static final long serialVersionUID = 1L;

    protected int version;

    public int getVersion() {
        return version;
    }

    public void setVersion(int value) {
        this.version = value;
    }

    public DeleteVersionsBefore withVersion(int value) {
        this.version = value;
        return this;
    }
}
