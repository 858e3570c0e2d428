/* Stand-in for the CloudView component configuration descriptors (com.exalead.mercury.component.config.descriptor): one value of an enumerated property. */
package com.exalead.mercury.component.config.descriptor;

public class PossibleValue {
    protected String value;
    protected String description;

    public String getValue() {
        return value;
    }

    public PossibleValue withValue(String value) {
        this.value = value;
        return this;
    }

    public PossibleValue withDescription(String value) {
        this.description = value;
        return this;
    }
}
