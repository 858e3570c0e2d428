/* Stand-in for the CloudView management helpers (com.exalead.mercury.mami.helper.v10.core): edits the analysis
 * configurations of an AnalysisConfigList in place (document and semantic processors, context and annotation mappings and
 * their targets). */
package com.exalead.mercury.mami.helper.v10.core;

import com.exalead.indexing.analysis.v10.AnalysisConfig;
import com.exalead.indexing.analysis.v10.AnalysisConfigList;
import com.exalead.indexing.analysis.v10.AnalysisPipeline;
import com.exalead.indexing.analysis.v10.AnnotationMapping;
import com.exalead.indexing.analysis.v10.CategoryAnnotationTarget;
import com.exalead.indexing.analysis.v10.CategoryContentTarget;
import com.exalead.indexing.analysis.v10.ContextMapping;
import com.exalead.indexing.analysis.v10.CustomDocumentProcessor;
import com.exalead.indexing.analysis.v10.DictionaryTarget;
import com.exalead.indexing.analysis.v10.DocumentProcessor;
import com.exalead.indexing.analysis.v10.MappingConfiguration;
import com.exalead.indexing.analysis.v10.OntologyMatcher;
import com.exalead.indexing.analysis.v10.SemanticProcessor;
import com.exalead.indexing.analysis.v10.StandardContentTarget;
import com.exalead.indexing.analysis.v10.Target;

import java.util.List;
import java.util.Objects;

public class AnalysisConfigListHelper {
    private static final String SPLIT_VALUES_CLASS_ID = "com.exalead.indexing.analysis.processors.SplitValues";

    private final AnalysisConfigList analysisConfigList;

    public AnalysisConfigListHelper(AnalysisConfigList analysisConfigList) {
        this.analysisConfigList = analysisConfigList;
    }

    /** The analysis configuration of this name, or null. */
    public AnalysisConfig getAnalysisConfig(String name) {
        return analysisConfigList.getAnalysisConfigByName(name);
    }

    /** The pipeline of this name in that analysis configuration; fails when either is missing. */
    public AnalysisPipeline getAnalysisPipeline(String analysisConfigName, String pipelineName) {
        AnalysisConfig config = getAnalysisConfig(analysisConfigName);
        if (config == null) {
            throw new IllegalArgumentException("No analysis configuration named " + analysisConfigName);
        }
        AnalysisPipeline pipeline = config.getAnalysisPipelineByName(pipelineName);
        if (pipeline == null) {
            throw new IllegalArgumentException("No analysis pipeline named " + pipelineName + " in " + analysisConfigName);
        }
        return pipeline;
    }

    public MappingConfiguration getMappingConfiguration(String analysisConfigName, String pipelineName) {
        return getAnalysisPipeline(analysisConfigName, pipelineName).getMappingConfiguration();
    }

    public boolean hasDocumentProcessor(String analysisConfigName, String pipelineName, String processorName) {
        return getAnalysisPipeline(analysisConfigName, pipelineName).getDocumentProcessorByName(processorName) != null;
    }

    public void addDocumentProcessor(String analysisConfigName, String pipelineName, DocumentProcessor processor) {
        getAnalysisPipeline(analysisConfigName, pipelineName).getDocumentProcessor().add(processor);
    }

    /**
     * Adds the document processor that splits the values of one meta into another meta at a separator. The stand-in
     * keeps the processor by name and class; the engine stand-in does not run analysis processors.
     */
    public void addSplitValues(String analysisConfigName, String pipelineName, String processorName, String sourceMeta,
            String targetMeta, String separator) {
        CustomDocumentProcessor processor = new CustomDocumentProcessor();
        processor.setName(processorName);
        processor.setClassId(SPLIT_VALUES_CLASS_ID);
        addDocumentProcessor(analysisConfigName, pipelineName, processor);
    }

    /** The semantic processor of this name, or null. */
    public SemanticProcessor getSemanticProcessor(String analysisConfigName, String pipelineName, String processorName) {
        for (SemanticProcessor processor : getAnalysisPipeline(analysisConfigName, pipelineName).getSemanticProcessor()) {
            if (processor != null && Objects.equals(processor.getName(), processorName)) {
                return processor;
            }
        }
        return null;
    }

    public void addSemanticProcessor(String analysisConfigName, String pipelineName, SemanticProcessor processor) {
        getAnalysisPipeline(analysisConfigName, pipelineName).getSemanticProcessor().add(processor);
    }

    /** Adds the semantic processor that matches the words of the contexts against an ontology (resource file). */
    public void addOntologyMatcher(String analysisConfigName, String pipelineName, String processorName, String contexts,
            String resourceFile) {
        addSemanticProcessor(analysisConfigName, pipelineName,
                new OntologyMatcher().withName(processorName).withContexts(contexts).withResourceFile(resourceFile));
    }

    /**
     * Feeds the annotation into a category tree below the given root, in the given index field, creating the annotation
     * mapping if needed. The stand-in keeps the index field and the root; scores, form and the other options are not kept.
     */
    public void addCategoryAnnotationTarget(String analysisConfigName, String pipelineName, String annotation, String indexField,
            boolean addToText, long minScore, long maxScore, String form, String root, boolean withAncestors, boolean leafOnly,
            boolean cleanupContent) {
        List<AnnotationMapping> mappings = getMappingConfiguration(analysisConfigName, pipelineName).getAnnotationMapping();
        AnnotationMapping mapping = null;
        for (AnnotationMapping candidate : mappings) {
            if (Objects.equals(candidate.getName(), annotation)) {
                mapping = candidate;
            }
        }
        if (mapping == null) {
            mapping = new AnnotationMapping().withName(annotation);
            mappings.add(mapping);
        }
        for (Target target : mapping.getTarget()) {
            if (target instanceof CategoryAnnotationTarget
                    && Objects.equals(((CategoryAnnotationTarget) target).getIndexField(), indexField)) {
                return;
            }
        }
        mapping.getTarget().add(new CategoryAnnotationTarget().withIndexField(indexField).withRoot(root));
    }

    public boolean hasContextMapping(String analysisConfigName, String pipelineName, String contextName) {
        return findContextMapping(getMappingConfiguration(analysisConfigName, pipelineName), contextName) != null;
    }

    /**
     * The context mapping of this name. When there is none, a new one (with the given tokenization and semantic flag)
     * is added to the mapping configuration if {@code create} is set, else null is answered. The two last options are
     * not kept by the stand-in.
     */
    public ContextMapping getContextMapping(String analysisConfigName, String pipelineName, String contextName, boolean create,
            String tokenizationConfig, boolean semantic, boolean option1, boolean option2) {
        MappingConfiguration mapping = getMappingConfiguration(analysisConfigName, pipelineName);
        ContextMapping contextMapping = findContextMapping(mapping, contextName);
        if (contextMapping == null && create) {
            contextMapping = new ContextMapping();
            contextMapping.setName(contextName);
            if (tokenizationConfig != null) {
                contextMapping.setTokenizationConfig(tokenizationConfig);
            }
            contextMapping.setSemantic(semantic);
            mapping.getContextMapping().add(contextMapping);
        }
        return contextMapping;
    }

    /**
     * Maps the context to the given index field (a standard content target), creating the context mapping if needed.
     * The stand-in keeps the index field of the target; the text-processing options are not kept.
     */
    public void addStandardContentTarget(String analysisConfigName, String pipelineName, String contextName, boolean dynamic,
            String indexField, boolean addToText, int morphology, long lemmatization, boolean stopWords, String prefix,
            boolean splitting, boolean spelling, boolean autoLookup, boolean redundancy, String configName, boolean positions,
            boolean semantic, boolean option) {
        ContextMapping contextMapping = getContextMapping(analysisConfigName, pipelineName, contextName, true, null, semantic,
                false, false);
        for (Target target : contextMapping.getTarget()) {
            if (target instanceof StandardContentTarget
                    && Objects.equals(((StandardContentTarget) target).getIndexField(), indexField)) {
                return;
            }
        }
        contextMapping.getTarget().add(makeStandardContentTarget(indexField, addToText, morphology, (int) lemmatization,
                stopWords, prefix, splitting, spelling, autoLookup, redundancy));
    }

    private static ContextMapping findContextMapping(MappingConfiguration mapping, String contextName) {
        for (ContextMapping contextMapping : mapping.getContextMapping()) {
            if (contextMapping != null && Objects.equals(contextMapping.getName(), contextName)) {
                return contextMapping;
            }
        }
        return null;
    }

    /** A target that indexes the context into the given field (the text-processing options are not kept). */
    public static StandardContentTarget makeStandardContentTarget(String indexField, boolean addToText, int morphology,
            int lemmatization, boolean stopWords, String prefix, boolean splitting, boolean spelling, boolean autoLookup,
            boolean redundancy) {
        StandardContentTarget target = new StandardContentTarget();
        target.setIndexField(indexField);
        return target;
    }

    /** A target that feeds the context into a category tree below the given root (depths and form are not kept). */
    public static CategoryContentTarget makeCategoryContentTarget(String indexField, boolean addToText, int minDepth, int maxDepth,
            String root, WordDisplayForm form, boolean withAncestors, boolean cleanupContent) {
        CategoryContentTarget target = new CategoryContentTarget();
        target.setIndexField(indexField);
        target.setRoot(root);
        target.setCleanupContent(cleanupContent);
        return target;
    }

    /** Adds a target that feeds the words of the context into the given dictionary (null: the default one). */
    public static void addDictionaryTarget(ContextMapping contextMapping, String dictionaryName, boolean addWords, boolean option1,
            boolean option2, boolean option3) {
        DictionaryTarget target = new DictionaryTarget();
        target.setDictionaryName(dictionaryName);
        contextMapping.getTarget().add(target);
    }
}
