/* Stand-in for the CloudView component configuration descriptors (com.exalead.mercury.component.config.descriptor): a text property hidden in the administration UI. */
package com.exalead.mercury.component.config.descriptor;

public class HiddenStringField extends StringField {
}
