/* Stand-in for the CloudView management API (com.exalead.mercury.mami.indexing.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.indexing.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IndexingConfig")
@XmlSeeAlso({StandardIndexManagementPolicy.class})
public class IndexingConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name;
    protected AnalysisPolicy analysisPolicy;
    protected Object indexManagementPolicy;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public AnalysisPolicy getAnalysisPolicy() {
        return analysisPolicy;
    }

    public void setAnalysisPolicy(AnalysisPolicy value) {
        this.analysisPolicy = value;
    }

    public Object getIndexManagementPolicy() {
        return indexManagementPolicy;
    }
}
