/* Stand-in for the CloudView component configuration annotations (com.exalead.config.bean): marks a property naming a security source, with the sources it accepts. */
package com.exalead.config.bean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface SecuritySource {
    boolean allowSelf();

    boolean allowDeployed();

    boolean allowUndeployed();

    boolean allowEmpty();

    String allowedClassId();

    String forbiddenClassId();
}
