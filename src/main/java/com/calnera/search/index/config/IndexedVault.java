package com.calnera.search.index.config;

import com.calnera.search.index.config.parser.ConfigParserUtil;
import com.calnera.search.index.config.parser.DataModelConfigParser;
import com.calnera.search.index.flattening.AggregationRuleDefinition;
import com.calnera.search.index.impl.IndexingUtils;
import com.calnera.search.index.impl.TypeLineage;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Maintains information on business object types and relationship types to be
 * indexed.
 */
public final class IndexedVault {

	private String indexedVaultsPattern;

	private String excludedVaultsPattern;

	private FileFormatType[] includedFormats;

	private FileStore[] includedStores;

	private String[] includedExtensions;

	/** Business Object types indexed. */
	private BOIndexedType[] indexedBOTypes;

	/** Relationship types indexed. */
	private RelIndexedType[] indexedRelTypes;

	private Map<String, Field> boFieldsIndexedByName;

	private Map<String, Field> relFieldsIndexedByName;

	private Map<String, Boolean> typeConfigAttrIndexFile;
	
	private Map<String, String[]> typeConfigAttrExtensions;
	
	/** All the possible BOs that have been indexed. */
	private final Map<String, Field> boFieldsMap;
	
	/** All the possible RELs that have been indexed. */
	private final Map<String, Field> relFieldsMap;
	
	/** All the possible hardcoded attributes BOs that have been indexed. */
	private final Map<String, Field> hcBOFieldsMap;

	/** All the possible hard coded attributes RELs that have been indexed. */
	private final Map<String, Field> hcRelFieldsMap;

	private List<AggregationRuleDefinition> aggRules;
	
	private final DataModelConfigParser.MapOfFields boTypeFields;
	
	private final DataModelConfigParser.MapOfFields relTypeFields;
	
	private final Map<String, Set<BOIndexedType>> includeToBOTypesMap;
	
	private final Map<String, Set<RelIndexedType>> includeToRELTypesMap;
	
	/** Business Object types excluded. */
	public final List<String> excludeBOTypes;

	/** Relationship types excluded. */
	public final List<String> excludeRelTypes;

	/** List of attributes excluded from crawl. */
	public final List<String> excludeAttributes;

	private Map<String, String> ds6wTagConfigTypeMapping;

	/**
	 * Constructor.
	 * 
	 * @param boTypes       Business Object types.
	 * @param boFieldsMap   Map of names vs Field for a Business Object.
	 * @param relTypes      Relationship types.
	 * @param relFieldsMap  Map of names vs Field for a Relationship.
	 * @param excludeBOTypes Business Object types to be excluded.
	 * @param excludeRelTypes Relationship types to be excluded.
	 * @param excludeAttributes Attributes to be excluded.
	 */
	public IndexedVault(final String indexedVaultsPattern, final String excludedVaultsPattern,
			final BOIndexedType[] boTypes, final RelIndexedType[] relTypes, 
			Map<String, Field> boFieldsMap, Map<String, Field> relFieldsMap, 
			DataModelConfigParser.MapOfFields boTypeFields, DataModelConfigParser.MapOfFields relTypeFields,
			Map<String, Set<BOIndexedType>> includeToBOTypesMap,
			Map<String, Set<RelIndexedType>> includeToRELTypesMap,
			List<AggregationRuleDefinition> aggregationRules,
			final List<String> excludeBOTypes, final List<String> excludeRelTypes, final List<String> excludeAttributes, final FileFormatType[] inclFormats, final FileStore[] inclStores, final String[] inclExtensions) {

		this.indexedVaultsPattern = indexedVaultsPattern;
		this.excludedVaultsPattern = excludedVaultsPattern;
		this.indexedBOTypes = boTypes;
		this.indexedRelTypes = relTypes;
		this.boFieldsMap = Collections.unmodifiableMap(boFieldsMap);
		this.relFieldsMap = Collections.unmodifiableMap(relFieldsMap);
		
		this.aggRules = aggregationRules;
		
		this.includedFormats = inclFormats;
		this.includedStores = inclStores;
		this.includedExtensions = inclExtensions;
		
		// the boFieldsIndexedByName we get in the end (after filtering) will not have 
		// all the boFieldsMap or even these boTypes will not have all the fields from the 
		// boFieldsMap because we mark only those fields which are referenced in some type
		// - so each boType may reference only a subset of boFieldsMap
		// similar for relations...
		Map<String, Field> boFieldsIndexedByName = new HashMap<>();
		Map<String, Field> relFieldsIndexedByName = new HashMap<>();
		Map<String, Boolean> attrIndexFile = new HashMap<>();
		Map<String, String[]> attrExtensions = new HashMap<>();
		if (this.indexedBOTypes != null ) {
			for (int ix=0; ix<this.indexedBOTypes.length; ix++) {
				this.indexedBOTypes[ix].addFields(boFieldsIndexedByName);
				this.indexedBOTypes[ix].addIndexFile(attrIndexFile);
				this.indexedBOTypes[ix].addExtensions(attrExtensions);
			}
		}
		if (this.indexedRelTypes != null ) {
			for (int ix=0; ix<this.indexedRelTypes.length; ix++) {
				this.indexedRelTypes[ix].addFields(relFieldsIndexedByName);
			}
		}
		
		this.boFieldsIndexedByName = Collections.unmodifiableMap(boFieldsIndexedByName);
		this.relFieldsIndexedByName = Collections.unmodifiableMap(relFieldsIndexedByName);
		this.typeConfigAttrIndexFile = Collections.unmodifiableMap(attrIndexFile);
		this.typeConfigAttrExtensions = Collections.unmodifiableMap(attrExtensions);
		
		Map<String, Field> hcBO = new HashMap<>();
		Map<String, Field> hcReL = new HashMap<>();
		for (String attrName : boFieldsIndexedByName.keySet()) {
			if (ConfigBasics.isBOBasic(attrName)) {
				hcBO.put(attrName, boFieldsIndexedByName.get(attrName));
			}
		}
		for (String attrName : relFieldsIndexedByName.keySet()) {
			if (ConfigBasics.isROBasic(attrName)) {
				hcReL.put(attrName, relFieldsIndexedByName.get(attrName));
			}
		}
		this.hcBOFieldsMap = Collections.unmodifiableMap(hcBO);
		this.hcRelFieldsMap = Collections.unmodifiableMap(hcReL);
		
		this.excludeBOTypes = Collections.unmodifiableList(excludeBOTypes);
		this.excludeRelTypes = Collections.unmodifiableList(excludeRelTypes);
		this.excludeAttributes = Collections.unmodifiableList(excludeAttributes);
		
		this.boTypeFields = boTypeFields;
		this.relTypeFields = relTypeFields;
		
		this.includeToBOTypesMap = includeToBOTypesMap;
		this.includeToRELTypesMap = includeToRELTypesMap;
	}

	public DataModelConfigParser.MapOfFields getBOTypeFields() {
		return boTypeFields;
	}

	public DataModelConfigParser.MapOfFields getRelTypeFields() {
		return relTypeFields;
	}

	public Map<String, Set<BOIndexedType>> getIncludeToBOTypesMap() {
		return includeToBOTypesMap;
	}

	public Map<String, Set<RelIndexedType>> getIncludeToRELTypesMap() {
		return includeToRELTypesMap;
	}
	
	public List<AggregationRuleDefinition> getAggregationRules() {
		return this.aggRules;
	}
	
	public Collection<Field> getHardCodedBOFields() {
		return this.hcBOFieldsMap.values();
	}
	
	public Collection<Field> getHardCodedRelFields() {
		return this.hcRelFieldsMap.values();
	}

	
	private boolean indexFileByParentType(Context ctx, String type) throws MatrixException {
		boolean indexFile = false;
		String lineage = TypeLineage.getLineage(ctx, type);
		if (lineage != null) {
			String[] parents = lineage.split("\u0007");

			for (int index = parents.length-1; index >= 0; index--) {
				BOIndexedType indexedBOType = indexedBusinessObjectType(parents[index].trim());
				if (indexedBOType != null) {
					return indexedBOType.isIndexFile();
				}
			}
		}
		return indexFile;
	}
	
	public Boolean indexFileByBOType(Context ctx, String type) throws MatrixException {
		Boolean indexFile = typeConfigAttrIndexFile.get(type);
		if (null == indexFile) {
			indexFile = indexFileByParentType(ctx, type);
		}
		return indexFile;
	}
	

	private String[] extensionsByParentType(Context ctx, String type) throws MatrixException {
		String[] extensions = null;
		String lineage = TypeLineage.getLineage(ctx, type);
		if (lineage != null) {
			String[] parents = lineage.split("\u0007");

			for (int index = parents.length-1; index >= 0; index--) {
				BOIndexedType indexedBOType = indexedBusinessObjectType(parents[index].trim());
				if (indexedBOType != null ) {
					return indexedBOType.getExtensions();
				}
			}
		}
		return extensions;
	}
	
	public String[] extensionsByBOType(Context ctx, String type) throws MatrixException {
		String[] extensions = typeConfigAttrExtensions.get(type);
		if (null == extensions) {
			extensions = extensionsByParentType(ctx, type);
		}
		return extensions;
	}
	
	/**
	 * Returns all taxonomies.
	 * 
	 * @return Array of taxonomies.
	 */
	public Taxonomy[] taxonomies() {
		return taxonomies(null);
	}

	/**
	 * Returns all taxonomies.
	 * 
	 * @return Array of filtered taxonomies.
	 */
	public Taxonomy[] taxonomies(LatticeObjectIndexedType[] types) {
		List<Taxonomy> taxonomies = new LinkedList<Taxonomy>();
		for (LatticeObjectIndexedType type : this.indexedBOTypes) {
			if (types != null) {
				for (LatticeObjectIndexedType filter : types) {
					if (filter.name.equalsIgnoreCase(type.name)) {
						type.addTaxonomies(taxonomies);
						break;
					}
				}
			} else {
				type.addTaxonomies(taxonomies);
			}
		}
		return taxonomies.toArray(new Taxonomy[0]);
	}

	/**
	 * Returns all taxonomies.
	 * 
	 * @return Array of taxonomies.
	 */
	public Taxonomy[] reltaxonomies() {
		return reltaxonomies(null);
	}

	/**
	 * Returns all taxonomies.
	 * 
	 * @return Array of filtered taxonomies.
	 */
	public Taxonomy[] reltaxonomies(LatticeObjectIndexedType[] types) {
		List<Taxonomy> taxonomies = new LinkedList<Taxonomy>();
		for (RelIndexedType type : this.indexedRelTypes) {
			if (types != null) {
				for (LatticeObjectIndexedType filter : types) {
					if (filter.name.equalsIgnoreCase(type.name)) {
						type.addTaxonomies(taxonomies);
						break;
					}
				}
			} else {
				type.addTaxonomies(taxonomies);
			}
		}
		return taxonomies.toArray(new Taxonomy[0]);
	}

	/**
	 * Returns a taxonomy field for a given taxonomy key name.
	 * 
	 * @param name Taxonomy name field to find.
	 * @return Taxonomy field.
	 */
	public Field indexedTaxonomyField(String name) {
		return indexedField(taxonomies(), name);
	}

	/**
	 * Returns a taxonomy field for a given taxonomy key name.
	 * 
	 * @param name Taxonomy name field to find.
	 * @return Taxonomy field.
	 */
	public Field indexedRelTaxonomyField(String name) {
		return indexedField(reltaxonomies(), name);
	}
	
	/**
	 * Returns a field for a business object given a field name.
	 * 
	 * @param name Field name to find.
	 * @return Field of the business object type.
	 */
	public Field indexedBOField(String name) {
		return boFieldsIndexedByName.get(name.toLowerCase());
	}

	/**
	 * Returns a field for a relationship type given a field name.
	 * 
	 * @param name Field name to find.
	 * @return Field of a relationship type.
	 */
	public Field indexedRelField(String name) {
		return relFieldsIndexedByName.get(name.toLowerCase());
	}


	/**
	 * Returns a field for a business object given a field name.
	 * 
	 * @param name Field name to find.
	 * @return Field of the business object type.
	 */
	public Field indexedAllBOField(String name) {
		return boFieldsMap.get(name.toLowerCase());
	}

	/**
	 * Returns a field given a field name.
	 * 
	 * @param fields Fields to search.
	 * @param name   Name of field to find.
	 * @return Field or null if not found.
	 */
	private Field indexedField(Field[] fields, String name) {
		if (null == fields || null == name) {
			return null;
		}
		
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].name.equalsIgnoreCase(name)) {
				return fields[i];
			}
		}

		return null;
	}

	/**
	 * Always returns null.
	 * 
	 * @param selectable Selectable that identifies the field.
	 * @return null.
	 */
	@Deprecated
	public Field indexedBOFieldBySelectable(String selectable) {
		return null;
	}

	/**
	 * Returns the union of all indexed Business Object fields in all types (with duplicates if needed).
	 * 
	 * @return Array of Business Object Fields.
	 */
	public Field[] indexedBOFields() {
		return indexedBOFields(null);
	}
	
	/**
	 * Returns the union of all indexed Business Object fields in all types
	 * (with duplicates if needed) with a filter.
	 * 
	 * @param types Filter.
	 * @return Array of Business Object Fields.
	 */
	public Field[] indexedBOFields(BOIndexedType[] types) {
		List<Field> fields = new LinkedList<Field>();
		HashSet<Field> names = new HashSet<Field>();
		for (BOIndexedType type : this.indexedBOTypes) {
			if (types != null) {
				for (BOIndexedType filter : types) {
					if (filter.name.equalsIgnoreCase(type.name)) {
						type.addFields(fields, names);
						break;
					}
				}
			} else {
				type.addFields(fields, names);
			}
		}
		return fields.toArray(new Field[0]);
	}

	public Field[] indexedAllBOFields() {
		List<Field> fields = new LinkedList<Field>();
		for (Field field : this.boFieldsMap.values()) {
			fields.add(field);
		}
		return fields.toArray(new Field[0]);
	}

	
	/**
	 * Returns the union of all indexed relationship fields in all types (with
	 * duplicates if needed).
	 * 
	 * @return Array of Relationship Fields.
	 */
	public Field[] indexedRelFields() {
		return indexedRelFields(null);
	}
	
	/**
	 * Returns the union of all indexed relationship fields in all types (with
	 * duplicates if needed) with a filter.
	 * 
	 * @return Array of Relationship Fields.
	 */
	public Field[] indexedRelFields(RelIndexedType[] types) {
		List<Field> fields = new LinkedList<Field>();
		HashSet<Field> names = new HashSet<Field>();
		for (RelIndexedType type : this.indexedRelTypes) {
			if (types != null) {
				for (RelIndexedType filter : types) {
					if (filter.name.equalsIgnoreCase(type.name)) {
						type.addFields(fields, names);
						break;
					}
				}
			} else {
				type.addFields(fields, names);
			}
		}
		return fields.toArray(new Field[0]);
	}

	public Field[] indexedAllRelFields() {
		List<Field> fields = new LinkedList<Field>();
		HashSet<Field> names = new HashSet<Field>();
		for (int i = 0; i < indexedRelTypes.length; i++) {
			indexedRelTypes[i].addFields(fields, names);
		}
		return fields.toArray(new Field[0]);
	}

	/**
	 * Returns the indexed type definition configuration for the given
	 * Business Object type name.
	 * 
	 * @param boTypeName Business Object type name to find.
	 * @return BOIndexedType object or null if not in the indexed types.
	 */
	public BOIndexedType indexedBusinessObjectType(String boTypeName) {
		for (int i = 0; i < this.indexedBOTypes.length; i++) {
			if (indexedBOTypes[i].name.equalsIgnoreCase(boTypeName)) {
				return indexedBOTypes[i];
			}
		}
		return null;
	}

	/**
	 * Returns all indexed Business Object types.
	 * 
	 * @return Array of indexed Business Object types.
	 */
	public BOIndexedType[] indexedBusinessObjectTypes() {
		return indexedBusinessObjectTypes(null, null);
	}

	/**
	 * Returns Business Object indexed types for a list of types with hierarchy.
	 * 
	 * @param names Name list.
	 * @return Array of indexed Business Object types.
	 */
	public BOIndexedType[] indexedBusinessObjectTypes(Set<String> names, Map<String, Set<String>> MapOfLineages) {
		if (names != null) {
			List<BOIndexedType> bos = new LinkedList<BOIndexedType>();
			Iterator<String> listNames = names.iterator();
			while(listNames.hasNext()) {
				String name = listNames.next();
				while(name != null) {
					boolean found = false;
					for (int i=0; i < indexedBOTypes.length; i++) {
						if (indexedBOTypes[i].name.equalsIgnoreCase(name)) {
							bos.add(indexedBOTypes[i]);
							found = true;
							break;
						}
						if (indexedBOTypes[i].exclude != null && ! indexedBOTypes[i].exclude.isEmpty() ) {
							StringTokenizer tokenizer = new StringTokenizer(indexedBOTypes[i].exclude, ",");
							while (tokenizer.hasMoreElements()) {
								if (tokenizer.nextToken().equals(name)) {
									found = true;
									break;
								}
							}
						}
						if (found) {
							break;
						}
					}
					if (found) {
						break;
					}
					Set<String> parents = MapOfLineages.get(name);
					if (parents != null) {
						Iterator<String> parentNames = parents.iterator();
						if (parentNames.hasNext()) {
							name = parentNames.next();
						} else {
							name = null;
						}
					} else {
						name = null;
					}
				}
			}
			return bos.toArray(new BOIndexedType[0]);
		} 
		return this.indexedBOTypes;
	}

	/**
	 * Returns all indexed Business Object types which contain a given field.
	 * 
	 * @param name Field name.
	 * @return List of Business Object indexed types.
	 */
	public BOIndexedType[] indexedBusinessObjectTypesWithField(String name) {
		List<BOIndexedType> bos = new LinkedList<BOIndexedType>();
		for (int i = 0; i < this.indexedBOTypes.length; i++) {
			if (indexedBOTypes[i].getField(name) != null) {
				bos.add(indexedBOTypes[i]);
			}
		}
		return bos.toArray(new BOIndexedType[0]);
	}

	/**
	 * Returns the indexed type configuration for a given Relationship type name.
	 * 
	 * @param relTypeName Relationship type name to find.
	 * @return RelIndexedType object or null if not in the indexed types.
	 */
	public RelIndexedType indexedRelationshipType(String relTypeName) {
		RelIndexedType relType = null;
		for (RelIndexedType i : this.indexedRelTypes) {
			if (i.name.equalsIgnoreCase(relTypeName)) {
				relType = i;
				break;
			}
		}
		return relType;
	}

	/**
	 * Returns all indexed type configuration for a all Relationship types.
	 * 
	 * @return Array of Relationship types.
	 */
	public RelIndexedType[] indexedRelationshipTypes() {
		return indexedRelationshipTypes(null, null);
	}

	/**
	 * Returns indexed type configuration for a all Relationship types with ancestors.
	 * 
	 * @return Array of Relationship types.
	 */
	public RelIndexedType[] indexedRelationshipTypes(Set<String> names, Map<String, Set<String>> MapOfLineages) {
		if (names != null) {
			List<RelIndexedType> reltypes = new LinkedList<RelIndexedType>();
			Iterator<String> listNames = names.iterator();
			while(listNames.hasNext()) {
				String name = listNames.next();
				while(name != null) {
					boolean found = false;
					for (int i=0; i < indexedRelTypes.length; i++) {
						if (indexedRelTypes[i].name.equalsIgnoreCase(name)) {
							reltypes.add(indexedRelTypes[i]);
							found = true;
							break;
						}
						if (indexedRelTypes[i].exclude != null && ! indexedRelTypes[i].exclude.isEmpty() ) {
							StringTokenizer tokenizer = new StringTokenizer(indexedRelTypes[i].exclude, ",");
							while (tokenizer.hasMoreElements()) {
								if (tokenizer.nextToken().equals(name)) {
									found = true;
									break;
								}
							}
						}
						if (found) {
							break;
						}
					}
					if (found) {
						break;
					}
					Set<String> parents = MapOfLineages.get(name);
					if (parents != null) {
						Iterator<String> parentNames = parents.iterator();
						if (parentNames.hasNext()) {
							name = parentNames.next();
						} else {
							name = null;
						}
					} else {
						name = null;
					}
				}
			}
			return reltypes.toArray(new RelIndexedType[0]);
		} 
		return this.indexedRelTypes;
	}

	/**
	 * Returns all indexed Relationship types which contain a given field.
	 * 
	 * @param name Field name.
	 * @return List of Relationship indexed types.
	 */
	public RelIndexedType[] indexedRelationshipTypesWithField(String name) {
		List<RelIndexedType> reltypes = new LinkedList<RelIndexedType>();
		for (int i = 0; i < this.indexedRelTypes.length; i++) {
			if (indexedRelTypes[i].getField(name) != null) {
				reltypes.add(indexedRelTypes[i]);
			}
		}
		return reltypes.toArray(new RelIndexedType[0]);
	}

	public Map<String, String> getDs6wTagConfigTypeMapping() {
		if (ds6wTagConfigTypeMapping == null) {
			ds6wTagConfigTypeMapping = new HashMap<>();
			Map<String, Field> ftMap = new HashMap<>();
			ftMap.putAll(boFieldsMap);
			ftMap.putAll(relFieldsMap);
			loadDs6wTagConfigTypeMapping(ftMap, ds6wTagConfigTypeMapping);
		}
		return ds6wTagConfigTypeMapping;
	}


	private void loadDs6wTagConfigTypeMapping(Map<String, Field> fields, Map<String, String> configNameToTypeMap) {
		if (configNameToTypeMap == null || fields == null) {
			return;
		}
			
		fields.values().forEach(field -> {
			Map<String, String> attributes = field.getAttributes();
			if (attributes != null) {
				String sixw = attributes.get("sixw");
				if (sixw != null && !sixw.isEmpty()) {
					String eFieldName = IndexingUtils.escapeFieldName(sixw).toLowerCase();
					if (! configNameToTypeMap.containsKey(eFieldName)) {
						configNameToTypeMap.put(eFieldName, ConfigParserUtil.parseFieldTypeValue(field.getType()));
					}
				}
			}
		});		
	}

	public FileFormatType[] includedFormats() {
		return this.includedFormats;
	}
	
	public void setIncludedFormats(FileFormatType[] inc) {
		this.includedFormats = inc;
	}

	public FileStore[] includedStores() {
		return this.includedStores;
	}

	public void setIncludedStores(FileStore[] inc) {
		this.includedStores = inc;
	}

    public String[] includedExtensions() {
        return this.includedExtensions;
    }
    
    public void setIncludedExtensions(final String[] inc) {
        this.includedExtensions = inc;
    }
	
	public BOIndexedType[] getIndexedBOTypes() {
		return indexedBOTypes;
	}
	
	public RelIndexedType[] getIndexedRelTypes() {
		return indexedRelTypes;
	}
	
	public String getIndexedVaultsPattern() {
		return indexedVaultsPattern;
	}
	
	public String getExcludedVaultsPattern() {
		return excludedVaultsPattern;
	}

	public Map<String, Field> getBOFieldsMap() {
		return boFieldsMap;
	}

	public Map<String, Field> getRelFieldsMap() {
		return relFieldsMap;
	}

	public Map<String, Field> getHardCodedBOFieldsMap() {
	    return hcBOFieldsMap;
	}
	
	public Map<String, Field> getHardCodedRelFieldsMap() {
	    return hcRelFieldsMap;
	}
	
	public List<String> getBOTypesExcludedFromCrawl() {
	    return excludeBOTypes;
	}
	
    public List<String> getRelTypesExcludedFromCrawl() {
        return excludeRelTypes;
    }
    
    public List<String> getAttributesExcludedFromCrawl() {
        return excludeAttributes;
    }
    
	@Override
	public String toString() {
		StringBuilder strB = new StringBuilder();
		strB.append("IndexedVault [indexedVaultsPattern='").
			append(indexedVaultsPattern).
			append("'");
		if (excludedVaultsPattern != null && !excludedVaultsPattern.isEmpty()) {
			strB.append(", excludedVaultsPattern='").
				append(excludedVaultsPattern).
				append("'");
		}
		strB.append("]");
		return strB.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((excludedVaultsPattern == null) ? 0 : excludedVaultsPattern.hashCode());
		result = prime * result + ((indexedVaultsPattern == null) ? 0 : indexedVaultsPattern.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof IndexedVault))
			return false;
		IndexedVault other = (IndexedVault) obj;
		if (excludedVaultsPattern == null) {
			if (other.excludedVaultsPattern != null)
				return false;
		} else if (!excludedVaultsPattern.equals(other.excludedVaultsPattern))
			return false;
		
		if (indexedVaultsPattern == null) {
			if (other.indexedVaultsPattern != null)
				return false;
		} else if (!indexedVaultsPattern.equals(other.indexedVaultsPattern))
			return false;
		return true;
	}

}
