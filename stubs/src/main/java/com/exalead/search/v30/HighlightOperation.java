/* Stand-in for the CloudView search configuration beans (com.exalead.search.v30): highlights the query terms in a meta. */
package com.exalead.search.v30;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HighlightOperation")
@XmlSeeAlso({ SnippetOperation.class })
public class HighlightOperation extends MetaSpecificOperation {

    private String analysisConfig;
    private String analysisPipeline;
    private String highlightFacetIds;
    private String highlightExtraPrefixHandlers;
    private Integer minNbWordsInRelevantSentence;
    private Integer maxBytesToProcess;
    private Integer maxConsecutiveSeparators;
    private String relaxAndNodesPolicy;
    private Boolean minimalPatternHighlight;

    @Override
    public HighlightOperation withName(String value) {
        super.withName(value);
        return this;
    }

    public HighlightOperation withAnalysisConfig(String value) {
        this.analysisConfig = value;
        return this;
    }

    public HighlightOperation withAnalysisPipeline(String value) {
        this.analysisPipeline = value;
        return this;
    }

    public HighlightOperation withHighlightFacetIds(String value) {
        this.highlightFacetIds = value;
        return this;
    }

    public HighlightOperation withHighlightExtraPrefixHandlers(String value) {
        this.highlightExtraPrefixHandlers = value;
        return this;
    }

    public HighlightOperation withMinNbWordsInRelevantSentence(int value) {
        this.minNbWordsInRelevantSentence = value;
        return this;
    }

    public HighlightOperation withMaxBytesToProcess(int value) {
        this.maxBytesToProcess = value;
        return this;
    }

    public HighlightOperation withMaxConsecutiveSeparators(int value) {
        this.maxConsecutiveSeparators = value;
        return this;
    }

    public HighlightOperation withRelaxAndNodesPolicy(String value) {
        this.relaxAndNodesPolicy = value;
        return this;
    }

    public HighlightOperation withMinimalPatternHighlight(boolean value) {
        this.minimalPatternHighlight = value;
        return this;
    }
}
