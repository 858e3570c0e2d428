/* Stand-in for the CloudView reporting configuration beans (com.exalead.cloudview.reporting.v10): bean kept as XML by the engine stand-in. */
package com.exalead.cloudview.reporting.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
public class ReporterConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String name;
    public List<ReportingPublisher> reportingPublisher = new ArrayList<>();

    public List<ReportingPublisher> getReportingPublisher() {
        return reportingPublisher;
    }
}
