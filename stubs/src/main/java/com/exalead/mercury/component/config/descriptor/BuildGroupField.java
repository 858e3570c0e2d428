/* Stand-in for the CloudView component configuration descriptors (com.exalead.mercury.component.config.descriptor): a property naming a build group. */
package com.exalead.mercury.component.config.descriptor;

public class BuildGroupField extends Field {
}
