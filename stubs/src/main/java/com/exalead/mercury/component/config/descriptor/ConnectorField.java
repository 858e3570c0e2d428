/* Stand-in for the CloudView component configuration descriptors (com.exalead.mercury.component.config.descriptor): a property naming a connector, with the connectors it accepts. */
package com.exalead.mercury.component.config.descriptor;

public class ConnectorField extends Field {
    public boolean includeSelf;
    public boolean allowDeployed;
    public boolean allowUndeployed;
    public boolean allowManaged;
    public boolean allowUnmanaged;
    public boolean allowEmpty;
    public String allowedConnectorClassId;
    public String forbiddenConnectorClassId;
}
