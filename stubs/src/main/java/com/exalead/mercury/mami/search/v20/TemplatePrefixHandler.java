/* Stand-in for the CloudView management API (com.exalead.mercury.mami.search.v20): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.search.v20;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TemplatePrefixHandler")
public class TemplatePrefixHandler extends QueryPrefixHandler {
    protected String template;

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String value) {
        this.template = value;
    }

    public TemplatePrefixHandler withTemplate(String value) {
        this.template = value;
        return this;
    }

    @Override
    public TemplatePrefixHandler withName(String value) {
        super.withName(value);
        return this;
    }

    @Override
    public TemplatePrefixHandler withAliases(String value) {
        super.withAliases(value);
        return this;
    }

    @Override
    public TemplatePrefixHandler withDataModelState(String value) {
        super.withDataModelState(value);
        return this;
    }

    @Override
    public TemplatePrefixHandler withTokenizationConfig(String value) {
        super.withTokenizationConfig(value);
        return this;
    }
}
