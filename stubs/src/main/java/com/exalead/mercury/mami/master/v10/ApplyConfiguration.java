/* Stand-in for the CloudView management API (com.exalead.mercury.mami.master.v10): request to a manager. */
package com.exalead.mercury.mami.master.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ApplyConfiguration")
public class ApplyConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    protected boolean forceIfDown;
    protected boolean applyPostRestarts;

    public void setForceIfDown(boolean value) {
        this.forceIfDown = value;
    }

    public void setApplyPostRestarts(boolean value) {
        this.applyPostRestarts = value;
    }
}
