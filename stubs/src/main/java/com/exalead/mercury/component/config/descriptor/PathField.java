/* Stand-in for the CloudView component configuration descriptors (com.exalead.mercury.component.config.descriptor): a property naming a file path. */
package com.exalead.mercury.component.config.descriptor;

public class PathField extends Field {
}
