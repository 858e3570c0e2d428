/* Stand-in for the CloudView search configuration beans (com.exalead.search.v30): cuts a meta down to a summary around the query terms. */
package com.exalead.search.v30;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SnippetOperation")
public class SnippetOperation extends HighlightOperation {

    private Integer minLength;
    private Integer maxLength;
    private Integer maxSentenceSegmentLength;
    private Integer maxSentenceSegments;
    private Boolean removeDuplicateSegments;
    private Boolean splitOnSentences;
    private Boolean highlight;
    private String ifMetasMatch;

    @Override
    public SnippetOperation withName(String value) {
        super.withName(value);
        return this;
    }

    @Override
    public SnippetOperation withAnalysisConfig(String value) {
        super.withAnalysisConfig(value);
        return this;
    }

    @Override
    public SnippetOperation withAnalysisPipeline(String value) {
        super.withAnalysisPipeline(value);
        return this;
    }

    @Override
    public SnippetOperation withHighlightFacetIds(String value) {
        super.withHighlightFacetIds(value);
        return this;
    }

    @Override
    public SnippetOperation withHighlightExtraPrefixHandlers(String value) {
        super.withHighlightExtraPrefixHandlers(value);
        return this;
    }

    @Override
    public SnippetOperation withMinNbWordsInRelevantSentence(int value) {
        super.withMinNbWordsInRelevantSentence(value);
        return this;
    }

    @Override
    public SnippetOperation withMaxBytesToProcess(int value) {
        super.withMaxBytesToProcess(value);
        return this;
    }

    @Override
    public SnippetOperation withMaxConsecutiveSeparators(int value) {
        super.withMaxConsecutiveSeparators(value);
        return this;
    }

    @Override
    public SnippetOperation withRelaxAndNodesPolicy(String value) {
        super.withRelaxAndNodesPolicy(value);
        return this;
    }

    @Override
    public SnippetOperation withMinimalPatternHighlight(boolean value) {
        super.withMinimalPatternHighlight(value);
        return this;
    }

    public SnippetOperation withMinLength(int value) {
        this.minLength = value;
        return this;
    }

    public SnippetOperation withMaxLength(int value) {
        this.maxLength = value;
        return this;
    }

    public SnippetOperation withMaxSentenceSegmentLength(int value) {
        this.maxSentenceSegmentLength = value;
        return this;
    }

    public SnippetOperation withMaxSentenceSegments(int value) {
        this.maxSentenceSegments = value;
        return this;
    }

    public SnippetOperation withRemoveDuplicateSegments(boolean value) {
        this.removeDuplicateSegments = value;
        return this;
    }

    public SnippetOperation withSplitOnSentences(boolean value) {
        this.splitOnSentences = value;
        return this;
    }

    public SnippetOperation withHighlight(boolean value) {
        this.highlight = value;
        return this;
    }

    public SnippetOperation withIfMetasMatch(String value) {
        this.ifMetasMatch = value;
        return this;
    }
}
