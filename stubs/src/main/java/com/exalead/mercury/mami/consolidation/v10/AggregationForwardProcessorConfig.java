/* Stand-in for the CloudView management API (com.exalead.mercury.mami.consolidation.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.consolidation.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AggregationForwardProcessorConfig")
public class AggregationForwardProcessorConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String pushAPIServer;

    public String getPushAPIServer() {
        return pushAPIServer;
    }

    public void setPushAPIServer(String value) {
        this.pushAPIServer = value;
    }
}
