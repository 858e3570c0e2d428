package com.lanvebex.search.index.processor;

import com.calnera.search.Log;
import com.calnera.search.index.CrawlerCache;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.ConfigBasics;
import com.calnera.search.index.config.Field;
import com.calnera.search.index.config.IndexedVault;
import com.calnera.search.index.config.LatticeObjectIndexedType;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.helper.StructureGraph.DocumentType;
import com.lanvebex.search.index.processor.clazz.RuleProcessorUtil;
import com.lanvebex.search.index.rule.StructureRule;
import com.lanvebex.search.index.rule.generator.json.JsonRuleGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Builds, from the data model configuration, the rules of the transformation processors of the
 * consolidation server: processors that rewrite a document on its own (type lineage, type, metas).
 */
public class TransformationRuleProcessor {

    private static final String VALUE_SUFFIX = ".value";

    // meta receiving the indexed type a document is indexed as
    private static final String SDC_TYPE_META = "sdctype";

    private final Context context;
    private final Config config;
    private final JsonRuleGenerator ruleGenerator;

    public TransformationRuleProcessor(Context context, Config config, JsonRuleGenerator ruleGenerator) {
        this.context = context;
        this.config = config;
        this.ruleGenerator = ruleGenerator;
    }

    /**
     * Tells whether the value of a field can not be given by a simple meta rule (a copy of the raw meta of
     * its selectable): constant or computed selectables, taxonomies and dates, which the indexer sets itself.
     */
    public static boolean isInvalidSimpleMetaField(Field field) {
        final String select = field.getSelectable();
        // Null or empty selectables, constants, program[ and evaluate[ selectables, taxonomy
        // fields and date fields are all excluded.
        return select == null || select.isEmpty() || select.startsWith("CONST:") || select.contains("program[")
                || select.contains("evaluate[") || field.isTaxonomy() || field.isDate();
    }

    /**
     * @return per indexed type, the rule setting the type lineage (root type first) in the taxonomy of the types
     */
    public List<StructureRule> createTypeLineageRule(Context context, LatticeType latticeType) throws Exception {
        final DocumentType documentType = toDocumentType(latticeType);
        final Map<String, Set<String>> derivatives = getDerivatives(context, latticeType);
        // The taxonomy meta is escaped and lower-cased like every meta name.
        final String taxonomyMeta = RuleProcessorUtil.escapeFieldName(latticeType == LatticeType.BUSINESSOBJECT ? "TYPES" : "RELTYPES").toLowerCase();
        final List<StructureRule> rules = new ArrayList<>();
        for (String type : collectFieldsPerType(latticeType).keySet()) {
            final StringBuilder lineage = new StringBuilder();
            // Slashes separate levels, so slashes inside names are escaped. Example: root A, B
            // derived of A, C derived of B gives "A/B/C" for C.
            for (String ancestor : lineage(type, derivatives)) {
                if (lineage.length() > 0) {
                    lineage.append('/');
                }
                lineage.append(RuleProcessorUtil.escapeSlash(ancestor));
            }
            // This rule has no source or target metas. It only sets the constant lineage meta.
            final StructureRule.SDCRule rule = ruleGenerator.createRuleAddMetas("typelineage_" + type, documentType, Collections.singletonList(type),
                    new String[0], new String[0], null);
            rule.addConstantMeta(taxonomyMeta, lineage.toString());
            rules.add(rule);
        }
        return rules;
    }

    /**
     * @return per indexed type, the rule giving the documents of its derived types that are not indexed types
     * themselves the indexed type they are indexed as
     */
    public List<StructureRule> createCustomSDCTypeRule(Context context, LatticeType latticeType) throws Exception {
        final DocumentType documentType = toDocumentType(latticeType);
        final Map<String, Set<String>> derivatives = getDerivatives(context, latticeType);
        final Set<String> indexedTypes = collectFieldsPerType(latticeType).keySet();
        final Map<String, Set<String>> customTypesPerIndexedType = new LinkedHashMap<>();
        // Only keys of the derivative map are candidates. A type that appears only as a value gets
        // no rule here.
        for (String type : derivatives.keySet()) {
            if (indexedTypes.contains(type)) {
                continue;
            }
            // the nearest indexed ancestor is the one with the fewest derivatives
            String nearest = null;
            for (String indexedType : indexedTypes) {
                final Set<String> derived = derivatives.get(indexedType);
                // A type may derive from several indexed types. The strict < keeps the first one
                // met on ties. Example: A has 10 derivatives and B, derived of A, has 3, so C
                // under both gets B.
                if (derived != null && derived.contains(type)
                        && (nearest == null || derived.size() < derivatives.get(nearest).size())) {
                    nearest = indexedType;
                }
            }
            // Types not derived from any indexed type get no rule.
            if (nearest != null) {
                customTypesPerIndexedType.computeIfAbsent(nearest, k -> new LinkedHashSet<>()).add(type);
            }
        }
        final List<StructureRule> rules = new ArrayList<>();
        for (Map.Entry<String, Set<String>> entry : customTypesPerIndexedType.entrySet()) {
            final StructureRule.SDCRule rule = ruleGenerator.createRuleAddMetas("customsdctype_" + entry.getKey(), documentType, entry.getValue(),
                    new String[0], new String[0], null);
            // sdctype is set to the node type of the nearest indexed type.
            rule.addConstantMeta(SDC_TYPE_META, ruleGenerator.getGraphDescriptor().createNodeType(documentType, entry.getKey()));
            rules.add(rule);
        }
        return rules;
    }

    /**
     * Creates the simple meta rules: per indexed type, the raw meta of the selectable of each field is copied
     * to the field meta and to its 6W predicate meta.
     *
     * @param latticeType the kind of the indexed types
     * @param withBasics whether the basic fields get rules too (they are otherwise set by the indexer)
     * @param sixwMetasPerType receives the 6W predicate metas per processed node type
     */
    public List<StructureRule> createLatticeTypeRules(LatticeType latticeType, boolean withBasics, Map<String, Set<String>> sixwMetasPerType)
            throws Exception {
        final DocumentType documentType = toDocumentType(latticeType);
        final List<StructureRule> rules = new ArrayList<>();
        for (Map.Entry<String, List<Field>> entry : collectFieldsPerType(latticeType).entrySet()) {
            final String nodeType = ruleGenerator.getGraphDescriptor().createNodeType(documentType, entry.getKey());
            final List<String> sources = new ArrayList<>();
            final List<String> targets = new ArrayList<>();
            for (Field field : entry.getValue()) {
                // Skipped here: fields that cannot be copied as is, flattening fields (filled by
                // AggregationRuleProcessor), and basic fields unless withBasics is set.
                if (isInvalidSimpleMetaField(field) || AggregationRuleProcessor.isFlatteningField(field)
                        || (!withBasics && isBasic(latticeType, field))) {
                    continue;
                }
                final String source = RuleProcessorUtil.escapeFieldName(stripValueSuffix(field.getSelectable()));
                sources.add(source);
                targets.add(field.getIndexedas());
                // The same source is listed twice, once for the field meta and once for its 6W
                // predicate meta.
                if (field.getSixw() != null && !field.getSixw().isEmpty()) {
                    final String sixwMeta = RuleProcessorUtil.escapeFieldName(field.getSixw()).toLowerCase();
                    sources.add(source);
                    targets.add(sixwMeta);
                    // Records every 6W meta these rules fill for this node type.
                    sixwMetasPerType.computeIfAbsent(nodeType, k -> new HashSet<>()).add(sixwMeta);
                }
            }
            if (!sources.isEmpty()) {
                rules.add(ruleGenerator.createRuleAddMetas("simplemeta_" + entry.getKey(), documentType, Collections.singletonList(entry.getKey()),
                        sources.toArray(new String[0]), targets.toArray(new String[0]), null));
            }
        }
        if (Log.BLOGGER.isDebugEnabled()) {
            Log.BLOGGER.debug(Log.getTenantMarker(context), "{} simple meta rules for {}", Integer.valueOf(rules.size()), latticeType);
        }
        return rules;
    }

    // the ancestors of a type, root first, ending with the type itself
    private static List<String> lineage(String type, Map<String, Set<String>> derivatives) {
        final List<String> ancestors = new ArrayList<>();
        for (Map.Entry<String, Set<String>> entry : derivatives.entrySet()) {
            if (entry.getValue().contains(type)) {
                ancestors.add(entry.getKey());
            }
        }
        // an ancestor has more derivatives than its own derived types
        ancestors.sort((a, b) -> Integer.compare(derivatives.get(b).size(), derivatives.get(a).size()));
        ancestors.add(type);
        return ancestors;
    }

    private Map<String, Set<String>> getDerivatives(Context context, LatticeType latticeType) throws MatrixException {
        return latticeType == LatticeType.BUSINESSOBJECT ? CrawlerCache.getDerivedBOTypes(context) : CrawlerCache.getDerivedRelTypes(context);
    }

    private static String stripValueSuffix(String select) {
        return select.endsWith(VALUE_SUFFIX) ? select.substring(0, select.length() - VALUE_SUFFIX.length()) : select;
    }

    private static boolean isBasic(LatticeType latticeType, Field field) {
        return latticeType == LatticeType.BUSINESSOBJECT ? ConfigBasics.isBOBasic(field.getName()) : ConfigBasics.isROBasic(field.getName());
    }

    private static DocumentType toDocumentType(LatticeType latticeType) {
        return latticeType == LatticeType.BUSINESSOBJECT ? DocumentType.BO : DocumentType.REL;
    }

    // indexed fields per indexed type name, over all the indexed vaults
    private Map<String, List<Field>> collectFieldsPerType(LatticeType latticeType) {
        // Types keep the order in which they are first seen across vaults. For a meta declared
        // twice, the first vault's field wins through putIfAbsent. Fields only for SXI are left
        // out.
        final Map<String, Map<String, Field>> fieldsPerType = new LinkedHashMap<>();
        for (IndexedVault vault : config.getDataModelConfig().indexedVaults()) {
            final LatticeObjectIndexedType[] types = latticeType == LatticeType.BUSINESSOBJECT ? vault.getIndexedBOTypes() : vault.getIndexedRelTypes();
            // A vault with no types of this kind is skipped.
            if (types == null) {
                continue;
            }
            for (LatticeObjectIndexedType type : types) {
                final Map<String, Field> fields = fieldsPerType.computeIfAbsent(type.getName(), k -> new LinkedHashMap<>());
                for (Field field : type.indexedFields()) {
                    if (!field.isOnlyForSXI()) {
                        fields.putIfAbsent(field.getIndexedas(), field);
                    }
                }
            }
        }
        final Map<String, List<Field>> result = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Field>> entry : fieldsPerType.entrySet()) {
            result.put(entry.getKey(), new ArrayList<>(entry.getValue().values()));
        }
        return result;
    }
}
