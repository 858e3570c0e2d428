/* Stand-in for the CloudView management API (com.exalead.mercury.mami.deploy.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.deploy.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchInternalParameters")
public class SearchInternalParameters implements Serializable {
    private static final long serialVersionUID = 1L;

    protected int runnerKeepAtLeastWhenIdle;

    public void setRunnerKeepAtLeastWhenIdle(int value) {
        this.runnerKeepAtLeastWhenIdle = value;
    }
}
