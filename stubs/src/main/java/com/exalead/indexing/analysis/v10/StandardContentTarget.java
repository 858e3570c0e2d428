/* Stand-in for the CloudView analysis configuration beans (com.exalead.indexing.analysis.v10): bean kept as XML by the engine stand-in. */
package com.exalead.indexing.analysis.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class StandardContentTarget extends Target {
    private static final long serialVersionUID = 1L;

    protected String indexField;
    protected boolean prefixWithContext;

    public String getIndexField() {
        return indexField;
    }

    public void setIndexField(String value) {
        this.indexField = value;
    }

    public void setPrefixWithContext(boolean value) {
        this.prefixWithContext = value;
    }
}
