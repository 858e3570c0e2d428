/* Stand-in for the CloudView management API (com.exalead.mercury.mami.search.v20): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.search.v20;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PatternsExpansionConfig")
public class PatternsExpansionConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    protected int minPrefixSize;
    protected int minSuffixSize;

    public PatternsExpansionConfig withMinPrefixSize(int value) {
        this.minPrefixSize = value;
        return this;
    }

    public PatternsExpansionConfig withMinSuffixSize(int value) {
        this.minSuffixSize = value;
        return this;
    }
}
