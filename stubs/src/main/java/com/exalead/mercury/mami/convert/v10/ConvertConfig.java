/* Stand-in for the CloudView management API (com.exalead.mercury.mami.convert.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.convert.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConvertConfig")
public class ConvertConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String version;
    protected ConvertInternalSettings convertInternalSettings = new ConvertInternalSettings();
    protected ConvertDocumentProcessingSettings convertDocumentProcessingSettings = new ConvertDocumentProcessingSettings();

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    public ConvertInternalSettings getConvertInternalSettings() {
        return convertInternalSettings;
    }

    public ConvertDocumentProcessingSettings getConvertDocumentProcessingSettings() {
        return convertDocumentProcessingSettings;
    }
}
