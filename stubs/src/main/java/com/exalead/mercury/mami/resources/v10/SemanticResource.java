/* Stand-in for the CloudView management API (com.exalead.mercury.mami.resources.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.resources.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SemanticResource")
public class SemanticResource extends Resource {
    protected String tokenizationConfig;

    public String getTokenizationConfig() {
        return tokenizationConfig;
    }

    public void setTokenizationConfig(String value) {
        this.tokenizationConfig = value;
    }

    public SemanticResource withTokenizationConfig(String value) {
        this.tokenizationConfig = value;
        return this;
    }

    @Override
    public SemanticResource withName(String value) {
        super.withName(value);
        return this;
    }

    @Override
    public SemanticResource withType(String value) {
        super.withType(value);
        return this;
    }

    @Override
    public SemanticResource withDescription(String value) {
        super.withDescription(value);
        return this;
    }

    @Override
    public SemanticResource withApplicationId(String value) {
        super.withApplicationId(value);
        return this;
    }
}
