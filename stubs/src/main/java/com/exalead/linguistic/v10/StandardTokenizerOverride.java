/* Stand-in for the CloudView linguistic configuration beans (com.exalead.linguistic.v10): bean kept as XML by the engine stand-in. */
package com.exalead.linguistic.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
public class StandardTokenizerOverride implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String toOverride;
    protected String type;

    public void setToOverride(String value) {
        this.toOverride = value;
    }

    public void setType(String value) {
        this.type = value;
    }
}
