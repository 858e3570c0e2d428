/* Stand-in for the CloudView management API (com.exalead.mercury.mami.deploy.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.deploy.v10;

import exa.bee.deploy.v10.ProcessInternalConfig;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CloudviewDeploymentInternalConfig")
public class CloudviewDeploymentInternalConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    public List<ProcessInternalConfig> processInternalConfig = new ArrayList<>();
    public SearchInternalParameters searchInternalParameters = new SearchInternalParameters();

    public List<ProcessInternalConfig> getProcessInternalConfig() {
        return processInternalConfig;
    }
}
