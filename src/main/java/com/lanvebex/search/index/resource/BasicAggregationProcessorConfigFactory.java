package com.lanvebex.search.index.resource;

import com.lanvebex.search.index.processor.clazz.aggregation.MetaAggregationRuleConfig;

/**
 * Builds the configurations of the basic aggregation processor.
 */
public final class BasicAggregationProcessorConfigFactory {

    /**
     * @return the copy of the source meta to the target meta, all values, no prefix
     */
    public static MetaAggregationRuleConfig createMetaAggregationRuleConfig(String sourceMeta, String targetMeta, boolean onlyIfTargetEmpty) {
        // This shorthand copies every value (distinctValues false) and uses no prefix, since the
        // null prefix is stored as "".
        return createMetaAggregationRuleConfig(sourceMeta, targetMeta, onlyIfTargetEmpty, false, null);
    }

    /**
     * @param valuePrefix text put before each copied value, null or empty for none
     */
    public static MetaAggregationRuleConfig createMetaAggregationRuleConfig(String sourceMeta, String targetMeta, boolean onlyIfTargetEmpty,
            boolean distinctValues, String valuePrefix) {
        final MetaAggregationRuleConfig config = new MetaAggregationRuleConfig();
        config.setSourceMeta(sourceMeta);
        config.setTargetMeta(targetMeta);
        config.setOnlyIfTargetEmpty(onlyIfTargetEmpty);
        config.setDistinctValues(distinctValues);
        // A null prefix is stored as "" so that getValuePrefix never returns null and callers can
        // treat empty as none.
        config.setValuePrefix(valuePrefix == null ? "" : valuePrefix);
        return config;
    }

    private BasicAggregationProcessorConfigFactory() {
    }
}
