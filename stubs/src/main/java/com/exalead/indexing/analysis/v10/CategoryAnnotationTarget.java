/* Stand-in for the CloudView analysis configuration beans (com.exalead.indexing.analysis.v10): bean kept as XML by the engine stand-in. */
package com.exalead.indexing.analysis.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class CategoryAnnotationTarget extends Target {
    private static final long serialVersionUID = 1L;

    protected String indexField;
    protected String root;

    public String getIndexField() {
        return indexField;
    }

    public CategoryAnnotationTarget withIndexField(String value) {
        this.indexField = value;
        return this;
    }

    public CategoryAnnotationTarget withRoot(String value) {
        this.root = value;
        return this;
    }
}
