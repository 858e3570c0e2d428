/* Stand-in for the CloudView component configuration descriptors (com.exalead.mercury.component.config.descriptor): the descriptor of a component configuration class. */
package com.exalead.mercury.component.config.descriptor;

public class Descriptor extends Node {
    protected String componentConfigClassId;
    protected String componentClassId;
    protected boolean isMandatory;

    public String getComponentConfigClassId() {
        return componentConfigClassId;
    }

    public Descriptor withComponentConfigClassId(String value) {
        this.componentConfigClassId = value;
        return this;
    }

    public Descriptor withComponentClassId(String value) {
        this.componentClassId = value;
        return this;
    }

    public Descriptor withIsMandatory(boolean value) {
        this.isMandatory = value;
        return this;
    }

    public Descriptor withIsHidden(boolean value) {
        this.isHidden = value;
        return this;
    }
}
