/* Stand-in for the CloudView reporting configuration beans (com.exalead.cloudview.reporting.v10): bean kept as XML by the engine stand-in. */
package com.exalead.cloudview.reporting.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({CSVReportingPublisher.class, ReportingStorePublisher.class})
public abstract class ReportingPublisher implements Serializable {
    private static final long serialVersionUID = 1L;
}
