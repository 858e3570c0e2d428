/* Stand-in for the CloudView component configuration descriptors (com.exalead.mercury.component.config.descriptor): a property naming a data model class. */
package com.exalead.mercury.component.config.descriptor;

public class DataModelClassField extends Field {
    protected String buildGroup;
    protected String dataModel;

    public String getBuildGroup() {
        return buildGroup;
    }

    public void setBuildGroup(String value) {
        this.buildGroup = value;
    }

    public String getDataModel() {
        return dataModel;
    }

    public void setDataModel(String value) {
        this.dataModel = value;
    }
}
