/* Stand-in for the CloudView reporting configuration beans (com.exalead.cloudview.reporting.v10): bean kept as XML by the engine stand-in. */
package com.exalead.cloudview.reporting.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class CSVReportingPublisher extends ReportingPublisher {
    private static final long serialVersionUID = 1L;

    public int maxFileToKeep;
}
