/* Stand-in for the CloudView management API (com.exalead.mercury.mami.indexing.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.indexing.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InactivityCommitTriggerCondition")
public class InactivityCommitTriggerCondition extends CommitTriggerCondition {
    protected long inactivityTimeS;
    protected int numberOfTasks;

    public void setInactivityTimeS(long value) {
        this.inactivityTimeS = value;
    }

    public void setNumberOfTasks(int value) {
        this.numberOfTasks = value;
    }
}
