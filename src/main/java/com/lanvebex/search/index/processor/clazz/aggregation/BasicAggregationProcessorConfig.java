package com.lanvebex.search.index.processor.clazz.aggregation;

/**
 * Configuration of the basic aggregation processor of the consolidation server: on the documents of the
 * processed types, run the aggregation rules.
 */
public class BasicAggregationProcessorConfig {

    /**
     * Fields start empty rather than null. The setters store the arrays they are given without
     * copying them.
     */
    private String[] processedDocumentTypes = new String[0];
    private boolean verbose;
    private AggregationRuleConfig[] aggregationRules = new AggregationRuleConfig[0];

    public String[] getProcessedDocumentTypes() {
        return processedDocumentTypes;
    }

    public void setProcessedDocumentTypes(String[] processedDocumentTypes) {
        this.processedDocumentTypes = processedDocumentTypes;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public AggregationRuleConfig[] getAggregationRules() {
        return aggregationRules;
    }

    public void setAggregationRules(AggregationRuleConfig[] aggregationRules) {
        this.aggregationRules = aggregationRules;
    }
}
