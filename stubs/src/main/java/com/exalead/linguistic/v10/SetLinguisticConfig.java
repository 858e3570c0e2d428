/* Stand-in for the CloudView linguistic configuration beans (com.exalead.linguistic.v10): request of LinguisticManager.setLinguisticConfig. */
package com.exalead.linguistic.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
public class SetLinguisticConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    protected LinguisticConfig linguisticConfig;

    public LinguisticConfig getLinguisticConfig() {
        return linguisticConfig;
    }

    public void setLinguisticConfig(LinguisticConfig value) {
        this.linguisticConfig = value;
    }

    public SetLinguisticConfig withLinguisticConfig(LinguisticConfig value) {
        this.linguisticConfig = value;
        return this;
    }
}
