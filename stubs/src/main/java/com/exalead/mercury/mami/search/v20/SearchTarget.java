/* Stand-in for the CloudView management API (com.exalead.mercury.mami.search.v20): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.search.v20;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchTarget")
@XmlSeeAlso({SimpleSearchTarget.class})
public class SearchTarget implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String targetName;

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String value) {
        this.targetName = value;
    }
}
