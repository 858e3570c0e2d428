/* Stand-in for the CloudView management API (com.exalead.mercury.mami.master.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.master.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SchedulingConfig")
public class SchedulingConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    protected List<JobConfigGroup> jobConfigGroup = new ArrayList<>();
    protected List<TriggerConfigGroup> triggerConfigGroup = new ArrayList<>();

    public List<JobConfigGroup> getJobConfigGroup() {
        return jobConfigGroup;
    }

    public List<TriggerConfigGroup> getTriggerConfigGroup() {
        return triggerConfigGroup;
    }

    public JobConfigGroup getJobConfigGroupByName(String value) {
        for (JobConfigGroup item : getJobConfigGroup()) {
            if (item != null && Objects.equals(item.getName(), value)) {
                return item;
            }
        }
        return null;
    }

    public boolean removeJobConfigGroupByName(String value) {
        return getJobConfigGroup().removeIf(item -> item != null && Objects.equals(item.getName(), value));
    }

    public TriggerConfigGroup getTriggerConfigGroupByName(String value) {
        for (TriggerConfigGroup item : getTriggerConfigGroup()) {
            if (item != null && Objects.equals(item.getName(), value)) {
                return item;
            }
        }
        return null;
    }

    public boolean removeTriggerConfigGroupByName(String value) {
        return getTriggerConfigGroup().removeIf(item -> item != null && Objects.equals(item.getName(), value));
    }
}
