/* Stand-in for the CloudView component configuration descriptors (com.exalead.mercury.component.config.descriptor): a date property with its format. */
package com.exalead.mercury.component.config.descriptor;

public class DateField extends Field {
    protected String format;

    public String getFormat() {
        return format;
    }

    public void setFormat(String value) {
        this.format = value;
    }
}
