package com.lanvebex.search.index.processor.clazz.aggregation;

/**
 * One aggregation rule: follow the graph matching expression from the processed document and copy metas
 * (and, if asked, the parts) of the reached documents to it.
 */
public class AggregationRuleConfig {

    /**
     * Fields start empty rather than null, so the getters return non-null values unless a setter
     * is given null.
     */
    private String graphMatchingExpression = "";
    private boolean copyParts;
    private MetaAggregationRuleConfig[] metaRules = new MetaAggregationRuleConfig[0];

    public String getGraphMatchingExpression() {
        return graphMatchingExpression;
    }

    public void setGraphMatchingExpression(String graphMatchingExpression) {
        this.graphMatchingExpression = graphMatchingExpression;
    }

    public boolean isCopyParts() {
        return copyParts;
    }

    public void setCopyParts(boolean copyParts) {
        this.copyParts = copyParts;
    }

    public MetaAggregationRuleConfig[] getMetaRules() {
        return metaRules;
    }

    /**
     * The array is stored as passed, not copied, so later changes made by the caller show through.
     */
    public void setMetaRules(MetaAggregationRuleConfig[] metaRules) {
        this.metaRules = metaRules;
    }
}
