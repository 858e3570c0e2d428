/* Stand-in for the CloudView component configuration descriptors (com.exalead.mercury.component.config.descriptor): an array property, with an optional fixed number of items. */
package com.exalead.mercury.component.config.descriptor;

public class ArrayNode extends Node {
    protected Integer fixedCount;

    public void setFixedCount(int value) {
        this.fixedCount = value;
    }
}
