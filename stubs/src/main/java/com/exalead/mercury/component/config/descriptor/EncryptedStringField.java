/* Stand-in for the CloudView component configuration descriptors (com.exalead.mercury.component.config.descriptor): a text property stored encrypted. */
package com.exalead.mercury.component.config.descriptor;

public class EncryptedStringField extends StringField {
}
