package com.calnera.search.recentcontent;

import com.calnera.search.Log;
import com.calnera.search.index.CrawlerCache;
import com.calnera.search.index.IndexTimeStamp;
import com.calnera.search.index.config.BOIndexedType;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.DataModelConfig;
import com.calnera.search.index.config.IndexedVault;
import com.calnera.search.index.config.LatticeObjectIndexedType;
import com.calnera.search.index.helper.QueryHelper;
import com.calnera.search.index.impl.IndexingUtils;
import com.calnera.search.index.impl.TypeLineage;
import com.calnera.search.index.iterator.filter.BOContentFilter;
import com.calnera.search.index.iterator.filter.ITypeFilter;
import com.calnera.search.recentcontent.filter.IDFilter;
import com.calnera.search.util.Iterables;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.QueryParams;
import matrix.db.QueryParamsBase;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Recent content for BOContent objects in MIB scope, on branches recently modified by the context user.
 */
public class RecentMIBBOContent extends RecentContent<Query, BusinessObjectWithSelectList, BusinessObjectWithSelect> {
	
	public RecentMIBBOContent() {  }
	
	public RecentMIBBOContent(int decoratedUuid) {
		super(decoratedUuid);
	}

	@Override
	public List<RecentObject> getRecentContent(Context context, List<String> predicates, boolean useSearchable) throws Exception {
		return getRecentContent(context, predicates, new ArrayList<String>(), useSearchable);
	}

	@Override
	public List<RecentObject> getRecentContent(Context context, List<String> vaults, List<String> predicates) throws Exception {
		return getRecentContent(context, vaults, predicates, true);
	}

	@Override
	public List<RecentObject> getRecentContent(Context context, List<String> vaults, List<String> predicates, List<String> types) throws Exception {
		return getRecentContent(context, vaults, predicates, types, true); // default operation set for only Searchable data
	}

	@Override
	public List<RecentObject> getRecentContent(Context context, List<String> vaults, List<String> predicates, boolean useSearchable) throws Exception {
		Config config = Config.getInstance(context);
		String aRCSIncludedVaults = config.getRcsIncludedVaults();
		String[] includedVaults = IndexingUtils.runCommand(context, "list vault $1", new String[] { aRCSIncludedVaults }).split("\n");
		
		if(Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(context), "Retrieving unindexed objects for vaults:", Arrays.asList(includedVaults));
		}
		
		return getRecentContent(context, Arrays.asList(includedVaults), vaults, predicates, useSearchable); 
	}

	@Override
	public List<RecentObject> getRecentContent(Context context, List<String> vaults, List<String> predicates, List<String> types, boolean useSearchable) throws Exception {
		if (deltaTimeIntervalInSecs <= 0)
			throw new Exception("Time interval for recent content search is not defined.");

		List<RecentObject> recentContent = new ArrayList<RecentObject>();

		String setting = IndexingUtils.getValueForSystemProperty(context, "MX_OUTPUT_DECORATED_UUID"); 
		boolean decoratedUuid = setting != null && "true".equalsIgnoreCase(setting);
		
		// SimpleDataFormat for mx Normal date to GMT
		SimpleDateFormat aMxFormatter2 = IndexingUtils.initMxNormalDateFormat(context);
		Config config = Config.getInstance(context);
		String aTenant = Config.getTenant(context);

		if(vaults == null || vaults.isEmpty()) {
			String aRCSIncludedVaults = config.getRcsIncludedVaults();
			String[] includedVaults = IndexingUtils.runCommand(context, "list vault $1", new String[] { aRCSIncludedVaults }).split("\n");
			
			if(vaults == null) {
				vaults = new ArrayList<String>();
			}
			vaults.addAll(Arrays.asList(includedVaults)); 
		}

		DataModelConfig dataModelConfig = config.getDataModelConfig();

		// start of the recent content time window
		String lastIndexTimeStamp = IndexTimeStamp.getDeltaTimeStamp(context, deltaTimeIntervalInSecs);

		Context branchIDCtx = context.getFrameContext("MIBBOContext");
		try {
			// Only branches owned by the context user
			String branchCommand = IndexingUtils.runCommand(branchIDCtx, "list branch where \"$1\" select $2 $3 dump $4",
					new String[] { "modified>'" + lastIndexTimeStamp + "' and owner=='" + branchIDCtx.getUser() + "'", "module", "name", "/" });
			
			String[] branchNames = branchCommand.split("\n");

			List<String> userBranchList = new ArrayList<String>();
			if (branchNames != null) {
				for (String branchName : branchNames) {
					if (!branchName.trim().isEmpty()) {
						userBranchList.add(branchName);
					}
				}
			} else {
				Log.OLOGGER.error(Log.getTenantMarker(context), "Invalid output:\"{}\" returned for list branch where \"modified>'{}' and owner=='{}'\" on tenant:{}", lastIndexTimeStamp, branchIDCtx.getUser(), aTenant);
			}

			// If there are not bos modified by user, then we will not have any recent objects to report, so return empty
			if (userBranchList.isEmpty()) {
				return recentContent;
			}

			Map<String, MIBRecentObject> idsMap = new HashMap<String, MIBRecentObject>();
			
			BOContentFilter contentFilter = new BOContentFilter();// BOContent Configuration
			
			// BOContent only retrieves BOContent objects and metadata <contenturl>
			String setContextCommand = buildSetContextProfile(userBranchList);
			
			IndexingUtils.runCommand(branchIDCtx, setContextCommand, userBranchList.toArray(new String[0]));
			
			String plmDataProfilesStr = IndexingUtils.runCommand(branchIDCtx, "temp query bus $1 $2 $3 select $4 $5 $6 $7 dump $8",
					new String[] { "*", "*", "scope:mib", "contenturl", "module", decoratedUuid ? "branch" : "branch.uuid", "physicalid", "|" });

			String[] plmDataProfiles = plmDataProfilesStr.split("\n");
			
			if (plmDataProfiles != null) {
				for (String plmDataProfile : plmDataProfiles) {
					String[] plmDataProfileArray = plmDataProfile.split("\\|");
					if (plmDataProfileArray != null && plmDataProfileArray.length == 7) {
						String contentUrl = plmDataProfileArray[3];
						String module = plmDataProfileArray[4];
						String branch = plmDataProfileArray[5];
						String physicalid = plmDataProfileArray[6];
						MIBRecentObject mibRecentObject = new MIBRecentObject();
						mibRecentObject.setId(contentUrl + "/" +  branch);
						mibRecentObject.setPhysicalId(contentUrl + "/" +  branch);
						mibRecentObject.setModule(module);
						mibRecentObject.setBranch(branch);
						mibRecentObject.setMibLatticeObjectPhysicalId(physicalid);
						mibRecentObject.setContentUrl(contentUrl);
						
						mibRecentObject = filterMIBBORel(branchIDCtx, contentFilter, mibRecentObject);
						if(mibRecentObject != null) {
							idsMap.put(mibRecentObject.getPhysicalId(), mibRecentObject);
						}	
					} else {
						Log.OLOGGER.error(Log.getTenantMarker(context), "MIB BOContent:{} could not be load correctly from the database for tenant:{}", plmDataProfile, aTenant);
					}
				}
			} else { // END plm data profiles are not null
				Log.BLOGGER.info(Log.getTenantMarker(context), "No BOContent objects returned for scope:mib with modified date>'{}'using profile:{} on tenant:{}", lastIndexTimeStamp, userBranchList.stream().collect(Collectors.joining(",")), aTenant);
			}
			
			String sVaults = buildVaultWhereClause(vaults) ;  

			IndexedVault iv = config.indexedVaults()[0];
			if(!idsMap.isEmpty()) {
				// Build the select expression before querying
				StringList selectExpressions = new StringList();
				Map<String, String> fieldNames = new HashMap<String, String>(); // key is the field name, value is the select
	
				// Data to be selected from basic and taxonomy.
				Map<String, String> basicFields = loadBasicFields(dataModelConfig, true, selectExpressions, fieldNames);
	
				Map<String, String> ds6wFields = loadMIBLatticeObjectDs6wFields(
						dataModelConfig, true, selectExpressions,
						fieldNames);
	
				Map<String, String> taxonomyFields = loadBasicTaxonomyFields(dataModelConfig, true, selectExpressions, fieldNames);
	
				StringList branchSelectExpressions = new StringList();
				Map<String, String> branchFieldNames = new HashMap<String, String>(); // key is the field name, value is the select
	
				// Load Branch BasicField Ds6w
				Map<String, String> branchBasicFields = loadMIBBranchDs6wFields(dataModelConfig, true, branchSelectExpressions, branchFieldNames);
	
				selectExpressions.addAll(branchSelectExpressions);
				fieldNames.putAll(branchFieldNames);
	
				ds6wFields.putAll(branchBasicFields);
	
				List<RecentObject> filteredRecentObjects = new ArrayList<RecentObject>();
				
				List<String> idList = idsMap.values().stream().map(a -> a.getMibLatticeObjectPhysicalId()).collect(Collectors.toList());
				
				if (idList != null && !idList.isEmpty()) {
					String baseWhereExpression = getWhereClause(context, config, lastIndexTimeStamp, sVaults);
					
					StringList orderBy = new StringList();
					for (List<String> ids : Iterables.partition(idList, 250)) {
						String idsWhereExpression = QueryHelper.generateWhereExpressionWithMatchListForPhysicalIDs(ids);
						String whereExpression = baseWhereExpression + " AND (" + idsWhereExpression + ")";
						QueryParams qp = (QueryParams) QueryParams.getParams().setWhereExpression(whereExpression).setSelectStatements(selectExpressions).setPageSize(pageSize).setOrderbys(orderBy)
						.setRevisionPattern("scope:ALL").setQueryScope(QueryParamsBase.QueryScope.MIB);
	
						QueryIterator plciIter = null;
						Context localContext = context.getFrameContext("ID");
						localContext.setCustomData("MX_MIB_SCOPE_ALL", "true");
						try {
							String msmc = buildSetContextProfile(userBranchList);
	
							IndexingUtils.runCommand(localContext, msmc, userBranchList.toArray(new String[0]));
							plciIter = qp.exec(localContext);
							while (plciIter.hasNext()) {
	
								// Since filter is applied, this objectsToProcess list can be less than page size, however there can be records in the next page
								// So in order to make sure that we report correct number of recently returned ids, we need to go next page while this size is less than pageSize and carry this in mind
								final List<RecentObject> recentObjects = loadSelectData(
										localContext, iv,
										aMxFormatter2,
										filterBORel(localContext, iv, plciIter.drainPage(), null, fieldNames, useSearchable),
										fieldNames, basicFields,
										taxonomyFields, ds6wFields);
	
								// If the collected objects plus this page stay below pageSize (the limit), continue to the next page
								if ((filteredRecentObjects.size() + recentObjects.size()) < pageSize) {
									plciIter.nextPage();
									filteredRecentObjects.addAll(recentObjects);  // add objects after determining the next page			
								} else {
									// Otherwise take only as many elements as are needed to reach pageSize
									filteredRecentObjects.addAll(recentObjects.subList(0, pageSize-filteredRecentObjects.size()));
									break;
								}
	
							}
						} catch (Exception e) {
							Log.OLOGGER.error(Log.getTenantMarker(context), "Error while loading object data!!!", e);
							throw e;
						} finally {
							if (plciIter != null)
								plciIter.close();
							if( localContext != null)
								localContext.close();
						}
					}
			
					//Compare the filteredRecentObjects unique LatticeObjects 
					List<String> filteredlatticeIds = filteredRecentObjects.stream().map( a -> a.getPhysicalId()).collect(Collectors.toList());
					idsMap.entrySet().removeIf(entry -> !filteredlatticeIds.contains(entry.getValue().getMibLatticeObjectPhysicalId() ));
				}
				Map<String, RecentObject> recentObjMap = 
						filteredRecentObjects.stream().collect(Collectors.toMap(a -> a.getPhysicalId(), a -> a, (a, b) -> a));

				// Now we need to add the DS6W fields to the objects in idsMap as it is the one being returned
				idsMap.entrySet().parallelStream().forEach( a -> {
					RecentObject latticeObj = recentObjMap.get(a.getValue().getMibLatticeObjectPhysicalId());

					MIBRecentObject reObj = a.getValue();
					reObj.addAllBasicFields(latticeObj.getAllBasicFields());
					reObj.addAllDs6wFields(latticeObj.getAllDs6wFields());
					reObj.addAllDs6wPredicateConfigType((latticeObj.getAllDs6wPredicateConfigType()));
				});
			}
			
			if(idsMap != null && !idsMap.values().isEmpty()) {
				recentContent.addAll(idsMap.values());
			}
			
			if (Log.BLOGGER.isDebugEnabled()) {
				Log.BLOGGER.debug(Log.getTenantMarker(context), "MIB Recent Content for user:{} with timestamp>'{}' returned '{}' records: {}",  context.getUser(), lastIndexTimeStamp, recentContent.size(), recentContent );
			}
		} catch (Exception e) {
			Log.OLOGGER.error(Log.getTenantMarker(context), "Unable to load MIB Recent Content for BOContent objects on tenant:{}", aTenant, e);
		} finally {
			if (branchIDCtx != null) {
				branchIDCtx.close();
				branchIDCtx = null;
			}
		}
		
		return recentContent;

	}

	@Override
	public List<BusinessObjectWithSelect> filterBORel(Context context, IndexedVault iv, BusinessObjectWithSelectList boList, IDFilter filter, Map<String, String> fieldNames,boolean useSearchable) {
		List<BusinessObjectWithSelect> filterBOList = new ArrayList<BusinessObjectWithSelect>();

		Map<String, BOIndexedType> indexedTypeCache = new HashMap<String, BOIndexedType>();
		for (int ii = 0; ii < boList.size(); ++ii) {
			BusinessObjectWithSelect aBODetails = (BusinessObjectWithSelect) boList.getElement(ii);

			String physicalID = aBODetails.getSelectData(fieldNames.get("PHYSICALID"));
			String aBODetailsType = aBODetails.getSelectData(fieldNames.get("TYPE_TAG"));

			BOIndexedType aType = indexedTypeCache.get(aBODetailsType);

			if (!indexedTypeCache.containsKey(aBODetailsType)) {
				aType = (BOIndexedType) getIndexedType(context, iv, aBODetailsType);
				indexedTypeCache.put(aBODetailsType, aType);
			}

			// Could not resolve type. Because not in config or invalid type
			if (aType == null) {
				Log.OLOGGER.error(Log.getTenantMarker(context), "MIB Recent content service is filtering the object with physicalid: {}; type:{}. Possible causes: type is not defined in config.xml or the type doesn't have a valid type hierarchy associated to it.", physicalID, aBODetailsType);
				continue;
			}

			// Filter out objects whose type is not indexed and searchable
			if (!isIndexedAndSearchableType(aType, useSearchable)) {
				continue;
			}

			// V_usage is only checked for 3DShape objects
			if ("3DShape".equals(aBODetailsType)) {
				String type = aBODetails.getSelectData(fieldNames.get("attribute[PLMEntity.V_usage].value"));
				if (FILTER_V_USAGE[0].equals(type) || FILTER_V_USAGE[1].equals(type)) {
					continue;
				}
			}
			
			filterBOList.add(aBODetails);
		}
		return filterBOList;
	}

	@Override
	public List<RecentObject> loadSelectData(Context context, IndexedVault iv, SimpleDateFormat aMxFormatter2, List<BusinessObjectWithSelect> objList, final Map<String, String> fieldNames, final Map<String, String> basicFields,
			final Map<String, String> taxonomyFields, final Map<String, String> ds6wFields) {
		List<RecentObject> recentObjects = new ArrayList<RecentObject>();
		
		Map<String, LatticeObjectIndexedType> iLatticeObjectTypeCache = new HashMap<String, LatticeObjectIndexedType>();
		for (BusinessObjectWithSelect curObj : objList) {
			String id = curObj.getObjectId();
			String physicalid = curObj.getSelectData(fieldNames.get("PHYSICALID"));
			String aBODetailsType = curObj.getSelectData(fieldNames.get("TYPE_TAG"));
			RecentObject recentObject = new RecentObject();

			recentObject.setId(id);
			recentObject.setPhysicalId(physicalid);

			LatticeObjectIndexedType aType = iLatticeObjectTypeCache.get(aBODetailsType);

			if (!iLatticeObjectTypeCache.containsKey(aBODetailsType)) {
				aType = getIndexedType(context, iv, aBODetailsType);
				iLatticeObjectTypeCache.put(aBODetailsType, aType);
			}
			
			// Could not resolve type. Because not in config or invalid type
			if (aType == null) {
				Log.OLOGGER.error(Log.getTenantMarker(context), "Recent content service will not show object with physicalid: {}; type:{}. Possible causes: type is not defined in config.xml or the type doesn't have a valid type hierarchy associated to it.", physicalid, aBODetailsType);
				continue;
			}

			// Configure Predicates Values
			// new functionality to set Ds6w predicate and its typeTag from Web. can be used later for filter
			for (String ds6wField : ds6wFields.keySet()) {
				// If field is not defined in configuration for this type skip it.
				if (aType.getField(ds6wField) == null)
					continue;

				String selectable = fieldNames.get(ds6wField);
				// Validate if field is not a flattened field.
				if ("Warning:Flattening".equals(selectable) ||
						// Validate if field is not a using a jpo.
						"Warning:JPO".equals(selectable)) {
					// TODO Descide how to handle this warning.
					recentObject.setBasicDs6wField(ds6wFields.get(ds6wField), selectable);
				} else { 
					String val = curObj.getSelectData(selectable);

					// Parse date time.
					if (ds6wField.equals("ORIGINATED_PARAM") || ds6wField.equals("MODIFIED_PARAM"))
						val = IndexingUtils.mxNormalToISO8601GMT(aMxFormatter2, val);

					recentObject.setBasicDs6wField(ds6wFields.get(ds6wField), val);
				}

				try {
					recentObject.setDs6wPredicateConfigType(context, ds6wFields.get(ds6wField));
				} catch (Exception e) {
					Log.OLOGGER.error(Log.getTenantMarker(context), "Exception in recent-content while setting ds6w predicate type: {} for predicate:{}", e.getMessage(),ds6wFields.get(ds6wField), e);
				}
			}
			
			for (String taxonomyField : taxonomyFields.keySet()) {
				String val = curObj.getSelectData(fieldNames.get(taxonomyField));

				if( val != null ) {
					String path = val.replaceAll("(\u0007|\\_BELCHAR\\_)", "/");
					val = taxonomyFields.get(taxonomyField) + "/" + path;
				}

				recentObject.setField(taxonomyField, val);
			}
			
			for (String basicField : basicFields.keySet()) {
				String val = curObj.getSelectData(fieldNames.get(basicField));

				if( val != null )
					val = val.replaceAll("(\u0007|\\_BELCHAR\\_)", "/");

				recentObject.setField(basicField, val);
			} // END: Load fields to recentObjects.
			
			try {
				StringList iconList = curObj.getSelectDataList("interface");
                String iconName = CrawlerCache.getIconForInterfaceString(context,
                											                aBODetailsType, 
                											                iconList == null ? new String[] {} : iconList.toStringArray(), 
                											                true);
                
				if (iconName != null && !iconName.isEmpty()) {
					recentObject.setIPLMIconName(iconName);
	            }
			} catch (Exception e) {
				Log.OLOGGER.error(Log.getTenantMarker(context), "Error computing icon: " +  aBODetailsType, e);
			}
			
			recentObjects.add(recentObject);
		}
		
		return recentObjects;
	}

	@Override
	public String getWhereClause(Context context, Config config, String lastIndexTimeStamp, String filterWhereClause) {
		StringBuilder whereClause = new StringBuilder();  		
		if( filterWhereClause != null && !filterWhereClause.isEmpty() ) {
			whereClause.append( "(" + filterWhereClause + ")" );
		}
		return whereClause.toString(); 
	}

	@Override
	public Query buildIdQuery(Context context, Config config, IndexedVault iv, String vaults, List<String> typeFilterList, String whereExpression, boolean useSearchable) throws MatrixException {
		Query boQuery = new Query();
		boQuery.setVaultPattern(vaults);

		if (typeFilterList != null && !typeFilterList.isEmpty()) {
			StringBuilder bo_subTypes4 = new StringBuilder();
			boolean is_firstTypeDone = true;
			for (String typeStr : typeFilterList) {
				LatticeObjectIndexedType type = null;
				if (null == (type = getIndexedType(context, iv, typeStr))) {
					continue;
				}
				// Only indexed and searchable types are kept
				if (isIndexedAndSearchableType(type, useSearchable)) {
					if(is_firstTypeDone) {
						is_firstTypeDone = false;
					} else {
						bo_subTypes4.append( "," );
					}
					bo_subTypes4.append( typeStr );
				}
			}
			boQuery.setBusinessObjectType(bo_subTypes4.toString());
			
			boQuery.setWhereExpression(whereExpression);
		} else {
			BOIndexedType[] indexedTypes = iv.indexedBusinessObjectTypes();
			indexedTypes = filterIndexedAndSearchableTypes(indexedTypes, useSearchable).toArray(new BOIndexedType[] { });
			if (indexedTypes.length < maxBORelTypes) {
				whereExpression = QueryHelper.generateWhereExpressionWithBOTypes(whereExpression,indexedTypes);

			}
			boQuery.setWhereExpression(whereExpression);
		}
		return boQuery;
	}

	/**
	 * Removes objects whose content URL is not allowed by the filter.
	 * @param context
	 * @param filter content URL filter
	 * @param mibRecentObject
	 * @return If contents are allowed returns the recent object created for MIB Content
	 */
	public MIBRecentObject filterMIBBORel(Context context, ITypeFilter filter, MIBRecentObject mibRecentObject) {
		if(filter != null && !filter.allowed(mibRecentObject.getContentUrl())) {
			return null;  
		} else return mibRecentObject;
	}

	@Override
	public LatticeObjectIndexedType getIndexedType(Context context, IndexedVault iv, String typeTag) { 
		LatticeObjectIndexedType aType = null;

		String typeLineage = null;
		try {
			typeLineage = TypeLineage.getLineage(context, typeTag);
		} catch (MatrixException e) {
			Log.OLOGGER.error(Log.getTenantMarker(context), "Exception while validating type: {}. Recent content service will skip all results of this type.", typeTag, e);
		}

		if (typeLineage == null || typeLineage.isEmpty()) {
			Log.OLOGGER.error(Log.getTenantMarker(context), "Recent content service is unable to load lineage of type: {}.", typeTag);
		} else {
			String[] allTypeNames = typeLineage.split("\u0007");
			for (int ii = allTypeNames.length - 1; ii >= 0; ii--) {
				aType = iv.indexedBusinessObjectType(allTypeNames[ii]);
				if (aType != null)
					break;
			}
		}
		return aType;
	}
	
	public String buildSetContextProfile(List<String> userBranchList) {
		StringBuilder setMQLContext = new StringBuilder("set context profile ");
		for (int branchIndex = 0; branchIndex < userBranchList.size(); ++branchIndex) {
			if (branchIndex != 0) {
				setMQLContext.append(",");
			}
			setMQLContext.append("$" + Integer.toString(branchIndex + 1));
		}
		return setMQLContext.toString();
	}
	
	public String buildVaultWhereClause(List<String> vaults) {
		// MQL str excluding branch conditions to be used later
		StringBuilder sVaults = new StringBuilder();  
		if (vaults != null && !vaults.isEmpty()) {
			boolean is_firstVaultProcessed = true;
			for (String vaultStr : vaults) {
				if (!is_firstVaultProcessed) {
					sVaults.append(" OR ");
				} else {
					is_firstVaultProcessed = false;
				}
				sVaults.append("vault=='" + vaultStr + "'");
			}
		}
		return sVaults.toString();
	}
	
	public void mxMain(final Context context, final String... args) throws Exception {
		RecentContent<?, ?, ?> rRecentContent = new RecentMIBBOContent();
		List<String> vaults = new ArrayList<String>();
		List<String> typeFilter = new ArrayList<String>();
		List<String> predicates = new ArrayList<String>();
		boolean useSearchable = false;
		if (args == null || args.length == 0) {
			throw new Exception(
					"Invalid arguments. \n\n\n\nProper usage1:\n\njava com.calnera.search.recentcontent.RecentBusinessObjects <use_searchable_true_false> <vault_name> <type1,type2,type3...> <predicate1,predicate2,predicate3....>; \n\n\n\nProper usage2:\n\njava com.calnera.search.recentcontent.RecentBusinessObjects <use_searchable_true_false> <vault_name> <type1,type2,type3...> <deltatimeintervalinsecs> <predicate1,predicate2,predicate3....>; \n\n\n\nProper usage3:\n\njava com.calnera.search.recentcontent.RecentBusinessObjects <use_searchable_true_false> <vault_name> <type1,type2,type3...> <deltatimeintervalinsecs> <pagesize> <predicate1,predicate2,predicate3....>;");
		} else {
			useSearchable = Boolean.parseBoolean(args[0]);
			if (args != null && args.length == 4) {
				vaults.add(args[1]);
				if(!args[2].isEmpty()) {
					String[] types = args[2].split(",");
					if(types != null && types.length > 0) {
						typeFilter.addAll(Arrays.asList(args[2].split(",")));
					}
				}
				predicates.addAll(Arrays.asList(args[3].split(",")));
			} else if (args != null && args.length == 5) {
				vaults.add(args[1]);
				if(!args[2].isEmpty()) {
					String[] types = args[2].split(",");
					if(types != null && types.length > 0) {
						typeFilter.addAll(Arrays.asList(args[2].split(",")));
					}
				}
				rRecentContent.setDeltaTimeIntervalInSecs(Integer.parseInt(args[3]));
				predicates.addAll(Arrays.asList(args[4].split(","))); 
			} else if (args != null && args.length == 6) {
				vaults.add(args[1]);
				if(!args[2].isEmpty()) {
					String[] types = args[2].split(",");
					if(types != null && types.length > 0) {
						typeFilter.addAll(Arrays.asList(args[2].split(",")));
					}
				}
				rRecentContent.setDeltaTimeIntervalInSecs(Integer.parseInt(args[3]));
				rRecentContent.setPageSize(Integer.parseInt(args[4]));
				predicates.addAll(Arrays.asList(args[5].split(",")));
			} else {
				throw new Exception(
						"Invalid arguments. \n\n\n\nProper usage1:\n\njava com.calnera.search.recentcontent.RecentMIBBOContent <use_searchable_true_false> <vault_name> <type1,type2,type3...> <predicate1,predicate2,predicate3....>; \n\n\n\nProper usage2:\n\njava com.calnera.search.recentcontent.RecentMIBBOContent <use_searchable_true_false> <vault_name> <type1,type2,type3...> <deltatimeintervalinsecs> <predicate1,predicate2,predicate3....>; \n\n\n\nProper usage3:\n\njava com.calnera.search.recentcontent.RecentMIBBOContent <use_searchable_true_false> <vault_name> <type1,type2,type3...> <deltatimeintervalinsecs> <pagesize> <predicate1,predicate2,predicate3....>;");
			}
		}
		List<RecentObject> recentContent = rRecentContent.getRecentContent(context, vaults, predicates, typeFilter, useSearchable);
		System.out.println("\n\n##################################################################################################\n\nRecent Content::::RecentMIBBOContent.getRecentContent(ctx, vaults, predicates, types, useSearchable) " + recentContent);
		System.out.println("\n##################################################################################################\n\n");
		System.out.println("Total number of recently created objects: " + recentContent.size());
	}	
}
