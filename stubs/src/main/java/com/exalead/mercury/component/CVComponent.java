/* Stand-in for the CloudView component framework (com.exalead.mercury.component): marks a class as a pluggable CloudView component. */
package com.exalead.mercury.component;

public interface CVComponent {
}
