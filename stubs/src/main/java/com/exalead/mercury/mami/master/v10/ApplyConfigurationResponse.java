/* Stand-in for the CloudView management API (com.exalead.mercury.mami.master.v10): answer of a manager. */
package com.exalead.mercury.mami.master.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ApplyConfigurationResponse")
public class ApplyConfigurationResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    protected int currentVersion;

    public int getCurrentVersion() {
        return currentVersion;
    }

    public void setCurrentVersion(int value) {
        this.currentVersion = value;
    }
}
