package com.lanvebex.search.index.processor.clazz.aggregation;

/**
 * Copy of a meta of the reached documents (source) to the processed document (target).
 */
public class MetaAggregationRuleConfig {

    /**
     * Fields start empty rather than null. The factory keeps valuePrefix non-null by storing a
     * null prefix as "".
     */
    private String sourceMeta = "";
    private String targetMeta = "";
    private boolean onlyIfTargetEmpty;
    private boolean distinctValues;
    /**
     * An empty prefix means values are copied without a prefix.
     */
    private String valuePrefix = "";

    public String getSourceMeta() {
        return sourceMeta;
    }

    public void setSourceMeta(String sourceMeta) {
        this.sourceMeta = sourceMeta;
    }

    public String getTargetMeta() {
        return targetMeta;
    }

    public void setTargetMeta(String targetMeta) {
        this.targetMeta = targetMeta;
    }

    /**
     * @return whether the values are copied only when the processed document has no value for the target meta
     */
    public boolean isOnlyIfTargetEmpty() {
        return onlyIfTargetEmpty;
    }

    public void setOnlyIfTargetEmpty(boolean onlyIfTargetEmpty) {
        this.onlyIfTargetEmpty = onlyIfTargetEmpty;
    }

    /**
     * @return whether a value already held by the target meta is not copied again
     */
    public boolean isDistinctValues() {
        return distinctValues;
    }

    public void setDistinctValues(boolean distinctValues) {
        this.distinctValues = distinctValues;
    }

    /**
     * @return text put before each copied value (a category path for tags), empty for none
     */
    public String getValuePrefix() {
        return valuePrefix;
    }

    public void setValuePrefix(String valuePrefix) {
        this.valuePrefix = valuePrefix;
    }
}
