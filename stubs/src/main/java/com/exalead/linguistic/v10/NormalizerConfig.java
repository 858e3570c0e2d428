/* Stand-in for the CloudView linguistic configuration beans (com.exalead.linguistic.v10): bean kept as XML by the engine stand-in. */
package com.exalead.linguistic.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
public class NormalizerConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    protected boolean useNormalizationExceptions;

    public void setUseNormalizationExceptions(boolean value) {
        this.useNormalizationExceptions = value;
    }
}
