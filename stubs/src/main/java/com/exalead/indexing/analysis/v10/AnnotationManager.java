/* Stand-in for the CloudView analysis configuration beans (com.exalead.indexing.analysis.v10): bean kept as XML by the engine stand-in. */
package com.exalead.indexing.analysis.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class AnnotationManager extends SemanticProcessor {
    private static final long serialVersionUID = 1L;

    protected String resourceFile;
    protected boolean disabled;

    public AnnotationManager withName(String value) {
        this.name = value;
        return this;
    }

    public AnnotationManager withResourceFile(String value) {
        this.resourceFile = value;
        return this;
    }

    public AnnotationManager withDisabled(boolean value) {
        this.disabled = value;
        return this;
    }
}
