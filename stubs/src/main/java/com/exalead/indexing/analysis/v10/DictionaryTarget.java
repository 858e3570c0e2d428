/* Stand-in for the CloudView analysis configuration beans (com.exalead.indexing.analysis.v10): bean kept as XML by the engine stand-in. */
package com.exalead.indexing.analysis.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class DictionaryTarget extends Target {
    private static final long serialVersionUID = 1L;

    /** The dictionary fed with the words of the context; null for the default one. */
    protected String dictionaryName;

    public void setDictionaryName(String value) {
        this.dictionaryName = value;
    }
}
