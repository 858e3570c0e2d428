/* Stand-in for the CloudView management API (com.exalead.mercury.mami.convert.v10): request to a manager. */
package com.exalead.mercury.mami.convert.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SetConvertConfig")
public class SetConvertConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    protected ConvertConfig convertConfig;

    public ConvertConfig getConvertConfig() {
        return convertConfig;
    }

    public void setConvertConfig(ConvertConfig value) {
        this.convertConfig = value;
    }

    public SetConvertConfig withConvertConfig(ConvertConfig value) {
        this.convertConfig = value;
        return this;
    }
}
