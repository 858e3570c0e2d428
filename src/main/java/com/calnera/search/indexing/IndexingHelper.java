package com.calnera.search.indexing;

import com.lanvebex.search.index.processor.TransformationRuleProcessor;
import com.lanvebex.search.index.processor.clazz.RuleProcessorUtil;
import com.exalead.papi.helper.Document;
import com.exalead.papi.helper.Meta;
import com.calnera.search.Log;
import com.calnera.search.index.CrawlerCache;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.ConfigBasics;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.config.Field;
import com.calnera.search.index.config.LatticeObjectIndexedType;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.config.Taxonomy;
import com.calnera.search.index.helper.StampHelper;
import com.calnera.search.index.helper.StructureGraph.DocumentType;
import com.calnera.search.index.impl.IndexingUtils;
import com.calnera.search.index.impl.Record;

import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * A collection of utility methods used in the indexation process.
 */
public final class IndexingHelper 
{
    // static variables
    
    /**
     * A {@code Pattern} used to split strings composed of a delimited list of
     * values. The considered delimiter is the (non-printable) character
     * 0x0007.
     */    
    private final static Pattern CSELECT_DELIMITER_PATTERN = Pattern.compile("\u0007");
    private final static Pattern SLASH_PATTERN = Pattern.compile(Pattern.quote("/"));
    
    // static methods
    public static final void addBasicMetasToDocument(
            Document doc, 
            Record bdl, 
            LatticeObjectIndexedType type, 
            String tenant)
            throws MatrixException {

        switch (bdl.getDocumentType())
        {
        case BO:
            doc.addMeta("mxobjecttype", LatticeType.BUSINESSOBJECT.toString());
            break;
        case REL:
            doc.addMeta("mxobjecttype", LatticeType.RELATIONSHIP.toString());
            doc.addMeta("access", "public");
            break;
        default:
            throw new MatrixException("Unsupported document type: " + bdl.getDocumentType());
        }
        
        addEverybodySecurityToDocument(doc);
        
        doc.addMeta("mxid", bdl.getObjectId());

        doc.addMeta("mxphid", bdl.getSelectData("physicalid"));
        doc.addMeta("tenant",tenant);

    }

    public static final void addBasicMetasToMIBDocument(
            Context context,
            Document doc,
            Record record,
            String tenant)
            throws MatrixException {
        
        String crawlerUuidDecor = IndexingUtils.getValueForSystemProperty(context, "MX_OUTPUT_DECORATED_UUID");
        boolean isUuidDecorated =  (crawlerUuidDecor == null || "".equals(crawlerUuidDecor) || !"true".equalsIgnoreCase(crawlerUuidDecor)) ? false : true;
        
        String contentId = record.getSelectData("contentId");
        String branch = record.getSelectData("branch");
        String module = record.getSelectData("module");

        // add attribute for tenant
        doc.addMeta("tenant",tenant);
        doc.addMeta("contentId" , contentId);
        doc.addMeta("branch",branch);
        doc.addMeta("module",module);
        
        doc.addMeta("fmi", record.getSelectData("fmi"));
        doc.addMeta("lmi", record.getSelectData("lmi"));
        doc.addMeta("contentInstanceId", record.getSelectData("contentInstanceId"));

        if(record.getDocumentType() == DocumentType.RELCID) {
            String nameField = "from.physicalid";
            String idField = "from.physicalid";
            String fromId = "cid:"+record.getSelectData(idField)+"/"+branch;
            doc.addMeta(RuleProcessorUtil.escapeFieldName(nameField), fromId);
            
            String dob = "to.physicalid";
            String toBranch = record.getSelectData("toBranch");
            String doid = "cid:"+record.getSelectData(dob)+"/"+toBranch;
            doc.addMeta(RuleProcessorUtil.escapeFieldName(dob), doid);
            
            // add toBranch
            doc.addMeta("toBranch", toBranch);
        }
        
        // populate moduleuuid, branchuuid in the document from the module/branch UUIDs cache
        String moduleBranchUUIDs = "";
        Map moduleBranchUuidsMap = CrawlerCache.getModuleBranchUUIDs(context);
        if(moduleBranchUuidsMap != null && !moduleBranchUuidsMap.isEmpty()) {
            String key = module + "_" + ((isUuidDecorated) ? CrawlerCache.getUUIDFromDecoratedUUID(branch) : branch);
            moduleBranchUUIDs = (String)moduleBranchUuidsMap.get(key);
            if(moduleBranchUUIDs != null && !moduleBranchUUIDs.isEmpty()) {
                // so we have an entry for this key in cache and now produce module uuid, branch uuid from the value
                String[] moduleBranchUUIDsArray = moduleBranchUUIDs.split("_");
                if(moduleBranchUUIDsArray != null && moduleBranchUUIDsArray.length == 2 ) {
                    // first element is module uuid
                    String moduleUUID = moduleBranchUUIDsArray[0];
                    if(moduleUUID != null && !moduleUUID.isEmpty()) {
                        doc.addMeta("moduleuuid", moduleUUID);
                                }
                    // second element is branch uuid
                    String branchUUID = moduleBranchUUIDsArray[1];
                    if(branchUUID != null && !branchUUID.isEmpty()) {
                        doc.addMeta("branchuuid", branchUUID);
                                }
                } else {
                    Log.OLOGGER.error(  Log.getTenantMarker(context),
                                        "Module/Branch UUIDs cache doesn't contain at least one of moduleuuid or branchuuid in <moduleuuid>_<branchuuid> for module:{}; branch:{} in tenant:{}", 
                                        module, branch, tenant);
                            }
            } else {
                Log.OLOGGER.error(  Log.getTenantMarker(context),
                                    "Module/Branch UUIDs cache doesn't contain <moduleuuid>_<branchuuid> for module:{}; branch:{}; tenant:{}", 
                                    module, branch, tenant);
                    }
        } else {
            Log.OLOGGER.error(  Log.getTenantMarker(context),
                                "Module/Branch UUIDs cache could not be loaded for tenant:{}", 
                                tenant);
        }

        final String physicalId = "cid:"+ contentId + "/" + branch;
        doc.addMeta("mxid", record.getObjectId());
        doc.addMeta("physicalid", physicalId);
        doc.addMeta("mxphid", physicalId);

    }

    public static final void addMatrixObjectRelatedMetasToDocument(
            Document doc,
            Record bdl,
            CrawlerConfig config,
            Map<String, Set<Field>> fieldPerKeyMap,
            LatticeObjectIndexedType type,
            Set<String> debugFields,
            String indexedForSDC,
            DateTimeFormatter dateTimeFormatterForStorage)
            throws MatrixException {

        for ( Map.Entry<String, String> entry :  bdl.getEntries())
        {
            final String key = entry.getKey();
            final String escapedName = RuleProcessorUtil.escapeFieldName(key);
            final String value = entry.getValue();
            Set<Field> fields = fieldPerKeyMap.get(key);

            if (key.startsWith("attribute"))
            {
                if (fields != null)
                {
                    for (Field field : fields) {
                        addFieldMetaValueToDocument(doc, field, escapedName, value, dateTimeFormatterForStorage);
                    }
                }
                else {
                    addFieldMetaValueToDocument(doc, escapedName, value, debugFields);
                }
                continue;
            }

            if (fields != null) {
                int basicFieldsFound = 0;
                boolean statisticalInformationRequired = true;

                for (Field field : fields) {
                    if (field != null && !field.isOnlyForSXI() && !field.isTaxonomy()) {
                        // We may have more than one field for a name if we have overrides
                        Field configuredField = type.getField(field.getName(), field.getKey(), field.getOverrideTypes());

                        if (configuredField != null) {
                            boolean isBasicField = false;

                            if (bdl.getDocumentType() == DocumentType.BO) {
                                isBasicField = ConfigBasics.isBOBasic(configuredField.getName());
                            } else if (bdl.getDocumentType() == DocumentType.REL) {
                                isBasicField = ConfigBasics.isROBasic(configuredField.getName());
                            }

                            if (isBasicField) {
                                basicFieldsFound++;
                            }

                            if (configuredField.getName().equalsIgnoreCase("NAME")) {
                                addFieldMetaValueToDocument(doc, configuredField, value, dateTimeFormatterForStorage);

                                if(config.isNameWeightedSearch())
                                {
                                    doc.addMeta("wname", value);
                                }
                            } else if (configuredField.getType() == 19) {
                                // Special handling for LGOW type
                                // The value is a list of items separated by ';'
                                // Every item is separated by ',': the first part is the item's name,
                                // the next parts are properties written as name=value

                                StringTokenizer itemTokenizer = new StringTokenizer(value, ";");

                                while (itemTokenizer.hasMoreTokens()) {
                                    StringTokenizer itemValueTokenizer = new StringTokenizer(itemTokenizer.nextToken(), ",");

                                    if (itemValueTokenizer.hasMoreTokens()) {
                                        Document itemDoc = new Document(itemValueTokenizer.nextToken() + indexedForSDC, null);
                                        itemDoc.setStamp(StampHelper.generateDocumentStamp());

                                        // Security field
                                        addEverybodySecurityToDocument(itemDoc);

                                        while (itemValueTokenizer.hasMoreTokens()) {
                                            String metaValue = itemValueTokenizer.nextToken();
                                            int equalsPos = metaValue.indexOf('=');

                                            if (equalsPos >= 0) {
                                                itemDoc.addMeta(new Meta(metaValue.substring(0, equalsPos), metaValue.substring(equalsPos + 1)));
                                            }
                                        }
                                    }
                                }
                            } else if (isBasicField || TransformationRuleProcessor.isInvalidSimpleMetaField(configuredField) || ConfigBasics.isMIBShadowObjectProperty(configuredField.getName())) {
                                addFieldMetaValueToDocument(doc, configuredField, value, dateTimeFormatterForStorage);
                            }
                        }
                    }
                }

                statisticalInformationRequired = (basicFieldsFound != fields.size());

                if (statisticalInformationRequired) {
                    // Not all fields are basic ones: add the raw value too
                    addFieldMetaValueToDocument(doc, escapedName, value, debugFields);
                }
            } else {
                // No field definition: add the raw value
                addFieldMetaValueToDocument(doc, escapedName, value, debugFields);
            }
        }
    }

    public static final void addIndexedTypeConstFieldsToDocument(
            Document doc,
            LatticeObjectIndexedType indexedType,
            DateTimeFormatter dateTimeFormatterForStorage) {
        // Add the fields having a constant value
        for (Field field : indexedType.fieldsWithConstValues()) {
            if (!field.isOnlyForSXI()) {
                addFieldMetaValueToDocument(doc, field, field.getSelectable().substring(field.getSelectable().indexOf("CONST:") + "CONST:".length()), dateTimeFormatterForStorage);
            }
        }
    }

    public static final void addFieldMetaValueToDocument(Document doc, String name, String value, Set<String> debugFields) {
        if ((value != null) && (value.length() > 0) && !debugFields.contains(name)) {
            addFieldMetaValuesToDocument(doc, name, CSELECT_DELIMITER_PATTERN.split(value));
        }
    }

    public static final void addFieldMetaValueToDocument(Document doc, Field field, String value, DateTimeFormatter dateTimeFormatterForStorage) {
        if ((value != null) && (value.length() > 0)) {
            addFieldMetaValuesToDocument(doc, field, CSELECT_DELIMITER_PATTERN.split(value), dateTimeFormatterForStorage, Optional.empty());
        }
    }

    private static final void addFieldMetaValuesToDocument(Document doc, String name, String[] values) {
        if (values == null) {
            return;
        }

        boolean firstValue = true;

        for (String convertedValue : values) {
            // Skip all values when the meta already exists
            if (!firstValue || (doc.getMetaContainer().getMetaValues(name).isEmpty())) {
                doc.addMeta(name, convertedValue);
            } else {
                break;
            }

            firstValue = false;
        }
    }

    public static final void addFieldMetaValueToDocument(Document doc, Field field, String name, String value, DateTimeFormatter dateTimeFormatterForStorage) {
        if ((value != null) && (value.length() > 0)) {
            addFieldMetaValuesToDocument(doc, field, CSELECT_DELIMITER_PATTERN.split(value), dateTimeFormatterForStorage, Optional.of(name));
        }
    }

    private static final void addFieldMetaValuesToDocument(Document doc, Field field, String[] values, DateTimeFormatter dateTimeFormatterForStorage, Optional<String> name) {
        if (values == null) {
            return;
        }

        String fieldName = name.orElse(field.getIndexedas());
        boolean parametric = field.isParametric() && !field.isDate();
        boolean firstValue = true;

        for (String value : values) {
            String convertedValue = null;

            switch (field.getType()) {
            case 2:
            case 8:
            case 9:
            case 11:
            case 12:
            case 20:
            case 21:
            case 23:
            case 1002:
            case 1009:
                // use the value as is
                convertedValue = value;
                break;
            case 3:
            case 1004:
                convertedValue = value;
                break;
            case 4:
                convertedValue = value;

                if (field.isOnlyForSDC() && (!firstValue || (doc.getMetaContainer().getMetaValues(fieldName).isEmpty()))) {
                    doc.addMeta(fieldName + "_fulldate", convertedValue);
                }

                break;
            case 13:
            case 15:
            case 25:
                try {
                    convertedValue = Double.valueOf(value).toString();
                } catch (NumberFormatException pe) {
                    // Value parsing failed
                    // Field cannot be indexed
                    return;
                }
                break;
            case 1:
                try {
                    convertedValue = Integer.toString((int) Double.valueOf(value).doubleValue());
                } catch (NumberFormatException pe) {
                    // Value parsing failed
                    // Field cannot be indexed
                    return;
                }
                break;
            case 14:
            case 24:
                convertedValue = value;
                break;
            case 16:
                try {
                    convertedValue = Integer.toString(Integer.valueOf(value).intValue());
                } catch (NumberFormatException pe) {
                    // Value parsing failed
                    // Field cannot be indexed
                    return;
                }
                break;
            case 22:
                fieldName = "graph";
                convertedValue = value;
                break;
            case 6:
            case 7:
            case 1007:
                convertedValue = Boolean.valueOf(value).toString().toUpperCase();
            }

            // skip values that could not be converted
            if ((convertedValue != null) && (convertedValue.length() > 0)) {
                // Skip all values when the meta already exists
                if (!firstValue || (doc.getMetaContainer().getMetaValues(fieldName).isEmpty())) {
                    doc.addMeta(fieldName, parametric ? IndexingUtils.escapeSlash(convertedValue) : convertedValue);
                } 
                else {
                    return;
                }
            }

            firstValue = false;
        }
    }
    
    public static final void addSecurityRelatedMetasToDocument(
            Document doc,
            Record bdl,
            CrawlerConfig config)
            throws MatrixException {
        
        if (config.isUseIndexedSecurity()) {
            String dataElementValue = "";

            if (Config.useNewIndexedSecurity()) {
                dataElementValue = bdl.getSelectData("dov.name");
            } else {
                dataElementValue = bdl.getSelectData("dov.oid");
            }

            if ((dataElementValue == null) || dataElementValue.isEmpty()) {
                dataElementValue = "1";
            }

            doc.addMeta("mxov", dataElementValue);

            if (Config.useNewIndexedSecurity()) {
                dataElementValue = bdl.getSelectData("iov.name");
            } else {
                dataElementValue = bdl.getSelectData("iov.oid");
            }

            if ((dataElementValue == null) || dataElementValue.isEmpty()) {
                dataElementValue = "1";
            }

            doc.addMeta("mxov", dataElementValue);
        }
    }
    
    public static final void addTaxonomiesRelatedMetasToDocument(Document doc, Record bdl, List<Taxonomy> taxonomies) {
        // taxonomies
        for (Taxonomy taxonomy : taxonomies) {
            String indexedAs = taxonomy.indexedAs();
            String taxonomyValue = IndexingUtils.escapeSlash(bdl.getSelectData(taxonomy.getSelectable()));
            // Values are separated by |
            String[] splitValues = taxonomyValue.split("\\|");

            for (String taxValue : splitValues) {
                String convertedValue = CSELECT_DELIMITER_PATTERN.matcher(taxValue).replaceAll("/");

                if (convertedValue.length() > 0) {
                    if (taxonomy.getType() == 17) {
                        // Taxonomy Text field
                        // We need to keep only the last part of the taxonomy
                        doc.addMeta("text", convertedValue.substring(convertedValue.lastIndexOf("/") + 1));
                    } else {
                        // Special handling for taxonomy
                        // The value is prefixed with the taxonomy's indexed name
                        doc.addMeta("taxonomies", indexedAs + "/" + convertedValue);
                        SLASH_PATTERN.splitAsStream(convertedValue).forEach(value2 -> {                                            
                            doc.addMeta("flattenedtaxonomies", indexedAs + "/"+value2);
                        });
                    }
                }
            }
        }
    }

    public static void addEverybodySecurityToDocument(Document doc) {
        doc.addMeta("security", "Everybody");
    }
    
    private IndexingHelper() {
        // private constructor
    }
}
