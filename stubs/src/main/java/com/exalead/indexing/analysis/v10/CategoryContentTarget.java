/* Stand-in for the CloudView analysis configuration beans (com.exalead.indexing.analysis.v10): bean kept as XML by the engine stand-in. */
package com.exalead.indexing.analysis.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class CategoryContentTarget extends Target {
    private static final long serialVersionUID = 1L;

    protected String indexField;
    protected String root;
    protected boolean cleanupContent = true;

    public void setIndexField(String value) {
        this.indexField = value;
    }

    public void setRoot(String value) {
        this.root = value;
    }

    public void setCleanupContent(boolean value) {
        this.cleanupContent = value;
    }
}
