/* Stand-in for the CloudView component configuration descriptors (com.exalead.mercury.component.config.descriptor): an item (field or node) of a component configuration descriptor. */
package com.exalead.mercury.component.config.descriptor;

public abstract class Item {
    protected String name;
    protected String title;
    protected String description;
    protected int ordering;
    public boolean isHidden;

    public String getName() {
        return name;
    }

    public Item withName(String value) {
        this.name = value;
        return this;
    }

    public Item withTitle(String value) {
        this.title = value;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Item withDescription(String value) {
        this.description = value;
        return this;
    }

    public int getOrdering() {
        return ordering;
    }

    public void setOrdering(int value) {
        this.ordering = value;
    }

    public void setIsHidden(boolean value) {
        this.isHidden = value;
    }
}
