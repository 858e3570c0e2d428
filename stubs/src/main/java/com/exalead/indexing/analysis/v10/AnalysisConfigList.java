/* Stand-in for the CloudView analysis configuration beans (com.exalead.indexing.analysis.v10): bean kept as XML by the engine stand-in. */
package com.exalead.indexing.analysis.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@XmlAccessorType(XmlAccessType.FIELD)
public class AnalysisConfigList implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String version;
    protected List<AnalysisConfig> analysisConfig = new ArrayList<>();

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    public List<AnalysisConfig> getAnalysisConfig() {
        return analysisConfig;
    }

    public AnalysisConfig getAnalysisConfigByName(String name) {
        for (AnalysisConfig item : analysisConfig) {
            if (item != null && Objects.equals(item.getName(), name)) {
                return item;
            }
        }
        return null;
    }

    public boolean removeAnalysisConfigByName(String name) {
        return analysisConfig.removeIf(item -> item != null && Objects.equals(item.getName(), name));
    }
}
