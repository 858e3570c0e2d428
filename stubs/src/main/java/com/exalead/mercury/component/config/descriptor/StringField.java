/* Stand-in for the CloudView component configuration descriptors (com.exalead.mercury.component.config.descriptor): a text property. */
package com.exalead.mercury.component.config.descriptor;

public class StringField extends Field {
}
