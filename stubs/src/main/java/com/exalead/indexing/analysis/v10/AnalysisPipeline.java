/* Stand-in for the CloudView analysis configuration beans (com.exalead.indexing.analysis.v10): bean kept as XML by the engine stand-in. */
package com.exalead.indexing.analysis.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@XmlAccessorType(XmlAccessType.FIELD)
public class AnalysisPipeline implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String name;
    protected String tokenizationConfig;
    public List<DocumentProcessor> documentProcessor = new ArrayList<>();
    protected List<SemanticProcessor> semanticProcessor = new ArrayList<>();
    protected MappingConfiguration mappingConfiguration = new MappingConfiguration();

    public String getName() {
        return name;
    }

    public void setTokenizationConfig(String value) {
        this.tokenizationConfig = value;
    }

    public List<DocumentProcessor> getDocumentProcessor() {
        return documentProcessor;
    }

    public DocumentProcessor getDocumentProcessorByName(String name) {
        for (DocumentProcessor item : documentProcessor) {
            if (item != null && Objects.equals(item.getName(), name)) {
                return item;
            }
        }
        return null;
    }

    public boolean removeDocumentProcessorByName(String name) {
        return documentProcessor.removeIf(item -> item != null && Objects.equals(item.getName(), name));
    }

    public List<SemanticProcessor> getSemanticProcessor() {
        return semanticProcessor;
    }

    public MappingConfiguration getMappingConfiguration() {
        return mappingConfiguration;
    }
}
