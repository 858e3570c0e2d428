/* Stand-in for the CloudView management API (com.exalead.mercury.mami.master.v10): JAXB registry of the package, so that tools can unmarshal its XML files. */
package com.exalead.mercury.mami.master.v10;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    public SchedulingConfig createSchedulingConfig() {
        return new SchedulingConfig();
    }

    public JobConfigGroup createJobConfigGroup() {
        return new JobConfigGroup();
    }

    public TriggerConfigGroup createTriggerConfigGroup() {
        return new TriggerConfigGroup();
    }

    public SetSchedulingConfig createSetSchedulingConfig() {
        return new SetSchedulingConfig();
    }

    public ProductSecurity createProductSecurity() {
        return new ProductSecurity();
    }

    public SetProductSecurity createSetProductSecurity() {
        return new SetProductSecurity();
    }

    public ApplyConfiguration createApplyConfiguration() {
        return new ApplyConfiguration();
    }

    public ApplyConfigurationResponse createApplyConfigurationResponse() {
        return new ApplyConfigurationResponse();
    }

    public DeleteVersionsBefore createDeleteVersionsBefore() {
        return new DeleteVersionsBefore();
    }

    @XmlElementDecl(name = "SchedulingConfig")
    public JAXBElement<SchedulingConfig> createSchedulingConfigElement(SchedulingConfig value) {
        return new JAXBElement<>(new QName("SchedulingConfig"), SchedulingConfig.class, value);
    }
}
