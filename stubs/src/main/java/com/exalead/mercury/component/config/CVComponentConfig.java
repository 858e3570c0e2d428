/* Stand-in for the CloudView component framework (com.exalead.mercury.component.config): marks a class as the configuration of a component. */
package com.exalead.mercury.component.config;

public interface CVComponentConfig {
}
