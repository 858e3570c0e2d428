/* Stand-in for the CloudView component configuration annotations (com.exalead.config.bean): one possible value of an enumerated property. */
package com.exalead.config.bean;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface PossibleValueType {
    String value();

    String description();
}
