/*
 * Gathers the names under which the indexing deploys processors in CloudView, their fully
 * qualified class names, the rule and dictionary files they read, and the SDC codes that select
 * them. Each processor enum pairs a deploy name with a class name built by prefixing the shared
 * processor package. The static block runs once when the class is loaded. It fills three read-only
 * maps keyed by SDC code string: transformation processor lists, a single aggregation processor
 * per code, and basic aggregation configurations built by createPersonNamesConfig. Lookups in
 * these maps and in the fromName methods compare strings exactly, so keys must match getCode and
 * getName values case for case.
 */
package com.lanvebex.search.index.resource;

import com.lanvebex.search.index.processor.clazz.aggregation.AggregationRuleConfig;
import com.lanvebex.search.index.processor.clazz.aggregation.BasicAggregationProcessorConfig;
import com.lanvebex.search.index.processor.clazz.aggregation.MetaAggregationRuleConfig;
import com.lanvebex.search.index.processor.clazz.RuleProcessorUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Names of the processors the indexing deploys in CloudView, of the resource files they read and of the
 * SDC codes (the <tt>sdccode</tt> values of the configuration) that switch them on.
 */
public final class IndexingResourceConstants {

    /**
     * Separator of the values of a comma separated list, as a regular expression.
     */
    public static final String SEPARATOR_COMMA_PATTERN = "\\s*,\\s*";

    /**
     * Ends with a dot so that appending a relative name such as
     * aggregation.BasicAggregationProcessor yields a full class name; without the dot the package
     * and subpackage names would run together.
     */
    private static final String PROCESSOR_PACKAGE = "com.lanvebex.search.index.processor.clazz.";

    /**
     * SDC codes of the indexing modules and of the consolidation processors.
     */
    public enum SDCCode {
        /**
         * Each code string is what the maps below are keyed by, compared exactly: personFullName
         * and personfullname would be different keys, and a code may hold a dot, as ds6w.libraries
         * does.
         */
        OCTREE("octree"),
        OCTREE_DEC("decoctree"),
        DRAWING_TWODT("dwhthumbnails"),
        STRUCTURE_LINKS("structurelinks"),
        FILE_INDEXING("fileindexing"),
        CROSS_SERVICE_LINKS("crossservicelinks"),
        INTERNAL_PATHS("internalpaths"),
        INTERNAL_LINKS("internallinks"),
        LIBRARIES("ds6w.libraries"),
        CLASSIFICATION_ATTRIBUTES("classificationattributes"),
        PERSON("person"),
        PERSON_FULLNAME("personFullName"),
        GROUP("group"),
        GROUP_TITLE("groupTitle");

        private final String code;

        SDCCode(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * Transformation processors of the consolidation server.
     */
    public enum TransformationProcessor {
        /**
         * The first argument is the deploy name; the second is relative to PROCESSOR_PACKAGE and
         * is placed under the transformation subpackage.
         */
        BELCHAR_2_SLASH("SXIBelChar2Slash", "transformation.BelChar2SlashProcessor"),
        TYPE_LINEAGE("SXITypeLineage", "transformation.TypeLineageProcessor"),
        CUSTOM_SDCTYPE("SXICustomSDCType", "transformation.CustomSDCTypeProcessor"),
        SIMPLE_META("SXISimpleMeta", "transformation.SimpleMetaProcessor"),
        INTERNAL_PATHS("SXIInternalPaths", "transformation.InternalPathsProcessor"),
        INTERNAL_LINKS("SXIInternalLinks", "transformation.InternalLinksProcessor"),
        PERSON_NAME("SXIPersonName", "transformation.PersonNameProcessor"),
        GROUP_NAME("SXIGroupName", "transformation.GroupNameProcessor");

        private final String name;
        private final String className;

        /**
         * The class name is built once per constant when the enum is loaded, so BELCHAR_2_SLASH
         * gets com.lanvebex.search.index.processor.clazz.transformation.BelChar2SlashProcessor.
         */
        TransformationProcessor(String name, String className) {
            this.name = name;
            this.className = PROCESSOR_PACKAGE + className;
        }

        public String getName() {
            return name;
        }

        public String getClassName() {
            return className;
        }
    }

    /**
     * Aggregation processors of the consolidation server.
     */
    public enum AggregationProcessor {
        /**
         * Same naming scheme as the transformation processors, with the relative class names under
         * the aggregation subpackage.
         */
        BASIC_AGGREGATION_PROCESSOR("SXIBasicAggregation", "aggregation.BasicAggregationProcessor"),
        MIB_CONTENT("SXIMIBContent", "aggregation.MIBContentProcessor"),
        FLATTENING_META("SXIFlatteningMeta", "aggregation.FlatteningMetaProcessor"),
        PUSH_TO_CV_INDEX("SXIPushToCVIndex", "aggregation.PushToCVIndexProcessor"),
        PERSON_FULLNAME("SXIPersonFullName", "aggregation.PersonFullNameProcessor"),
        GROUP_TITLE("SXIGroupTitle", "aggregation.GroupTitleProcessor"),
        CLASSIFICATION_ATTRIBUTES("SXIClassificationAttributes", "aggregation.ClassificationAttributesProcessor"),
        LIBRARIES("SXILibraries", "aggregation.LibrariesProcessor"),
        BO_IMPLICIT_TAG("SXIBOImplicitTag", "aggregation.BOImplicitTagProcessor"),
        REL_IMPLICIT_TAG("SXIRELImplicitTag", "aggregation.RELImplicitTagProcessor"),
        LIST_OF_FIELDS("SXIListOfFields", "aggregation.ListOfFieldsProcessor"),
        SET_STAMP("SXISetStamp", "aggregation.SetStampProcessor");

        private final String name;
        private final String className;

        AggregationProcessor(String name, String className) {
            this.name = name;
            this.className = PROCESSOR_PACKAGE + className;
        }

        public String getName() {
            return name;
        }

        public String getClassName() {
            return className;
        }
    }

    /**
     * Document processors of the analysis pipeline.
     */
    public enum AnalysisProcessor {
        /**
         * Class names land under the analysis subpackage, for example
         * com.lanvebex.search.index.processor.clazz.analysis.HashForAssemblyThumbnailProcessor.
         */
        HASH_FOR_ASSEMBLY_THUMBNAIL("SXIHashForAssemblyThumbnail", "analysis.HashForAssemblyThumbnailProcessor"),
        CONFIG_EFFECTIVITY_PREDICATES("SXIConfigEffectivityPredicates", "analysis.ConfigEffectivityPredicatesProcessor");

        private final String name;
        private final String className;

        AnalysisProcessor(String name, String className) {
            this.name = name;
            this.className = PROCESSOR_PACKAGE + className;
        }

        public String getName() {
            return name;
        }

        public String getClassName() {
            return className;
        }
    }

    /**
     * Rule files read by the aggregation processors.
     */
    public enum AggregationProcessorResource {
        PUSH_TO_CV_INDEX("aggregation_push_to_cv_index.json"),
        PERSON_FULLNAME("aggregation_person_fullname.json"),
        CLASSIFICATION_ATTRIBUTES("aggregation_classification_attributes.json"),
        GROUP_TITLE("aggregation_group_title.json"),
        FLATTENING_META("aggregation_flattening_meta.json"),
        BO_IMPLICIT_TAG("aggregation_bo_implicit_tag.json"),
        REL_IMPLICIT_TAG("aggregation_rel_implicit_tag.json");

        private final String name;

        AggregationProcessorResource(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * @return the resource of this file name, null if none
         */
        public static AggregationProcessorResource fromName(String name) {
            // Linear scan over the constants with a case-sensitive equals on the file name; a null
            // or unknown name matches nothing and falls through to null, so the result must be
            // checked before use.
            for (AggregationProcessorResource resource : values()) {
                if (resource.name.equals(name)) {
                    return resource;
                }
            }
            return null;
        }
    }

    /**
     * Rule files read by the transformation processors.
     */
    public enum TransformationProcessorResource {
        TYPE_LINEAGE("transformation_type_lineage.json"),
        CUSTOM_SDCTYPE("transformation_custom_sdctype.json"),
        SIMPLE_META("transformation_simple_meta.json");

        private final String name;

        TransformationProcessorResource(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * @return the resource of this file name, null if none
         */
        public static TransformationProcessorResource fromName(String name) {
            // Same lookup as the aggregation variant: transformation_simple_meta.json returns
            // SIMPLE_META, while any other spelling or letter case returns null.
            for (TransformationProcessorResource resource : values()) {
                if (resource.name.equals(name)) {
                    return resource;
                }
            }
            return null;
        }
    }

    /**
     * Dictionaries read by the aggregation processors.
     */
    public enum AggregationProcessorDictionaryFile {
        FLATTENING_META("dictionary_flattening_meta.txt");

        private final String name;

        AggregationProcessorDictionaryFile(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Dictionaries read by the transformation processors.
     */
    public enum TransformationProcessorDictionaryFile {
        SIMPLE_META("dictionary_simple_meta.txt");

        private final String name;

        TransformationProcessorDictionaryFile(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Dictionaries read by all processors.
     */
    public enum GenericDictionaryFile {
        /**
         * Unlike the two resource enums, these dictionary enums offer only getName and no
         * name-to-constant lookup.
         */
        TYPES_PER_FIELD("dictionary_types_per_field.txt"),
        ENOVIA_PROPERTIES("dictionary_enovia_properties.txt");

        private final String name;

        GenericDictionaryFile(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * SDC codes whose processors are deployed even when no type declares them.
     */
    public static final Set<String> ALWAYS_ON_SDC_CODES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            SDCCode.CLASSIFICATION_ATTRIBUTES.getCode(),
            SDCCode.CROSS_SERVICE_LINKS.getCode())));

    /**
     * Transformation processors run on the documents of the types declaring an SDC code.
     */
    public static final Map<String, List<TransformationProcessor>> TRANSFORMATION_PROCESSOR_PER_SDC_CODE;

    /**
     * Aggregation processor run on the documents of the types declaring an SDC code.
     */
    public static final Map<String, AggregationProcessor> AGGREGATION_PROCESSOR_PER_SDC_CODE;

    /**
     * Basic aggregations deployed for an SDC code.
     */
    public static final Map<String, List<BasicAggregationProcessorConfig>> BASIC_AGGREGATION_PROCESSOR_CONFIG_PER_SDC_CODE;

    static {
        // LinkedHashMap keeps the put order, so iterating the published map yields internal paths,
        // internal links, person, then group; each value is an immutable one-element list.
        final Map<String, List<TransformationProcessor>> transformations = new LinkedHashMap<>();
        transformations.put(SDCCode.INTERNAL_PATHS.getCode(), Collections.singletonList(TransformationProcessor.INTERNAL_PATHS));
        transformations.put(SDCCode.INTERNAL_LINKS.getCode(), Collections.singletonList(TransformationProcessor.INTERNAL_LINKS));
        transformations.put(SDCCode.PERSON.getCode(), Collections.singletonList(TransformationProcessor.PERSON_NAME));
        transformations.put(SDCCode.GROUP.getCode(), Collections.singletonList(TransformationProcessor.GROUP_NAME));
        // The wrapper makes put and remove throw UnsupportedOperationException, so the map is
        // fixed once class initialization ends.
        TRANSFORMATION_PROCESSOR_PER_SDC_CODE = Collections.unmodifiableMap(transformations);

        // Maps each code to exactly one processor rather than a list; the classification
        // attributes code here is also one of the ALWAYS_ON_SDC_CODES.
        final Map<String, AggregationProcessor> aggregations = new LinkedHashMap<>();
        aggregations.put(SDCCode.PERSON_FULLNAME.getCode(), AggregationProcessor.PERSON_FULLNAME);
        aggregations.put(SDCCode.GROUP_TITLE.getCode(), AggregationProcessor.GROUP_TITLE);
        aggregations.put(SDCCode.CLASSIFICATION_ATTRIBUTES.getCode(), AggregationProcessor.CLASSIFICATION_ATTRIBUTES);
        aggregations.put(SDCCode.LIBRARIES.getCode(), AggregationProcessor.LIBRARIES);
        AGGREGATION_PROCESSOR_PER_SDC_CODE = Collections.unmodifiableMap(aggregations);

        // Only the person code has basic aggregations; its configuration is built once here and
        // shared through the read-only map.
        final Map<String, List<BasicAggregationProcessorConfig>> basicAggregations = new LinkedHashMap<>();
        basicAggregations.put(SDCCode.PERSON.getCode(), Collections.singletonList(createPersonNamesConfig()));
        BASIC_AGGREGATION_PROCESSOR_CONFIG_PER_SDC_CODE = Collections.unmodifiableMap(basicAggregations);
    }

    /**
     * On the person documents, copies the first and last names read from the kernel attributes to the
     * metas the full name processor composes.
     */
    private static BasicAggregationProcessorConfig createPersonNamesConfig() {
        // The rule holds two meta copies and leaves copyParts at its default false, so only metas
        // are copied.
        final AggregationRuleConfig rule = new AggregationRuleConfig();
        rule.setGraphMatchingExpression("");
        // escapeFieldName keeps letters and digits and writes any other character as _code_, so
        // attribute[First Name] becomes attribute_91_First_32_Name_93_; the three-argument
        // overload copies even when the target already has a value, with distinctValues off and an
        // empty prefix.
        rule.setMetaRules(new MetaAggregationRuleConfig[] {
            BasicAggregationProcessorConfigFactory.createMetaAggregationRuleConfig(
                    RuleProcessorUtil.escapeFieldName("attribute[First Name]"), "firstname", false),
            BasicAggregationProcessorConfigFactory.createMetaAggregationRuleConfig(
                    RuleProcessorUtil.escapeFieldName("attribute[Last Name]"), "lastname", false)
        });
        // setVerbose(false) matches the field default and is set alongside the other fields before
        // the configuration is stored in the map.
        final BasicAggregationProcessorConfig config = new BasicAggregationProcessorConfig();
        // Limits the processor to documents of this single type name; the rule array holds just
        // the one rule built above.
        config.setProcessedDocumentTypes(new String[] { "eno:bo:Person" });
        config.setVerbose(false);
        config.setAggregationRules(new AggregationRuleConfig[] { rule });
        return config;
    }

    /**
     * Blocks instantiation; every member of the class is static.
     */
    private IndexingResourceConstants() {
    }
}
