/* Stand-in for the CloudView reporting configuration beans (com.exalead.cloudview.reporting.v10): bean kept as XML by the engine stand-in. */
package com.exalead.cloudview.reporting.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@XmlAccessorType(XmlAccessType.FIELD)
public class ServiceReportingConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    protected List<ReporterConfig> reporterConfig = new ArrayList<>();

    public ReporterConfig getReporterConfigByName(String name) {
        for (ReporterConfig item : reporterConfig) {
            if (item != null && Objects.equals(item.name, name)) {
                return item;
            }
        }
        return null;
    }
}
