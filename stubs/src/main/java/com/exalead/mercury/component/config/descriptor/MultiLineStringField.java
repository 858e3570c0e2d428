/* Stand-in for the CloudView component configuration descriptors (com.exalead.mercury.component.config.descriptor): a multi-line text property. */
package com.exalead.mercury.component.config.descriptor;

public class MultiLineStringField extends StringField {
}
