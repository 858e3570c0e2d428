package com.calnera.search;

import com.calnera.search.index.IndexTimeStamp;
import com.calnera.search.index.config.BOIndexedType;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.DataModelConfig;
import com.calnera.search.index.config.Field;
import com.calnera.search.index.config.IndexedVault;
import com.calnera.search.index.config.LatticeObjectIndexedType;
import com.calnera.search.index.helper.QueryHelper;
import com.calnera.search.index.impl.IndexingUtils;
import com.calnera.search.index.impl.TypeLineage;
import com.calnera.search.rcs.filter.BOIDFilter;
import com.calnera.search.rcs.filter.IDFilter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** @deprecated */
@Deprecated
public class KernelSearch
{
    private static final Logger logger = LoggerFactory.getLogger(KernelSearch.class);
	private static int pageSize = 1000;
	private static int maxBoTypes = 250;

	// Logical Internal Field Names
	public static final String ID = "ID";
	public static final String PHYSICALID = "PHYSICALID";
	public static final String LABEL = "LABEL";
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final String IDENTIFIER = "IDENTIFIER";
	public static final String MODIFIED = "MODIFIED_PARAM";
	public static final String ORIGINATED = "ORIGINATED_PARAM";
	public static final String TYPE = "TYPE";
	public static final String OWNER_FULLNAME = "OWNER_FULLNAME";
	public static final String POLICY = "POLICY";
	public static final String CURRENT = "CURRENT";
	public static final String TYPES = "TYPES";
	
	public static final String DS6W = "sixw";
	public static final String SEPARATOR_SLASH = "/";
	
	public static final String ATTR_V_USAGE = "attribute[PLMEntity.V_usage].value";
	public static final String[] FILTER_V_USAGE = {"3DPart", "Internal3DShape"};
	public static final String TYPE_V_USAGE_3DShape = "3DShape";
	
	private static final String[] basicDs6wFields = {TYPE,
            LABEL,
            IDENTIFIER,
            DESCRIPTION,
            ORIGINATED,
            MODIFIED,
            OWNER_FULLNAME,
            POLICY,
            CURRENT};
	private static final String[] basicTaxonomies = {TYPES};	
	private static final String[] basicFields = {PHYSICALID};


	private int deltaTimeIntervalInSecs = 300;	// 5 min 
	private static SimpleDateFormat mxNormalDateFormat;
	public final static String WARNING_JPO = "Warning:JPO";
	public final static String WARNING_FLATTENING = "Warning:Flattening";

	public KernelSearch() {
	}

    public KernelSearch(int deltaTimeInSeconds) {
        deltaTimeIntervalInSecs = deltaTimeInSeconds;
    }

	public static int getPageSize() {
		return pageSize;
	}

	public static void setPageSize(int pageSize) {
		KernelSearch.pageSize = pageSize;
	}

    public static int getMaxBoTypes() {
        return maxBoTypes;
    }

    public static void setMaxBoTypes(int maxBoTypes) {
        KernelSearch.maxBoTypes = maxBoTypes;
    }

    public void setDeltaTimeIntervalInSecs(int deltaTimeIntervalInSecs) {
        this.deltaTimeIntervalInSecs = deltaTimeIntervalInSecs;
    }

	public int getDeltaTimeIntervalInSecs() {
		return deltaTimeIntervalInSecs;
	}
	
    public List<KernelObject> getRecentContent(Context ctx, List<String> predicates) throws Exception {
    
        String includedVaults = Config.getInstance(ctx).getRcsIncludedVaults();
        String[] vaultNames = IndexingUtils.runCommand(ctx, "list vault $1", new String[]{includedVaults}).split("\n");
        logger.debug("Retrieving unindexed objects for vaults: {}", Arrays.asList(vaultNames));
        return getRecentContent(ctx, Arrays.asList(vaultNames), predicates);
    }

    public List<KernelObject> getRecentContent(Context ctx, List<String> vaults, List<String> predicates) throws Exception
	{
		if (deltaTimeIntervalInSecs <= 0)
			throw new Exception("Time interval for recent content search is not defined.");
		
		List<KernelObject> result = new ArrayList<>();
		SimpleDateFormat mxNormalDateFormat = initMxNormalDateFormat(ctx);
		Config config = Config.getInstance(ctx);
		DataModelConfig dataModel = config.getDataModelConfig();

		if ((vaults == null) || (vaults.isEmpty())) {
			String[] indexVaults = IndexingUtils.computeIndexedVaults(ctx, config);
			if (vaults == null) {
			    vaults = new ArrayList<>(); 
			}
			vaults.addAll(Arrays.asList(indexVaults));

		}
		// PART 1: Generate select statements for basic, mandatory, user-defined DS6W fields and Taxonomy
		StringList selectables = new StringList();
		Map<String, String> fieldToBOField = new HashMap<>();
		Map<String, String> taxonomyToField = new HashMap<>();
		Map<String, String> fieldToSelectable = new HashMap<>();
		
		// build basic field selectables once
		for (String fieldName: basicFields) {
		    Field field = dataModel.indexedBOField(fieldName);
		    String selectable = field.getSelectable(); 
            selectables.add(selectable);
            fieldToSelectable.put(field.getName(), selectable);
		}

		// build basic ds6w field selectables once
		for (String fieldName: basicDs6wFields)	{
			Field field = dataModel.indexedBOField(fieldName);
			String selectable = field.getSelectable(); 
			selectables.add(selectable);
			fieldToSelectable.put(field.getName(), selectable);
			
			Map<String, String> attribs = field.getAttributes();
			fieldToBOField.put(field.getName(), attribs.get(DS6W));
		}
						
		// build basic taxonomy selectables once		
		for(String taxonomy: basicTaxonomies) {
		    Field field = dataModel.indexedTaxonomyField(taxonomy);
            selectables.add(field.getSelectable());
            fieldToSelectable.put(field.getName(), field.getSelectable());
            taxonomyToField.put(field.getName(), field.indexedAs());
            
		}
		
		for(String predicate : predicates) {
		    List<String> summaryFields = Arrays.asList(basicDs6wFields);
		    
		    for (Field field : dataModel.getFields(DS6W, predicate)) {
		        if(summaryFields.contains(field.getName())) 
		            continue; 
		        
		        String selectable = field.getSelectable(); 
		        
		        if(isFlatteningSelectable(selectable)) {
		            fieldToSelectable.put(field.getName(), WARNING_FLATTENING);
		        } else if(isJPOSelectable(selectable)) {
		            fieldToSelectable.put(field.getName(), WARNING_JPO);
		        } else {
		            selectables.add(selectable);
		            fieldToSelectable.put(field.getName(), selectable);    
		        }
		        
		        Map<String, String> attribs = field.getAttributes();
		        fieldToBOField.put(field.getName(), attribs.get(DS6W));   
		    }
		}
		
		// push v_usage selectable
		if(!selectables.contains(ATTR_V_USAGE)) {
			selectables.add(ATTR_V_USAGE);
			fieldToSelectable.put(ATTR_V_USAGE, ATTR_V_USAGE);
		}
	
		logger.debug("Time interval(in secs) for recent content search: {}", deltaTimeIntervalInSecs);
		logger.debug("List of selectables(basic+mandatory+userdefined): {}", selectables);
			
		for (String vaultName : vaults) {
			long startTime = System.currentTimeMillis();
			// Generate where expression based on last-indexed time stamp
			// Compute the time-stamp for retrieving deltas
			String deltaTimeStamp = IndexTimeStamp.getDeltaTimeStamp(ctx, deltaTimeIntervalInSecs);
			if (deltaTimeStamp == null || "".equals(deltaTimeStamp)) {
				continue;
			}	
		    String whereExpression = getWhereClause(ctx, config, deltaTimeStamp); 
			Context filterCtx = ctx.getFrameContext("FILTER");
			IndexedVault vault = IndexingUtils.getIndexedVaultDetails(ctx, dataModel, vaultName);
			if (vault == null)
				throw new Exception("Indexed Vault: " + vaultName + " is not properly configured!!!");
		
			// Build id filter
			BOIDFilter boFilter = new BOIDFilter(filterCtx, vault);
			
			// Create query
			Query query = buildIdQuery(dataModel, vault, vaultName, "", whereExpression);


			QueryIterator queryIterator = null;
			Context idCtx = ctx.getFrameContext("ID");
			
			try {
			    idCtx.start(false);
			    
			    StringList typeSearchBy = new StringList();
			    typeSearchBy.add("-originated");
			    typeSearchBy.add("-modified");
		
			    queryIterator = query.getIterator(idCtx, 
                                         selectables,
                                         (short)pageSize,
                                         typeSearchBy);
		    
			    // Iterate through the result set
			    while (queryIterator.hasNext()) {
		
			        BusinessObjectWithSelectList boList = queryIterator.drainPage();
			    
			        List<BusinessObjectWithSelect> filteredBOList = filterBO(idCtx, vault, boList, boFilter, fieldToSelectable);
				    List<KernelObject> kernelObjects = loadSelectData(idCtx , vault, mxNormalDateFormat , filteredBOList, fieldToSelectable, taxonomyToField, fieldToBOField);
				    		
				    // Fetch the next page only while the result stays below the page size
				    if ((result.size() + kernelObjects.size()) < pageSize) {
				        queryIterator.nextPage(); 
				        result.addAll(kernelObjects);
				    }
				    else {
				        // Otherwise, just add the required range of objects 
				        result.addAll( kernelObjects.subList(0, pageSize - result.size()) ); 
				        break;
				    }
		    
				    
				    logger.debug("Vault name: {} \tObject Count(Before filtering) : {} \tObject Count(After filtering): {}", vaultName, boList.size(), filteredBOList.size());
			    }
			} catch (Exception e) {
			    logger.error("Error while loading object data!!!", e); 
		        throw e;
		    } finally {
	        
		        if (queryIterator != null)
		            queryIterator.close();
	        
		        if (filterCtx != null)
		            filterCtx.shutdown();
	        
		        if(idCtx != null)
		            idCtx.shutdown();
		    }
		
			long endTime = System.currentTimeMillis();
			logger.debug("Total Time(for {} vault: {}", vaultName, (endTime-startTime));
		}
		
		return result;
	}
	
    public static String getWhereClause(Context context, Config config, String deltaTimeStamp ) {
        String clause = "";
        // If time stamp is empty, we do not use the where expression, which means we are indexing everything
        if (deltaTimeStamp == null || deltaTimeStamp.length() == 0) 
            clause = "";  
        else
            clause = "((modified != \"\" && modified ";
        
        if(clause.length() > 0) {
            clause = (clause + " > '" + deltaTimeStamp + "' ");
            clause = (clause + ") || (majorid.modified > '" + deltaTimeStamp + "' ))");
            clause = (clause + " AND (owner==\'" + context.getUser() + "\')");
        }
        
        if(config.isExcludeHiddenType() ) {
            clause = clause.length() == 0 ? clause + " (type.hidden==FALSE)" : clause + " AND (type.hidden==FALSE)"; 
        }
        
        return clause; 
    }
    
    
    /**
     * @param ctx
     * @param dataModelConfig
     * @param vaultName
     * @return Indexed vault
     * @throws MatrixException
     * @deprecated No longer needed.
     */
    @Deprecated
    public static IndexedVault getIndexedVaultDetails(Context ctx, DataModelConfig dataModelConfig, String vaultName) throws MatrixException  
    { 
        return IndexingUtils.getIndexedVaultDetails(ctx, dataModelConfig, vaultName); 
    }

public static Query buildIdQuery(DataModelConfig dataModelConfig, IndexedVault vault, String vaultName, String boType, String whereExpression) throws MatrixException {
		
		Query query = new Query();
		query.setVaultPattern(vaultName);
		
		BOIndexedType[] boIndexedTypes = filterIndexedAndSearchableTypes(vault.indexedBusinessObjectTypes());
				
		// Set where pattern; type restrictions are only added below the type limit
		if(boIndexedTypes.length < maxBoTypes) {
			whereExpression = QueryHelper.generateWhereExpressionWithBOTypes(whereExpression, boIndexedTypes);
			query.setWhereExpression(whereExpression);
		
			// setBusinessObjectType 
			if (boType.length() > 0) {
				query.setBusinessObjectType(boType);
			} else {
				query.setBusinessObjectType(QueryHelper.joinLatticeObjectIndexedTypesNames(boIndexedTypes, ","));
			}	
		} else {
			query.setWhereExpression(whereExpression);
		}
			
		return query;
	}
	

	
	private static List<BusinessObjectWithSelect> filterBO (Context ctx, IndexedVault vault, BusinessObjectWithSelectList boList, IDFilter filter, Map<String, String> fieldsToSelectable)
	{
		List<BusinessObjectWithSelect> filteredBOList = new ArrayList<>();
		int boListLength = boList.size();
		Map<String,BOIndexedType> indexedTypesCache = new HashMap<>();
		
		for (int i=0; i<boListLength; i++)
		{
			BusinessObjectWithSelect boWithSelect = (BusinessObjectWithSelect) boList.getElement(i);
			String pid = boWithSelect.getSelectData(fieldsToSelectable.get(PHYSICALID));
			String type = boWithSelect.getSelectData(fieldsToSelectable.get(TYPE));
			String currentValue = boWithSelect.getSelectData(fieldsToSelectable.get(POLICY));
			String stateValue = boWithSelect.getSelectData(fieldsToSelectable.get(CURRENT));
			
			BOIndexedType indexedType = indexedTypesCache.get(type);
			if (!indexedTypesCache.containsKey(type)) {
				indexedType = getBOIndexedType(ctx, vault, type);
				indexedTypesCache.put(type, indexedType);
			}
			if (indexedType == null) {
				logger.error("Recent content service is filtering the object with physicalid: {}; type:{}. Possible causes: type is not defined in config.xml or the type doesn't have a valid type hierarchy associated to it.", pid, type);
				continue;
			}
			
			//v_usage check(v_usage=3DPart or v_usage=Internal3DShape) for 3DShape
			if(TYPE_V_USAGE_3DShape.equals(type)){
				String v_usage = boWithSelect.getSelectData(fieldsToSelectable.get(ATTR_V_USAGE));
				if(FILTER_V_USAGE[0].equals(v_usage) || FILTER_V_USAGE[1].equals(v_usage)) {
					continue;
				}
			}
			
			if (!isIndexedAndSearchableType(indexedType)) {
				continue;
			}

			IDFilter.MutableBoolean grOut = new IDFilter.MutableBoolean();
			
			if (null == filter || filter.allowed(type, currentValue, stateValue, grOut))
				filteredBOList.add(boWithSelect);
			
		}

		return filteredBOList;
	}
						   
	private static List<KernelObject> loadSelectData(Context ctx, IndexedVault vault, 
			SimpleDateFormat mxNormalDateFormat,
			List<BusinessObjectWithSelect> boList,
	     	Map<String,String> fieldToSelectable, 
			Map<String,String> taxonomyToField, 
			Map<String,String> fieldToBOField) 
	{
		List<KernelObject> kernelObjects = new ArrayList<>();
		Map<String, LatticeObjectIndexedType> indexedTypesCache = new HashMap<>();

		for(BusinessObjectWithSelect objectWithSelect : boList) {
			String id = objectWithSelect.getObjectId();
			String pid = objectWithSelect.getSelectData(fieldToSelectable.get(PHYSICALID));
			String type = objectWithSelect.getSelectData(fieldToSelectable.get(TYPE));
			KernelObject kernelObject = new KernelObject();
			kernelObject.setId(id);
			kernelObject.setPhysicalId(pid);
			
			LatticeObjectIndexedType indexedType = indexedTypesCache.get(type);
			if (!indexedTypesCache.containsKey(type)) {
				indexedType = getBOIndexedType(ctx, vault, type);
				indexedTypesCache.put(type, indexedType);
			}
			if (indexedType == null) {
				logger.error("Recent content service will not show object with physicalid: {}; type:{}. Possible causes: type is not defined in config.xml or the type doesn't have a valid type hierarchy associated to it.", pid, type);
				continue;
			}
			
			for(String basicField : fieldToBOField.keySet()) {
				// Only add fields defined for the indexed type
				if(indexedType.getField(basicField) == null)
					continue;
				
				String selectable = fieldToSelectable.get(basicField);
				if(WARNING_FLATTENING.equals(selectable) || WARNING_JPO.equals(selectable)) {
					kernelObject.setBasicDs6wField(fieldToBOField.get(basicField), selectable);
				} else {
					String basicValue = objectWithSelect.getSelectData(selectable);
					if(basicField.equals(ORIGINATED) || basicField.equals(MODIFIED)) {
						String isoDate = IndexingUtils.mxNormalToISO8601GMT(mxNormalDateFormat, basicValue);
						kernelObject.setBasicDs6wField(fieldToBOField.get(basicField), isoDate);
					} else { 	
						kernelObject.setBasicDs6wField(fieldToBOField.get(basicField), basicValue);
					}
				}
			}
			
			for(String taxonomy : taxonomyToField.keySet()) {
				String taxonomyValue = objectWithSelect.getSelectData(fieldToSelectable.get(taxonomy));
				if(taxonomyValue != null) {
					// splitting the relative path using ASCII 7 char
					taxonomyValue = taxonomyValue.replaceAll("(\u0007|\\_BELCHAR\\_)", SEPARATOR_SLASH);
					taxonomyValue = taxonomyToField.get(taxonomy) + SEPARATOR_SLASH + taxonomyValue;
				}

				kernelObject.setTaxonomy(taxonomy, taxonomyValue);
			}
			kernelObjects.add(kernelObject); 
		}
		return kernelObjects;
	}	
	
	private static BOIndexedType getBOIndexedType(Context ctx, IndexedVault vault, String boType) {
		BOIndexedType indexedType = null;
		String typeLineage = null;
		try {
			typeLineage = TypeLineage.getLineage(ctx, boType);
		} catch (MatrixException e) {
			logger.error("Exception while validating type: {}. Recent content service will skip all results of this type.", boType, e);
		}
		if (typeLineage == null || typeLineage.isEmpty()) {
			logger.error("Recent content service is unable to load lineage of type: {}.", boType);
			return indexedType;
		}
		String[] typeLineageArray = typeLineage.split("\u0007");
		for (int i=typeLineageArray.length-1;i>=0;i--) {
			// find the first indexed type, starting from the end of the lineage
			indexedType = vault.indexedBusinessObjectType(typeLineageArray[i]);
			if (indexedType != null) {
				break;
			}
		}
		return indexedType;
	}
	
	private static SimpleDateFormat initMxNormalDateFormat(Context context) throws MatrixException{
		SimpleDateFormat mxNormalDateFormat = null;
		synchronized (KernelSearch.class) {
			if (KernelSearch.mxNormalDateFormat == null)
				try {
					KernelSearch.mxNormalDateFormat = DateFormatUtil.initDateFormat(context);				
				} catch (MatrixException e) {
					logger.error("Unable to load MX_NORMAL_DATETIME_FORMAT from context", e);
					throw new MatrixException(e);
				}
			if (KernelSearch.mxNormalDateFormat != null)
				mxNormalDateFormat = (SimpleDateFormat) KernelSearch.mxNormalDateFormat.clone();
		}
		return mxNormalDateFormat;
	}
		
	
	private boolean isFlatteningSelectable(String selectable) {
		
		boolean result   = false; 
		if(selectable != null && (selectable.startsWith("to.") || 
							      selectable.startsWith("from.") || 
							      selectable.startsWith("to[") || 
							      selectable.startsWith("from[") || 
							      selectable.startsWith("torel.") || 
							      selectable.startsWith("fromrel.") || 
							      selectable.startsWith("torel[") || 
							      selectable.startsWith("fromrel[") || 
							      selectable.startsWith("tomid.") || 
							      selectable.startsWith("frommid.") || 
							      selectable.startsWith("tomid[") || 
							      selectable.startsWith("frommid[")))  
			result = true;
		
		return result;
	}
	
	private boolean isJPOSelectable(String selectable) {
		
		boolean result = false; 
		if(selectable != null && (selectable.startsWith("program[") || 
							      selectable.startsWith("execute[") || 
							      selectable.startsWith("evaluate[")))
			result = true;
		return result;	
	}
	
	private static BOIndexedType[] filterIndexedAndSearchableTypes(BOIndexedType[] ts)  {
		
		List<BOIndexedType> indexedAndSearchableTypes = new ArrayList<>();
		for (BOIndexedType t: ts) {
			if (isIndexedAndSearchableType(t)) {
				indexedAndSearchableTypes.add(t);
			}
		}
		return indexedAndSearchableTypes.toArray(new BOIndexedType[0]);
	}
	
	private static boolean isIndexedAndSearchableType(BOIndexedType t) {
		boolean result = false; 
		
		if(isIndexed(t) && isSearchable(t)) {
			result = true;
		}
		
		return result; 
	}
	
	private static boolean isIndexed(BOIndexedType boIndexedType) {
		boolean result = false;
		
		if(boIndexedType != null && boIndexedType.isIndexed()) {
			result = true;
		}
		
		return result;
	}
	
	private static boolean isSearchable(BOIndexedType boIndexedType) {
		
		boolean result = false;
		if(boIndexedType != null && boIndexedType.isFTSable()) {
			result = true;
		
		}
		return result;
	}
	
	public void mxMain(Context ctx, String ... args) throws Exception {
		KernelSearch search = new KernelSearch();
		List<String> vaults = new ArrayList<>();
		List<String> predicates = new ArrayList<>();
			
		if (args != null && args.length == 2) {

			vaults.add(args[0]);
			predicates.addAll(Arrays.asList((args[1]).split(",")));

		} else if (args != null && args.length == 3) {

			vaults.add(args[0]);
			search.setDeltaTimeIntervalInSecs(Integer.parseInt(args[1]));
			predicates.addAll(Arrays.asList((args[2]).split(",")));

		} else if (args != null && args.length == 4) {

			vaults.add(args[0]);
			search.setDeltaTimeIntervalInSecs(Integer.parseInt(args[1]));
			setPageSize(Integer.parseInt(args[2]));
			predicates.addAll(Arrays.asList((args[3]).split(",")));

		} else {
			throw new Exception("Invalid arguments. \n\n\n\n" 
					+ "Proper usage1:\n\n"+ "java com.calnera.search.KernelSearch <vault_name> <predicate1,predicate2,predicate3....>; " + "\n\n\n\n"
					+ "Proper usage2:\n\n"+ "java com.calnera.search.KernelSearch <vault_name> <deltatimeintervalinsecs> <predicate1,predicate2,predicate3....>; " + "\n\n\n\n"
					+ "Proper usage3:\n\n"+ "java com.calnera.search.KernelSearch <vault_name> <deltatimeintervalinsecs> <pagesize> <predicate1,predicate2,predicate3....>;" );
		}
		
		List<KernelObject> result = search.getRecentContent(ctx, vaults, predicates);	
				
		System.out.println("\n\n"+"##################################################################################################" +"\n\n"
			+ "Recent Content::::KernelSearch.getRecentContent(ctx, vaults, predicates) " + result);
		System.out.println("\n##################################################################################################\n\n");

		System.out.println("Total number of recently created objects: " + result.size());			
	}	
	
}
