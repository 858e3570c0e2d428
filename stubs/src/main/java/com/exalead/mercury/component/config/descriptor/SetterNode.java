/* Stand-in for the CloudView component configuration descriptors (com.exalead.mercury.component.config.descriptor): a property whose value is a bean described by its setters. */
package com.exalead.mercury.component.config.descriptor;

public class SetterNode extends Node {
}
