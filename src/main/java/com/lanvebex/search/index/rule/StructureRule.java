package com.lanvebex.search.index.rule;

import com.exalead.mercury.mami.consolidation.v10.CustomJavaAggregationProcessor;
import com.exalead.mercury.mami.consolidation.v10.CustomJavaTransformationProcessor;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A rule run by the consolidation server (SDC) on the documents pushed by the indexer.
 */
public abstract class StructureRule {

    /**
     * When the rule is run.
     */
    public enum RuleContext {
        /**
         * This is the only context, so every rule runs on creation and update.
         */
        CREATE_UPDATE
    }

    /**
     * How the rule is written.
     */
    public enum MimeType {
        JAVA("text/x-java"),
        JSON("application/json");

        private final String mimeType;

        MimeType(String mimeType) {
            this.mimeType = mimeType;
        }

        /**
         * This returns the MIME string, such as "text/x-java", not the constant name, so string
         * concatenation and String.valueOf give the MIME type.
         */
        @Override
        public String toString() {
            return mimeType;
        }
    }

    private final String name;
    private final RuleContext ruleContext;
    private final MimeType mimeType;

    protected StructureRule(String name, RuleContext ruleContext, MimeType mimeType) {
        this.name = name;
        this.ruleContext = ruleContext;
        this.mimeType = mimeType;
    }

    public String getName() {
        return name;
    }

    public RuleContext getRuleContext() {
        return ruleContext;
    }

    public MimeType getMimeType() {
        return mimeType;
    }

    /**
     * A declarative rule: on the documents of the processed node types, follow the graph matching
     * expression and copy metas of the reached documents (source name) to the processed document
     * (target name); constant metas are set as they are.
     */
    public static class SDCRule extends StructureRule {

        private final Set<String> processedTypes;
        private final String graphMatchingExpression;
        private final Map<String, String> metas = new LinkedHashMap<>();
        private final Map<String, String> constantMetas = new LinkedHashMap<>();

        public SDCRule(String name, RuleContext ruleContext, MimeType mimeType, Collection<String> processedTypes,
                String graphMatchingExpression) {
            super(name, ruleContext, mimeType);
            // The types are copied into a LinkedHashSet, which keeps the caller's order and drops
            // duplicates. Later changes to the passed collection do not show through. A null
            // collection throws a NullPointerException.
            this.processedTypes = Collections.unmodifiableSet(new LinkedHashSet<>(processedTypes));
            // A null expression is stored as "", so getGraphMatchingExpression never returns null.
            this.graphMatchingExpression = graphMatchingExpression == null ? "" : graphMatchingExpression;
        }

        public SDCRule addMeta(String sourceMeta, String targetMeta) {
            // The map is keyed by target, the reverse of the argument order. Adding the same
            // target again keeps only the last source, while one source may feed several targets.
            metas.put(targetMeta, sourceMeta);
            return this;
        }

        public SDCRule addConstantMeta(String targetMeta, String value) {
            // Adding the same target again keeps only the last value.
            constantMetas.put(targetMeta, value);
            return this;
        }

        public Set<String> getProcessedTypes() {
            return processedTypes;
        }

        /**
         * @return the path from the processed document to the documents holding the source metas, empty
         * when they are read on the processed document itself
         */
        public String getGraphMatchingExpression() {
            return graphMatchingExpression;
        }

        /**
         * @return source meta name per target meta name
         */
        public Map<String, String> getMetas() {
            // This is a read-only view of the live map, so metas added afterwards show through.
            return Collections.unmodifiableMap(metas);
        }

        /**
         * @return value per target meta name
         */
        public Map<String, String> getConstantMetas() {
            return Collections.unmodifiableMap(constantMetas);
        }
    }

    /**
     * A rule implemented by a Java processor class deployed in the consolidation server.
     */
    public static class SDCJavaRule extends StructureRule {

        private final String className;
        private final String code;

        public SDCJavaRule(String name, String className, RuleContext ruleContext, MimeType mimeType) {
            this(name, className, ruleContext, mimeType, "");
        }

        /**
         * @param code the source of the processor when it is not deployed as a class, empty otherwise
         */
        public SDCJavaRule(String name, String className, RuleContext ruleContext, MimeType mimeType, String code) {
            super(name, ruleContext, mimeType);
            this.className = className;
            // A null code is stored as "", so getCode never returns null.
            this.code = code == null ? "" : code;
        }

        public String getClassName() {
            return className;
        }

        public String getCode() {
            return code;
        }

        /**
         * @return a new aggregation processor configuration running this rule
         */
        public CustomJavaAggregationProcessor getAggProcConfig() {
            // Each call builds a new object with only the name and class id set.
            final CustomJavaAggregationProcessor config = new CustomJavaAggregationProcessor();
            config.setName(getName());
            config.setClassId(className);
            return config;
        }

        /**
         * @return a new transformation processor configuration running this rule
         */
        public CustomJavaTransformationProcessor getTransProcConfig() {
            final CustomJavaTransformationProcessor config = new CustomJavaTransformationProcessor();
            config.setName(getName());
            config.setClassId(className);
            return config;
        }
    }
}
