/* Stand-in for the CloudView management API (com.exalead.mercury.mami.convert.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.convert.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConvertDocumentProcessingSettings")
public class ConvertDocumentProcessingSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    protected boolean indexSingleContainersAsOneDocument;

    public void setIndexSingleContainersAsOneDocument(boolean value) {
        this.indexSingleContainersAsOneDocument = value;
    }
}
