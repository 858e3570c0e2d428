/* Stand-in for the CloudView analysis configuration beans (com.exalead.indexing.analysis.v10): bean kept as XML by the engine stand-in. */
package com.exalead.indexing.analysis.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class OntologyMatcher extends SemanticProcessor {
    private static final long serialVersionUID = 1L;

    protected String contexts;
    protected String resourceFile;

    public OntologyMatcher withName(String value) {
        this.name = value;
        return this;
    }

    public OntologyMatcher withContexts(String value) {
        this.contexts = value;
        return this;
    }

    public OntologyMatcher withResourceFile(String value) {
        this.resourceFile = value;
        return this;
    }
}
