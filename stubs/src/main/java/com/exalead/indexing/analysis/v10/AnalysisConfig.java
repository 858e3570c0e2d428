/* Stand-in for the CloudView analysis configuration beans (com.exalead.indexing.analysis.v10): bean kept as XML by the engine stand-in. */
package com.exalead.indexing.analysis.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@XmlAccessorType(XmlAccessType.FIELD)
public class AnalysisConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String name;
    protected List<AnalysisPipeline> analysisPipeline = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public List<AnalysisPipeline> getAnalysisPipeline() {
        return analysisPipeline;
    }

    public AnalysisPipeline getAnalysisPipelineByName(String name) {
        for (AnalysisPipeline item : analysisPipeline) {
            if (item != null && Objects.equals(item.getName(), name)) {
                return item;
            }
        }
        return null;
    }

    public boolean removeAnalysisPipelineByName(String name) {
        return analysisPipeline.removeIf(item -> item != null && Objects.equals(item.getName(), name));
    }
}
