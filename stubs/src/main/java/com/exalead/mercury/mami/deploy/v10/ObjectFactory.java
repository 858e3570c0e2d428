/* Stand-in for the CloudView management API (com.exalead.mercury.mami.deploy.v10): JAXB registry of the package, so that tools can unmarshal its XML files. */
package com.exalead.mercury.mami.deploy.v10;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    public BuildGroupConfigList createBuildGroupConfigList() {
        return new BuildGroupConfigList();
    }

    public BuildGroupConfig createBuildGroupConfig() {
        return new BuildGroupConfig();
    }

    public SetBuildGroupConfigList createSetBuildGroupConfigList() {
        return new SetBuildGroupConfigList();
    }

    public CloudviewDeploymentInternalConfig createCloudviewDeploymentInternalConfig() {
        return new CloudviewDeploymentInternalConfig();
    }

    public SearchInternalParameters createSearchInternalParameters() {
        return new SearchInternalParameters();
    }

    public SetCloudviewDeploymentInternalConfig createSetCloudviewDeploymentInternalConfig() {
        return new SetCloudviewDeploymentInternalConfig();
    }

    @XmlElementDecl(name = "BuildGroupConfigList")
    public JAXBElement<BuildGroupConfigList> createBuildGroupConfigListElement(BuildGroupConfigList value) {
        return new JAXBElement<>(new QName("BuildGroupConfigList"), BuildGroupConfigList.class, value);
    }
}
