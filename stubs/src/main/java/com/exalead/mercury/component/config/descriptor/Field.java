/* Stand-in for the CloudView component configuration descriptors (com.exalead.mercury.component.config.descriptor): a leaf property of a configuration, with its default value. */
package com.exalead.mercury.component.config.descriptor;

public class Field extends Item {
    protected String defaultValue;

    public String getDefaultValue() {
        return defaultValue;
    }

    public Field withDefaultValue(String value) {
        this.defaultValue = value;
        return this;
    }
}
