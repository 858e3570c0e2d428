/* Stand-in for the CloudView component configuration descriptors (com.exalead.mercury.component.config.descriptor): a property naming a security source, with the sources it accepts. */
package com.exalead.mercury.component.config.descriptor;

public class SecuritySourceField extends Field {
    public boolean includeSelf;
    public boolean allowDeployed;
    public boolean allowUndeployed;
    public boolean allowEmpty;
    public String allowedSecuritySourceClassId;
    public String forbiddenSecuritySourceClassId;
}
