/*
 * Holds the indexed vaults of the search configuration together with a settings object, and
 * answers lookups by scanning the vaults in array order and returning the first hit. Field lookups
 * build a key from a type or relationship name plus an optional attribute name, joined by the
 * character '\7'. Type resolution splits a '\7'-separated lineage and walks it from its last entry
 * back to its first until the vault has an indexed type. Static validators turn comma-separated
 * name lists into indexed-type arrays and throw MatrixException at the first name they cannot
 * resolve. The map builders pair each indexed type with its own name and the names of its direct,
 * non-indexed subtypes, taken from the CrawlerCache derived-type maps.
 */
package com.calnera.search.index.config;

import com.calnera.search.Log;
import com.calnera.search.index.CrawlerCache;
import com.calnera.search.index.config.management.ModelerConfigSetting;
import com.calnera.search.index.config.parser.bean.RelevancyDefinition;
import com.calnera.search.index.flattening.AggregationRuleDefinition;
import com.calnera.search.index.impl.IndexingUtils;
import com.calnera.search.index.impl.RelationshipLineage;
import com.calnera.search.index.impl.TypeLineage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

/*
 * DataModel
 *
 * Top level config object for our Search configuration. It hangs on to vaults and
 * taxonomies for the actual processing info.
 */
public class DataModelConfig {

    /**
     * Public, mutable list that appendMissingPrograms adds to; getMissingPrograms hands out this
     * same instance, so callers see and can change every entry.
     */
    public StringList missingPrograms = new StringList();
    /**
     * Array order decides which vault wins when several match, and indexedVaults() returns this
     * array itself, not a copy.
     */
    public final  IndexedVault[]  indexedVaults;
    /**
     * Backs every settings getter below; if it is null, each of those getters throws
     * NullPointerException.
     */
    private final ModelerConfigSetting mcs;
    private final String       xmlHash;
    
    
    public DataModelConfig( IndexedVault[] i, ModelerConfigSetting mcs, String hash )  {
        this.mcs = mcs;
        this.indexedVaults  = i;
        this.xmlHash        = hash;
    }

    public ModelerConfigSetting getModelerConfigSetting() {
        return this.mcs;
    }

    public String getXmlHash() {
        return xmlHash;
    }


    /*
     * taxonomies accumulated from the indexedVaults
     */
    public Taxonomy[]  taxonomies() {
        // Two passes: the first collects each vault's taxonomies and sums their lengths so the
        // result can be sized exactly, and the second copies them in vault order.
        Taxonomy [][] t = new Taxonomy[indexedVaults.length][];
        int total = 0;
        for (int i=0;i < indexedVaults.length; i++) {
           t[i] = this.indexedVaults[i].taxonomies();
           total += t[i].length;
        }
        Taxonomy[] result = new Taxonomy[total];
        int cur = 0;
        for (int i=0;i < indexedVaults.length; i++) {
            // Example: vaults with 2 and 3 taxonomies give a 5-element result, and the second
            // vault's entries start at offset 2 because cur is 2 by then.
            System.arraycopy(t[i], 0,  result, cur, t[i].length);
            cur+=t[i].length;
         }
        return result;
    }


    public IndexedVault[]  indexedVaults() {
        return indexedVaults;
    }

    public void appendMissingPrograms(String msg) {
        missingPrograms.addElement(msg);
    }

    public StringList getMissingPrograms() {
        return missingPrograms;
    }


    public  Field indexedBOField(String typeName, String attributeName) {
    	String key = typeName;
    	
    	if (attributeName != null && !attributeName.isEmpty()) {
    		// Example: type "Part" with attribute "Weight" gives the key "Part" + '\7' + "Weight";
    		// a null or empty attribute leaves the bare type name as the key.
    		key = typeName + "\7" + attributeName;
    	}
		
        for (int i =0; i < indexedVaults.length; i++) {
            Field field = indexedVaults[i].indexedBOField(key);
            if (field != null)  return field;
        }
        return null;
    }

    public  Field indexedBOField(String typeName) {
    	return indexedBOField(typeName, null);
    }
    
    
    // Assumes that field names do not overlap across vaults; the first match wins.
    public  Field indexedAllBOField(String name) {
        // Returns null when no vault has the name, including when there are no vaults at all.
        for(int i =0; i < indexedVaults.length; i++) {
            Field field = indexedVaults[i].indexedAllBOField(name);
            if (field != null) return field;
        }
        return null;
    }

    public  Field indexedRelField(String relName, String attributeName) {
    	String key = relName;
    	
    	// Same key scheme as indexedBOField, but the lookup goes to each vault's relationship
    	// fields.
    	if (attributeName != null && !attributeName.isEmpty()) {
    		key = relName + "\7" + attributeName;
    	}

        for (int i =0; i < indexedVaults.length; i++) {
            Field field = indexedVaults[i].indexedRelField(key);
            if (field != null) return field;
        }
        return null;    
    }
    
    public Field indexedRelField(String relName) {
    	return indexedRelField(relName, null);
    }
    
    /**
     *  This method is left behind for backward compatibility, this call assumes business-object
     */
    @Deprecated
    public  Field indexedTaxonomyField(String name) {
    	return indexedTaxonomyField(true, name);
    }
    
    public  Field indexedTaxonomyField(boolean isBO, String name) {
        for (int i =0; i < indexedVaults.length; i++) {
        	// isBO chooses between business-object and relationship taxonomy fields; the first
        	// vault that returns a non-null field ends the search.
        	Field field = isBO ? indexedVaults[i].indexedTaxonomyField(name) : indexedVaults[i].indexedRelTaxonomyField(name);
            if (field != null) return field;
        }
        return null;    	
    }
    
    public String taxonomyFieldName(String name) throws MatrixException {
    	// The name is unescaped before lookup, and only business-object taxonomy fields are
    	// searched; a miss in every vault throws instead of returning null.
    	name = IndexingUtils.unescapeFieldName(name);
        for (int i =0; i < indexedVaults.length; i++) {
            Field field = indexedVaults[i].indexedTaxonomyField(name);
            if (field != null) return field.getName();
        }
        throw new MatrixException("cannot find taxonomy field named '" + name + "'");
    }
    
    /**
     *  This method is left behind for backward compatibility, this call assumes business-object
     */
    @Deprecated
    public List<Field>  getFields(String name, String value) {
    	return getFields(true, name, value);
    }
    
    /**
     *  Returns List of BusinessObject or Relationship Fields that are having given attribute with given value 
     *  @param  isBO - true for business-object fields, false for relationship fields
     *  @param  name - name of the attribute(UI) associated with field
     *  @param  value - value of the attribute associated with field
     *  @returns - List of Field 
     */
    public List<Field>  getFields(boolean isBO, String name, String value) {
        List<Field> fields = new ArrayList<>();
        for (int i =0; i < indexedVaults.length; i++) {
        	// Every vault contributes, so the result can hold fields from several vaults in vault
        	// order, and it is empty when nothing matches.
        	Field[] indexedFields = isBO ? indexedVaults[i].indexedAllBOFields() : indexedVaults[i].indexedAllRelFields();
            for (int j =0; j < indexedFields.length; j++) {
                Map<String, String> attrMap = indexedFields[j].getAttributes();
                if (attrMap != null  && attrMap.containsKey(name)) {
                    // The attribute key must match exactly while the value is compared ignoring
                    // case; a null value argument throws NullPointerException once any field
                    // carries the attribute.
                    if (value.equalsIgnoreCase(attrMap.get(name))) {
                        fields.add(indexedFields[j]);
                    }
                }
            }
        }
        return fields;
    }

    /**
     * Returns the indexedType which has the given type name or one of its base types
     * configured in the given vault, searching from the most specific type in the lineage.
     * If there is no configured type which fits this criteria, then null is returned.
     */
    public LatticeObjectIndexedType getBOIndexedType(Context context, IndexedVault vault, String typeName) {
    	BOIndexedType result=null;
		String boTypeLineage = null;
		
		try {
			// If lineage loading fails, the exception is logged and boTypeLineage stays null, so
			// the method falls through to the second log and returns null.
			boTypeLineage = TypeLineage.getLineage(context, typeName);
		} catch(MatrixException ex) {
			Log.OLOGGER.error(Log.getTenantMarker(context), "Exception while loading lineage of  type: {}. Skipping all results of this type.", typeName, ex);
		}
		
		if (boTypeLineage != null && !boTypeLineage.isEmpty()) {
			String boTypes[] = boTypeLineage.split("\7");
			
			// The first type the vault indexes, counting back from the end of the lineage, is
			// returned; if none is indexed, result is left null after the last iteration.
			for (int j = boTypes.length - 1; j >= 0; j--) {
        		result = (BOIndexedType) vault.indexedBusinessObjectType(boTypes[j]);
        		
        		if (result!= null) break;
        	}
		} else {
			Log.OLOGGER.error(Log.getTenantMarker(context), "Unable to load lineage of type: {}.", typeName);
		}

    	
    	return result;
    }
    
    /**
     * Returns the indexedType which has the given relationship type name or one of its base types
     * configured in the given vault, searching from the most specific type in the lineage.
     * If there is no configured type which fits this criteria, then null is returned.
     */
    public LatticeObjectIndexedType getRelIndexedType(Context context, IndexedVault vault, String typeName) {
    	RelIndexedType result=null;
		String lineage = null;
		
		try {
			lineage = RelationshipLineage.getLineage(context, typeName);
		} catch(MatrixException ex) {
			Log.OLOGGER.error(Log.getTenantMarker(context), "Exception while loading lineage of relationship type: {}. Skipping all results of this relationship type.", typeName, ex);
		}
		
		if (lineage != null && !lineage.isEmpty()) {
			// Same backward walk as getBOIndexedType, but over relationship lineage and the
			// vault's indexed relationship types.
			String relTypes[] = lineage.split("\7");
			
			for (int j = relTypes.length - 1; j >= 0; j--) {
        		result = (RelIndexedType) vault.indexedRelationshipType(relTypes[j]);
        		
        		if (result!= null) break;
        	}
		} else {
			Log.OLOGGER.error(Log.getTenantMarker(context), "Unable to load lineage of relationship type: {}.", typeName);
		}

    	
    	return result;
    }
    
    public List<AggregationRuleDefinition> getAllAggregationRuleDefinitions(){
    	
    	List<AggregationRuleDefinition> aggRuleConfigs = new ArrayList<>();
    	
    	for(IndexedVault vault: indexedVaults){
    		// Rules from all vaults are merged into one new list in vault order; nothing is
    		// deduplicated.
    		aggRuleConfigs.addAll(vault.getAggregationRules());
    	}
    	
    	return aggRuleConfigs;
    	
    }
    
    public String field(String name) throws MatrixException  {
        return IndexingUtils.unescapeFieldName(name);
    }

    public static BOIndexedType[] validateTypes(IndexedVault mainVault, String strTypes) throws MatrixException {
        // Tokens are not trimmed, so "A, B" looks up " B" with its leading space; repeated names
        // add the same type twice, and an empty string yields an empty array.
        StringTokenizer tok = new StringTokenizer(strTypes, ",");
        List<BOIndexedType> validTypes = new ArrayList<>();
        while (tok.hasMoreTokens()) {
            String type = tok.nextToken();
            boolean foundType = false;
            for (BOIndexedType iType : mainVault.getIndexedBOTypes()) {
                if (iType.getName().equals(type)) {
                    foundType = true;
                    validTypes.add(iType);
                    break;
                }
            }
            // Validation stops at the first unknown name, so none of the names already matched are
            // returned.
            if (foundType == false) {
                throw new MatrixException("type "+type+" not found in system searchindex");
            }
        }
        return validTypes.toArray(new BOIndexedType[0]);

    }

    public static RelIndexedType[] validateRels(IndexedVault mainVault, String strRel) throws MatrixException {
        // Same rules as validateTypes, applied to the vault's indexed relationship types.
        StringTokenizer tok = new StringTokenizer(strRel, ",");
        List<RelIndexedType> validTypes = new ArrayList<>();
        while (tok.hasMoreTokens()) {
            String rel = tok.nextToken();
            boolean foundRel = false;
            for (RelIndexedType iRel : mainVault.getIndexedRelTypes()) {
                if (iRel.getName().equals(rel)) {
                    foundRel = true;
                    validTypes.add(iRel);
                    break;
                }
            }
            if (foundRel == false) {
                throw new MatrixException("relationship "+rel+" not found in system searchindex");
            }
        }
        return validTypes.toArray(new RelIndexedType[0]);

    }
    
    public static BOIndexedType[] validateTypesInLineage(Context ctx, IndexedVault mainVault, String strTypes) throws MatrixException {
        StringTokenizer tok = new StringTokenizer(strTypes, ",");
        List<BOIndexedType> validTypes = new ArrayList<>();
        while (tok.hasMoreTokens()) {
            String type = tok.nextToken();
            boolean foundType = false;
            String boTypes = null;
        
        	try {
        		// Uses the full lineage, so a name that is not itself indexed still validates when
        		// one of its lineage entries is indexed.
        		boTypes = TypeLineage.getFullLineage(ctx, type);
        		
        		if (boTypes != null) {
        			String boTypeArray[] = boTypes.split("\7");

        			// Walks from the last lineage entry backward and stops at the first one the
        			// vault indexes; ArrayList.add returns true, which sets foundType and ends
        			// both loops.
        			for (int j = boTypeArray.length - 1; !foundType && j >= 0; j--) {
        	            for (BOIndexedType iType : mainVault.getIndexedBOTypes()) {
        	                if (iType.name.equals(boTypeArray[j])) {
        	                	foundType = validTypes.add(iType);
        	                    
        	                    break;
        	                }
        	            }
        			}
        		}
            } catch (Exception ex) {
    			// Any lookup failure is logged here, and because foundType stays false the
    			// MatrixException below is still thrown for this type.
    			Log.OLOGGER.error(Log.getTenantMarker(ctx), "Unable to load type lineage for type:{}; Businessobjects of this type will not be indexed.", type, ex);
    		}

            if (!foundType) {
                throw new MatrixException("type: "+type+" not found in system searchindex lineage");
            }
        }
        return validTypes.toArray(new BOIndexedType[0]);

    }

    public static RelIndexedType[] validateRelsInLineage(Context ctx, IndexedVault mainVault, String strRel) throws MatrixException {
        StringTokenizer tok = new StringTokenizer(strRel, ",");
        List<RelIndexedType> validTypes = new ArrayList<>();
        while (tok.hasMoreTokens()) {
            String rel = tok.nextToken();
            boolean foundRel = false;
            String relTypes = null;
        
        	try {
        		relTypes = RelationshipLineage.getFullLineage(ctx, rel);
        		
        		if (relTypes != null) {
        			String relTypeArray[] = relTypes.split("\7");

        			// Mirrors validateTypesInLineage for relationships: it uses the full
        			// relationship lineage, checks the last entry first, and each name contributes
        			// exactly one type.
        			for (int j = relTypeArray.length - 1; !foundRel && j >= 0; j--) {
        	            for (RelIndexedType iType : mainVault.getIndexedRelTypes()) {
        	                if (iType.name.equals(relTypeArray[j])) {
        	                	foundRel = validTypes.add(iType);
        	                    
        	                    break;
        	                }
        	            }
        			}
        		}
            } catch (Exception ex) {
    			Log.OLOGGER.error(Log.getTenantMarker(ctx), "Unable to load relationship lineage for relationship type:{}; Connections of this rel-type will not be indexed.", rel, ex);
    		}

            if (!foundRel) {
                throw new MatrixException("relationship: "+rel+" not found in system searchindex lineage");
            }
        }
        return validTypes.toArray(new RelIndexedType[0]);
    }
    
    public String getDs6wPredicateConfigType(String predicate) throws Exception {
    	String configType = "";    	
    	// only the first vault is consulted
    	for(IndexedVault vault : indexedVaults) {
    		// The predicate is escaped and lower-cased before lookup, so the mapping keys must be
    		// stored in that form; with no vaults the method returns the empty string.
    		configType = vault.getDs6wTagConfigTypeMapping().get(IndexingUtils.escapeFieldName(predicate).toLowerCase());
    		if (configType == null) {
    			throw new MatrixException("ds6wPredicate: "+predicate+" is undefined in config.");
    		} else {
    			break;
    		}
    	}
    	
    	return configType;
    }
    
    /**
     * The getters from here through getRelevancies pass the settings object's fields straight
     * through; getRelevancies returns that object's own list.
     */
    public boolean isNameWeightedSearch() {
        return mcs.nameWeightedSearch;
    }

    public int getMaxParValues() {
        return mcs.maxParValues;
    }

    public boolean hasSuggest() {
        return mcs.hasSuggest;
    }

    public int getNGrams() {
        return mcs.nGrams;
    }


    public int getRebuildIntervalHours() {
        return mcs.rebuildIntervalHours;
    }

    public int getCountThreshold() {
        return mcs.countThreshold;
    }

    public int getMaxMatches() {
        return mcs.maxMatches;
    }

    public boolean needOntology() {
        return mcs.needOntology;
    }

    public boolean isCaseinsensitive() {
        return mcs.caseinsensitive;
    }

    public boolean isAdvancedtokenization() {
        return mcs.advancedtokenization;
    }

    public boolean isApproximation() {
        return mcs.approximation;
    }

    public boolean isPlmParamActive() {
        return mcs.plmParamActive;
    }

    public boolean getCleanupContent() {
        return mcs.cleanupContent;
    }

    public boolean isAddWildcardActive() {
        return mcs.addWildcardActive;
    }

    public int getMaxHitsPerSlice() {
        return mcs.maxHitsPerSlice;
    }

    public int getMaxQueryTimeMS() {
        return mcs.maxQueryTimeMS;
    }

    public int getMaxTotalTimeMS() {
        return mcs.maxTotalTimeMS;
    }

    public int getMaxSentenceSegments() {
        return mcs.maxSentenceSegments;
    }

    public int getMaxBytesToProcess() {
        return mcs.maxBytesToProcess;
    }

    public boolean getEnabled() {
        return mcs.enabled;
    }

    public List<RelevancyDefinition> getRelevancies() {
        return mcs.relevancies;
    }
    
    public final Map<LatticeObjectIndexedType, Set<String>> computeMapOfIndexedTypes(final Context context, final String tenantId, final LatticeType type) throws MatrixException {
    	// The tenant id selects a single vault; the switch then takes that vault's business-object
    	// or relationship types, and any other lattice type is rejected.
    	IndexedVault indexedVault = IndexingUtils.findVault(context, this, tenantId);
    	
    	if (indexedVault == null) {
        	throw new MatrixException("No indexed vault available [vault='" + tenantId + "']");
        }
    	
    	LatticeObjectIndexedType[] indexedTypes;
    	
    	switch (type) {
    	case BUSINESSOBJECT:
    		indexedTypes = indexedVault.indexedBusinessObjectTypes();
    		
    		break;
    		
    	case RELATIONSHIP:
    		indexedTypes = indexedVault.indexedRelationshipTypes();
    		
    		break;
    		
    	default:
			throw new UnsupportedOperationException("Unsupported lattice type: " + type);
    	}
        
        return computeMapOfIndexedTypes(context, indexedTypes);
    }
    
    public final static Map<LatticeObjectIndexedType, Set<String>> computeMapOfIndexedTypes(final Context context, final LatticeObjectIndexedType[] indexedTypes) throws MatrixException {
    	final List<LatticeObjectIndexedType> indexedTypeList = Arrays.asList(indexedTypes);
        final Map<LatticeObjectIndexedType, Set<String>> mapOfIndexedTypes;
        
        // The kind of the first element decides which derived-type map is used; an empty array
        // takes the business-object map and yields an empty result.
        if ((indexedTypes.length > 0) && RelIndexedType.class.isInstance(indexedTypes[0])) {
        	mapOfIndexedTypes = computeMapOfIndexedTypes(context, indexedTypeList, CrawlerCache.getDerivedRelTypes(context));
        } else {
        	mapOfIndexedTypes = computeMapOfIndexedTypes(context, indexedTypeList, CrawlerCache.getDerivedBOTypes(context));
        }
        
        return mapOfIndexedTypes;
    }
    
    private final static <T> Map<LatticeObjectIndexedType, Set<String>> computeMapOfIndexedTypes(final Context context, final List<T> indexedTypeList, final Map<String, Set<String>> mapOfDerivedTypes) throws MatrixException {
    	final int indexedTypeCount = indexedTypeList.size();
    	final Map<LatticeObjectIndexedType, Set<String>> mapOfIndexedTypes = new HashMap<>();
    	{
    		// All indexed names are gathered before any subtypes are added, so add_subtypes can
    		// tell indexed subtypes from non-indexed ones whatever the list order.
    		final Set<String> allTypeNames = new HashSet<>();
    		
    		for (int i = 0; i < indexedTypeCount; i++) {
            	allTypeNames.add(((LatticeObjectIndexedType) indexedTypeList.get(i)).getName());
            }
    		
    		final Set<String> indexedTypeNames = Collections.unmodifiableSet(allTypeNames);
    		
    		for (int i = 0; i < indexedTypeCount; i++) {
        		final Set<String> indexedLeafTypeNames = new HashSet<>();
        		final LatticeObjectIndexedType indexedType = (LatticeObjectIndexedType) indexedTypeList.get(i);
                
        		// types no longer present in the derived-type map are skipped
        		if (mapOfDerivedTypes.containsKey(indexedType.getName())) {
        			// The set is put in the map before it is filled; the map holds the same set
        			// instance, so the names added afterwards show up in the map entry.
        			mapOfIndexedTypes.put(indexedType, indexedLeafTypeNames);
        			indexedLeafTypeNames.add(indexedType.getName());
        			add_subtypes(indexedType, indexedLeafTypeNames, mapOfDerivedTypes, indexedTypeNames);
        		}
        	}
    	}
    	
    	return mapOfIndexedTypes;
    }
    
    /*
     * Adds the direct sub types of the given type that are neither indexed themselves
     * nor reachable through an indexed direct sub type.
     */
    private final static void add_subtypes(String indexedTypeName, Set<String> indexedLeafTypeNames, Map<?, ?> mapOfDerivedTypes, Set<String> indexedTypeNames) {
        // Example: indexed A has direct subtypes B (indexed), C and D, and B's direct subtypes
        // include D; D lands in subTypeNames, so A's set gains only C.
        if (mapOfDerivedTypes.containsKey(indexedTypeName)) {
        	final Set<String> subTypeNames = new HashSet<>();
        	final Set<?> directSubTypeNames = (Set<?>) mapOfDerivedTypes.get(indexedTypeName);
        	
        	for (Object directSubTypeObject : directSubTypeNames) {
        		final String directSubTypeName = directSubTypeObject.toString();
        		
        		if (indexedTypeNames.contains(directSubTypeName)) {
        			// Only one level below an indexed direct subtype is collected here, namely
        			// that subtype's own entry in the derived map.
        			final Set<?> indirectSubTypeNames = (Set<?>) mapOfDerivedTypes.get(directSubTypeName);
        			
        			if (indirectSubTypeNames != null) {
        				subTypeNames.addAll((Set) indirectSubTypeNames);
        			}
        		}
        	}
        	
        	for (Object directSubTypeObject : directSubTypeNames) {
        		final String directSubTypeName = directSubTypeObject.toString();
        		
        		if (!indexedTypeNames.contains(directSubTypeName)) {
        			if (!subTypeNames.contains(directSubTypeName)) {
        				indexedLeafTypeNames.add(directSubTypeName);
        			}
        		}
        	}
        }
    }
    
    private final static void add_subtypes(LatticeObjectIndexedType indexedType, Set<String> indexedLeafTypeNames, Map<?, ?> mapOfDerivedTypes, Set<String> indexedTypeNames) {
        // Adapter that looks up by the indexed type's name, so a type with no entry in the derived
        // map gains no subtypes.
        add_subtypes(indexedType.getName(), indexedLeafTypeNames, mapOfDerivedTypes, indexedTypeNames);
    }


}
