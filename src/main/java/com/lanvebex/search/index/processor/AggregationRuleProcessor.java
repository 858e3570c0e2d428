package com.lanvebex.search.index.processor;

import com.calnera.search.Log;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.ConfigBasics;
import com.calnera.search.index.config.Field;
import com.calnera.search.index.config.IndexedVault;
import com.calnera.search.index.config.LatticeObjectIndexedType;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.flattening.PathElementMQL;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.helper.StructureGraph.ConnectionType;
import com.calnera.search.index.helper.StructureGraph.DocumentType;
import com.lanvebex.search.index.processor.clazz.RuleProcessorUtil;
import com.lanvebex.search.index.resource.IndexingResourceConstants;
import com.lanvebex.search.index.rule.StructureRule;
import com.lanvebex.search.index.rule.generator.json.JsonRuleGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;

/**
 * Builds, from the data model configuration, the rules of the aggregation processors of the consolidation
 * server: processors that complete a document with metas read on the documents it is linked to.
 */
public class AggregationRuleProcessor {

    // business object selectable through one relationship: from[Rel].to.name, to[Rel].from.attribute[X]
    private static final Pattern BO_FLATTENING_SELECT = Pattern.compile("^(from|to)\\[([^\\]]*)\\]\\.(from|to)\\.(.+)$");

    // relationship selectable on one of its ends: from.name, torel.attribute[X]
    private static final Pattern REL_FLATTENING_SELECT = Pattern.compile("^(from|to|fromrel|torel)\\.(.+)$");

    /**
     * A trailing ".value" is stripped before matching. Example: "from[Rel].to.name.value" and
     * "from[Rel].to.name" flatten alike.
     */
    private static final String VALUE_SUFFIX = ".value";

    private final Context context;
    private final Config config;
    private final JsonRuleGenerator ruleGenerator;

    public AggregationRuleProcessor(Context context, Config config, JsonRuleGenerator ruleGenerator) {
        this.context = context;
        this.config = config;
        this.ruleGenerator = ruleGenerator;
    }

    /**
     * @return the rules telling the push-to-index processor the types of the documents to send to the index
     */
    public List<StructureRule> createPushToIndexRule() throws Exception {
        final List<StructureRule> rules = new ArrayList<>();
        // Gives one rule per lattice type that has indexed types, named after the processor, then
        // "_" and the lattice type. It has no source or target metas, so it only lists the types.
        for (LatticeType latticeType : LatticeType.values()) {
            final Set<String> types = collectFieldsPerType(latticeType).keySet();
            if (!types.isEmpty()) {
                rules.add(ruleGenerator.createRuleAddMetas(IndexingResourceConstants.AggregationProcessor.PUSH_TO_CV_INDEX.getName()
                        + "_" + latticeType, toDocumentType(latticeType), types, new String[0], new String[0], null));
            }
        }
        return rules;
    }

    /**
     * @return the rules replacing the user names of the fields declaring the rule "personFullName" by the
     * full names of the persons
     */
    public List<StructureRule> createPersonFullNameRule() throws Exception {
        return createSdcRuleFieldRules(IndexingResourceConstants.SDCCode.PERSON_FULLNAME.getCode());
    }

    /**
     * @return the rules replacing the group names of the fields declaring the rule "groupTitle" by the
     * titles of the groups
     */
    public List<StructureRule> createGroupTitleRule() throws Exception {
        return createSdcRuleFieldRules(IndexingResourceConstants.SDCCode.GROUP_TITLE.getCode());
    }

    /**
     * @return the rules giving the classification attributes of each type to the classification processor
     */
    public List<StructureRule> createClassificationAttributesRule() throws Exception {
        final List<StructureRule> rules = new ArrayList<>();
        for (LatticeType latticeType : LatticeType.values()) {
            for (Map.Entry<String, List<Field>> entry : collectFieldsPerType(latticeType).entrySet()) {
                final List<String> metas = new ArrayList<>();
                for (Field field : entry.getValue()) {
                    // Only classification fields are listed, and their metas are rewritten in
                    // place.
                    if (field.isClassification()) {
                        metas.add(field.getIndexedas());
                    }
                }
                if (!metas.isEmpty()) {
                    rules.add(createInPlaceRule(IndexingResourceConstants.SDCCode.CLASSIFICATION_ATTRIBUTES.getCode() + "_" + entry.getKey(),
                            latticeType, entry.getKey(), metas));
                }
            }
        }
        return rules;
    }

    /**
     * Creates the flattening rules: the fields whose selectable reads a value on a linked object
     * (<tt>from[Rel].to.name</tt> on a business object, <tt>from.name</tt> on a relationship) are filled
     * from the document of that object.
     *
     * @param latticeType the kind of the indexed types
     * @param withBasics whether the basic fields are flattened too (they are otherwise set by the indexer)
     * @param generatedMetasPerType receives the generated meta names per processed node type
     */
    public List<StructureRule> createLatticeTypeRules(LatticeType latticeType, boolean withBasics, Map<String, Set<String>> generatedMetasPerType)
            throws Exception {
        final DocumentType documentType = toDocumentType(latticeType);
        final List<StructureRule> rules = new ArrayList<>();
        for (Map.Entry<String, List<Field>> entry : collectFieldsPerType(latticeType).entrySet()) {
            // The node type is computed once per indexed type and is the key used in
            // generatedMetasPerType.
            final String nodeType = ruleGenerator.getGraphDescriptor().createNodeType(documentType, entry.getKey());
            for (Field field : entry.getValue()) {
                // Other fields are left to the simple meta rules, which skip flattening fields.
                // Basic fields are flattened only with withBasics.
                if (!isFlatteningField(field) || (!withBasics && isBasic(latticeType, field))) {
                    continue;
                }
                final String select = stripValueSuffix(field.getSelectable());
                final List<PathElementMQL> path = new ArrayList<>();
                // On a relationship type, a selectable matching only the business object form
                // reaches the one-hop pattern and throws IllegalArgumentException.
                final String sourceSelect = computeFlatteningPath(documentType, select, path);
                // Gives one rule per field, named "flattening_<type>_<meta>". The source is the
                // escaped selectable read on the linked document, and the target is the field
                // meta.
                rules.add(ruleGenerator.createRuleAddMetas("flattening_" + entry.getKey() + "_" + field.getIndexedas(), documentType,
                        Collections.singletonList(entry.getKey()), new String[] { RuleProcessorUtil.escapeFieldName(sourceSelect) },
                        new String[] { field.getIndexedas() }, path));
                // Records every meta that flattening fills for this node type.
                generatedMetasPerType.computeIfAbsent(nodeType, k -> new HashSet<>()).add(field.getIndexedas());
            }
        }
        if (Log.BLOGGER.isDebugEnabled()) {
            Log.BLOGGER.debug(Log.getTenantMarker(context), "{} flattening rules for {}", Integer.valueOf(rules.size()), latticeType);
        }
        return rules;
    }

    /**
     * @return the rules giving, per type, the 6W predicate each field is tagged with, read by the implicit
     * tag processors
     */
    public List<StructureRule> createImplicitTagRule(LatticeType latticeType) throws Exception {
        final DocumentType documentType = toDocumentType(latticeType);
        final List<StructureRule> rules = new ArrayList<>();
        for (Map.Entry<String, List<Field>> entry : collectFieldsPerType(latticeType).entrySet()) {
            final List<String> sources = new ArrayList<>();
            final List<String> targets = new ArrayList<>();
            for (Field field : entry.getValue()) {
                // The 6W predicate meta is escaped and lower-cased like every other meta name.
                if (field.getSixw() != null && !field.getSixw().isEmpty()) {
                    sources.add(field.getIndexedas());
                    targets.add(RuleProcessorUtil.escapeFieldName(field.getSixw()).toLowerCase());
                }
            }
            if (!sources.isEmpty()) {
                rules.add(ruleGenerator.createRuleAddMetas("implicittag_" + entry.getKey(), documentType, Collections.singletonList(entry.getKey()),
                        sources.toArray(new String[0]), targets.toArray(new String[0]), null));
            }
        }
        return rules;
    }

    /**
     * @return whether the field reads its value on an object linked to the indexed one
     */
    public static boolean isFlatteningField(Field field) {
        final String select = field.getSelectable();
        if (select == null) {
            return false;
        }
        final String s = stripValueSuffix(select);
        return BO_FLATTENING_SELECT.matcher(s).matches() || REL_FLATTENING_SELECT.matcher(s).matches();
    }

    private List<StructureRule> createSdcRuleFieldRules(String sdcRule) throws Exception {
        final List<StructureRule> rules = new ArrayList<>();
        for (LatticeType latticeType : LatticeType.values()) {
            for (Map.Entry<String, List<Field>> entry : collectFieldsPerType(latticeType).entrySet()) {
                final List<String> metas = new ArrayList<>();
                for (Field field : entry.getValue()) {
                    // Both the field meta and its 6W predicate meta get rewritten.
                    if (field.getSdcRules() != null && field.getSdcRules().contains(sdcRule)) {
                        metas.add(field.getIndexedas());
                        if (field.getSixw() != null && !field.getSixw().isEmpty()) {
                            metas.add(RuleProcessorUtil.escapeFieldName(field.getSixw()).toLowerCase());
                        }
                    }
                }
                if (!metas.isEmpty()) {
                    rules.add(createInPlaceRule(sdcRule + "_" + entry.getKey(), latticeType, entry.getKey(), metas));
                }
            }
        }
        return rules;
    }

    // a rule whose metas are rewritten in place by its processor
    private StructureRule createInPlaceRule(String name, LatticeType latticeType, String type, List<String> metas) throws Exception {
        // The same array is used as sources and targets, so the processor rewrites each meta into
        // itself.
        final String[] names = metas.toArray(new String[0]);
        return ruleGenerator.createRuleAddMetas(name, toDocumentType(latticeType), Collections.singletonList(type), names, names, null);
    }

    /**
     * Fills the path from the indexed object to the object holding the value.
     * @return the selectable of the value on that object
     */
    private static String computeFlatteningPath(DocumentType documentType, String select, List<PathElementMQL> path) {
        if (documentType == DocumentType.BO) {
            final Matcher m = BO_FLATTENING_SELECT.matcher(select);
            if (m.matches()) {
                // Empty brackets, as in "from[].to.name", give an empty type list rather than a
                // list holding an empty name.
                final List<String> relTypes = m.group(2).isEmpty() ? new ArrayList<>() : Collections.singletonList(m.group(2));
                // Two hops: business object to relationship through the first end, then
                // relationship to business object through the second. Example: "to[Rel].from.name"
                // gives a TO hop, then a FROM hop, and returns "name".
                path.add(new PathElementMQL.PathElementMQLConnection(connectionType(m.group(1)), DocumentType.BO, null, DocumentType.REL, relTypes));
                path.add(new PathElementMQL.PathElementMQLConnection(connectionType(m.group(3)), DocumentType.REL, relTypes, DocumentType.BO, null));
                return m.group(4);
            }
        }
        // Relationship selectables, and business object ones not in bracket form, must be a single
        // hop. Anything else throws IllegalArgumentException.
        final Matcher m = REL_FLATTENING_SELECT.matcher(select);
        if (!m.matches()) {
            throw new IllegalArgumentException("Selectable '" + select + "' does not read a linked object");
        }
        final ConnectionType connectionType = connectionType(m.group(1));
        // fromrel and torel reach a relationship, while from and to reach a business object.
        // Example: "torel.attribute[X]" gives one TOREL hop to a REL and returns "attribute[X]".
        final boolean toRelationship = connectionType == ConnectionType.FROMREL || connectionType == ConnectionType.TOREL;
        path.add(new PathElementMQL.PathElementMQLConnection(connectionType, documentType, toRelationship ? DocumentType.REL : DocumentType.BO));
        return m.group(2);
    }

    private static ConnectionType connectionType(String end) {
        switch (end) {
            case "from":
                return ConnectionType.FROM;
            case "to":
                return ConnectionType.TO;
            case "fromrel":
                return ConnectionType.FROMREL;
            // Only pattern groups are passed here, so any other text maps to TOREL.
            default:
                return ConnectionType.TOREL;
        }
    }

    private static String stripValueSuffix(String select) {
        // Only one trailing suffix is removed. Example: "from.name.value" becomes "from.name".
        return select.endsWith(VALUE_SUFFIX) ? select.substring(0, select.length() - VALUE_SUFFIX.length()) : select;
    }

    private static boolean isBasic(LatticeType latticeType, Field field) {
        return latticeType == LatticeType.BUSINESSOBJECT ? ConfigBasics.isBOBasic(field.getName()) : ConfigBasics.isROBasic(field.getName());
    }

    private static DocumentType toDocumentType(LatticeType latticeType) {
        return latticeType == LatticeType.BUSINESSOBJECT ? StructureGraph.DocumentType.BO : StructureGraph.DocumentType.REL;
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
