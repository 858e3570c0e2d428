/* Stand-in for the CloudView component configuration descriptors (com.exalead.mercury.component.config.descriptor): a text property with suggested values. */
package com.exalead.mercury.component.config.descriptor;

public class SuggestedField extends Field {
    protected int limit;

    public int getLimit() {
        return limit;
    }

    public SuggestedField withLimit(int value) {
        this.limit = value;
        return this;
    }
}
