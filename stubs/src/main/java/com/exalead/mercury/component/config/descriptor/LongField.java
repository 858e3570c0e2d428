/* Stand-in for the CloudView component configuration descriptors (com.exalead.mercury.component.config.descriptor): an integer property. */
package com.exalead.mercury.component.config.descriptor;

public class LongField extends Field {
}
