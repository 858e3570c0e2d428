/* Stand-in for the CloudView component configuration descriptors (com.exalead.mercury.component.config.descriptor): a boolean property. */
package com.exalead.mercury.component.config.descriptor;

public class BooleanField extends Field {
}
