/* Stand-in for the CloudView management API (com.exalead.mercury.mami.indexing.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.indexing.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommitTriggerCondition")
@XmlSeeAlso({InactivityCommitTriggerCondition.class, NumberOfTasksBasedCommitTriggerCondition.class, SizeBasedCommitTriggerCondition.class, PeriodicCommitTriggerCondition.class})
public class CommitTriggerCondition implements Serializable {
    private static final long serialVersionUID = 1L;

}
