/* Stand-in for the CloudView analysis configuration beans (com.exalead.indexing.analysis.v10): bean kept as XML by the engine stand-in. */
package com.exalead.indexing.analysis.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
public class MappingConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    public List<ContextMapping> contextMapping = new ArrayList<>();
    protected List<PartMapping> partMapping = new ArrayList<>();
    protected List<AnnotationMapping> annotationMapping = new ArrayList<>();

    public List<ContextMapping> getContextMapping() {
        return contextMapping;
    }

    public List<PartMapping> getPartMapping() {
        return partMapping;
    }

    public List<AnnotationMapping> getAnnotationMapping() {
        return annotationMapping;
    }
}
