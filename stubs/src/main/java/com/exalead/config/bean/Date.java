/* Stand-in for the CloudView component configuration annotations (com.exalead.config.bean): marks a date property with its format. */
package com.exalead.config.bean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Date {
    String format();
}
