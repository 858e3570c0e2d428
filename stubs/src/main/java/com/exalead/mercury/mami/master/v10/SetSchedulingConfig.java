/* Stand-in for the CloudView management API (com.exalead.mercury.mami.master.v10): request to a manager. */
package com.exalead.mercury.mami.master.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SetSchedulingConfig")
public class SetSchedulingConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    protected SchedulingConfig schedulingConfig;

    public SchedulingConfig getSchedulingConfig() {
        return schedulingConfig;
    }

    public void setSchedulingConfig(SchedulingConfig value) {
        this.schedulingConfig = value;
    }

    public SetSchedulingConfig withSchedulingConfig(SchedulingConfig value) {
        this.schedulingConfig = value;
        return this;
    }
}
