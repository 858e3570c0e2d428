/* Stand-in for the CloudView component configuration annotations (com.exalead.config.bean): marks a property naming a connector, with the connectors it accepts. */
package com.exalead.config.bean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Connector {
    boolean allowSelf();

    boolean allowDeployed();

    boolean allowUndeployed();

    boolean allowManaged();

    boolean allowUnmanaged();

    boolean allowEmpty();

    String allowedClassId();

    String forbiddenClassId();
}
