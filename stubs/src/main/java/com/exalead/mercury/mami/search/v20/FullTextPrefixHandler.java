/* Stand-in for the CloudView management API (com.exalead.mercury.mami.search.v20): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.search.v20;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FullTextPrefixHandler")
public class FullTextPrefixHandler extends TextPrefixHandler {
    protected String forcedDynamicMetaName;
    protected boolean patternSearch;
    protected int patternMaxMatches;
    protected boolean semanticContent;
    protected MatchingMode matchingMode;

    public void setMatchingMode(MatchingMode value) {
        this.matchingMode = value;
    }

    public FullTextPrefixHandler withForcedDynamicMetaName(String value) {
        this.forcedDynamicMetaName = value;
        return this;
    }

    public FullTextPrefixHandler withPatternSearch(boolean value) {
        this.patternSearch = value;
        return this;
    }

    public FullTextPrefixHandler withPatternMaxMatches(int value) {
        this.patternMaxMatches = value;
        return this;
    }

    public FullTextPrefixHandler withSemanticContent(boolean value) {
        this.semanticContent = value;
        return this;
    }

    public FullTextPrefixHandler withMatchingMode(MatchingMode value) {
        this.matchingMode = value;
        return this;
    }

    /** The mode by its name, e.g. "lowercase". */
    public FullTextPrefixHandler withMatchingMode(String value) {
        return withMatchingMode(value == null ? null : MatchingMode.valueOf(value.toUpperCase(java.util.Locale.ROOT)));
    }

    @Override
    public FullTextPrefixHandler withName(String value) {
        super.withName(value);
        return this;
    }

    @Override
    public FullTextPrefixHandler withAliases(String value) {
        super.withAliases(value);
        return this;
    }

    @Override
    public FullTextPrefixHandler withDataModelState(String value) {
        super.withDataModelState(value);
        return this;
    }

    @Override
    public FullTextPrefixHandler withTokenizationConfig(String value) {
        super.withTokenizationConfig(value);
        return this;
    }

    @Override
    public FullTextPrefixHandler withIndexFields(String value) {
        super.withIndexFields(value);
        return this;
    }

    @Override
    public FullTextPrefixHandler withIndexFieldWeights(String value) {
        super.withIndexFieldWeights(value);
        return this;
    }

    @Override
    public FullTextPrefixHandler withDictionaryName(String value) {
        super.withDictionaryName(value);
        return this;
    }

    public enum MatchingMode {
        EXACT, LOWERCASE, LEMMA, NORMALIZED
    }
}
