/* Stand-in for the CloudView component configuration descriptors (com.exalead.mercury.component.config.descriptor): a property whose value is a component chosen among several configuration classes. */
package com.exalead.mercury.component.config.descriptor;

import java.util.ArrayList;
import java.util.List;

public class ComponentNode extends Node {
    protected String componentConfigClassId;
    protected final List<Descriptor> descriptor = new ArrayList<>();

    public String getComponentConfigClassId() {
        return componentConfigClassId;
    }

    public void setComponentConfigClassId(String value) {
        this.componentConfigClassId = value;
    }

    /** Descriptors of the configuration classes this component may take. */
    public List<Descriptor> getDescriptor() {
        return descriptor;
    }
}
