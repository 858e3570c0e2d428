/* Stand-in for the CloudView management API (com.exalead.datamodel.v10.expand): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.datamodel.v10.expand;

import com.exalead.datamodel.v10.DataModelList;
import com.exalead.indexing.analysis.v10.AnalysisConfigList;
import com.exalead.mercury.mami.indexing.v10.IndexSchemaList;
import com.exalead.mercury.mami.search.v20.SearchLogicList;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExpandConfig")
public class ExpandConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    protected AnalysisConfigList analysisConfigList;
    protected DataModelList dataModelList;
    protected IndexSchemaList indexSchemaList;
    protected SearchLogicList searchLogicList;

    public AnalysisConfigList getAnalysisConfigList() {
        return analysisConfigList;
    }

    public void setAnalysisConfigList(AnalysisConfigList value) {
        this.analysisConfigList = value;
    }

    public DataModelList getDataModelList() {
        return dataModelList;
    }

    public void setDataModelList(DataModelList value) {
        this.dataModelList = value;
    }

    public IndexSchemaList getIndexSchemaList() {
        return indexSchemaList;
    }

    public void setIndexSchemaList(IndexSchemaList value) {
        this.indexSchemaList = value;
    }

    public SearchLogicList getSearchLogicList() {
        return searchLogicList;
    }

    public void setSearchLogicList(SearchLogicList value) {
        this.searchLogicList = value;
    }

    public ExpandConfig withAnalysisConfigList(AnalysisConfigList value) {
        this.analysisConfigList = value;
        return this;
    }

    public ExpandConfig withDataModelList(DataModelList value) {
        this.dataModelList = value;
        return this;
    }

    public ExpandConfig withIndexSchemaList(IndexSchemaList value) {
        this.indexSchemaList = value;
        return this;
    }

    public ExpandConfig withSearchLogicList(SearchLogicList value) {
        this.searchLogicList = value;
        return this;
    }
}
