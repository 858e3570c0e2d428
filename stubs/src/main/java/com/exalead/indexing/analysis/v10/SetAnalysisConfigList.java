/* Stand-in for the CloudView analysis configuration beans (com.exalead.indexing.analysis.v10): request of IndexingManager.setAnalysisConfigList. */
package com.exalead.indexing.analysis.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
public class SetAnalysisConfigList implements Serializable {
    private static final long serialVersionUID = 1L;

    protected AnalysisConfigList analysisConfigList;

    public AnalysisConfigList getAnalysisConfigList() {
        return analysisConfigList;
    }

    public void setAnalysisConfigList(AnalysisConfigList value) {
        this.analysisConfigList = value;
    }

    public SetAnalysisConfigList withAnalysisConfigList(AnalysisConfigList value) {
        this.analysisConfigList = value;
        return this;
    }
}
