/* Stand-in for the CloudView analysis configuration beans (com.exalead.indexing.analysis.v10): bean kept as XML by the engine stand-in. */
package com.exalead.indexing.analysis.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
public class AnnotationMapping implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String name;
    protected String context;
    protected boolean patternMatch;
    protected List<Target> target = new ArrayList<>();

    public String getName() {
        return name;
    }

    public AnnotationMapping withName(String value) {
        this.name = value;
        return this;
    }

    public AnnotationMapping withContext(String value) {
        this.context = value;
        return this;
    }

    public AnnotationMapping withPatternMatch(boolean value) {
        this.patternMatch = value;
        return this;
    }

    public List<Target> getTarget() {
        return target;
    }
}
