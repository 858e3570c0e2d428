/* Stand-in for the CloudView reporting configuration beans (com.exalead.cloudview.reporting.v10): request of MasterManager.setReportingConfig. */
package com.exalead.cloudview.reporting.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
public class SetReportingConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    protected ReportingConfig reportingConfig;

    public ReportingConfig getReportingConfig() {
        return reportingConfig;
    }

    public SetReportingConfig withReportingConfig(ReportingConfig value) {
        this.reportingConfig = value;
        return this;
    }
}
