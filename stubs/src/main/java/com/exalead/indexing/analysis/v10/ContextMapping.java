/* Stand-in for the CloudView analysis configuration beans (com.exalead.indexing.analysis.v10): bean kept as XML by the engine stand-in. */
package com.exalead.indexing.analysis.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
public class ContextMapping implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String name;
    protected String dataModelClass;
    protected String dataModelState;
    protected String dataModelProperty;
    protected String tokenizationConfig;
    protected boolean semantic;
    public List<Target> target = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public void setDataModelClass(String value) {
        this.dataModelClass = value;
    }

    public String getDataModelState() {
        return dataModelState;
    }

    public void setDataModelState(String value) {
        this.dataModelState = value;
    }

    public void setDataModelProperty(String value) {
        this.dataModelProperty = value;
    }

    public void setTokenizationConfig(String value) {
        this.tokenizationConfig = value;
    }

    public void setSemantic(boolean value) {
        this.semantic = value;
    }

    public List<Target> getTarget() {
        return target;
    }
}
