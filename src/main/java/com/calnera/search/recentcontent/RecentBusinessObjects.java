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
import com.calnera.search.recentcontent.filter.BOIDFilter;
import com.calnera.search.recentcontent.filter.IDFilter;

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
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Class for retrieving recently added Business Object contents for the current user.
 * 
 * This class contains main method which serves as unit test utility for this class
 * 
 * 
 */
public class RecentBusinessObjects extends RecentContent<Query, BusinessObjectWithSelectList, BusinessObjectWithSelect>
{
    /**
     * Default constructor
     */
    public RecentBusinessObjects()
    {
        super();
    }

    /**
     * Parameterized constructor
     * 
     * @param deltaTimeIntervalInSecs
     *            Delta time interval in seconds
     */
    public RecentBusinessObjects(int deltaTimeIntervalInSecs)
    {
        super(deltaTimeIntervalInSecs);
    }

    @Override
    public List<RecentObject> getRecentContent(Context ctx, List<String> vaultList, boolean useSearchable) throws Exception {
         return getRecentContent(ctx, vaultList, new ArrayList<String>(), useSearchable);
    }
    
    
    @Override
    public List<RecentObject> getRecentContent(Context ctx, List<String> interfaceType,List<String> vaultName) throws Exception {
        return getRecentContent(ctx, interfaceType,vaultName, true);
    }

    @Override
    public List<RecentObject> getRecentContent(Context ctx, List<String> vaultName, List<String> predicates,
            List<String> interfaceType) throws Exception {
        return getRecentContent(ctx, vaultName, predicates, interfaceType, true);
    }
    
    @Override
    public List<RecentObject> getRecentContent(Context ctx, List<String> vaultName, List<String> interfaceType , boolean useSearchable) throws Exception{
        Config config = Config.getInstance(ctx);
        String rcsIncluded = config.getRcsIncludedVaults();
        String vaultStr = IndexingUtils.runCommand(ctx, "list vault $1", new String[] { rcsIncluded });
        String[] vaults = vaultStr.split("\n");
        if (Log.BLOGGER.isDebugEnabled()) {
            Log.BLOGGER.debug(Log.getTenantMarker(ctx),"Retrieving unindexed objects for vaults:", Arrays.asList(vaults));
        }
        return getRecentContent(ctx, Arrays.asList(vaults), vaultName, interfaceType, useSearchable);
    }
    
    
    @SuppressWarnings({ "deprecation", "unused" })
    @Override
    public List<RecentObject> getRecentContent(Context ctx, List<String> vaultName, List<String> predicates,
            List<String> interfaceType, boolean useSearchable) throws Exception
    {
        if (deltaTimeIntervalInSecs <= 0) {
            throw new Exception("Time interval for recent content search is not defined.");
        }
        List<RecentObject> recentContent = new ArrayList<>();

        // search for business objects
        SimpleDateFormat smf = IndexingUtils.initMxNormalDateFormat(ctx);
        Config config = Config.getInstance(ctx);
        Config.resetMIBActive(ctx);
        
        if (vaultName == null || vaultName.isEmpty()) {
            String rcsIncluded = config.getRcsIncludedVaults();
            String vaultStr = IndexingUtils.runCommand(ctx, "list vault $1", new String[] { rcsIncluded });
            String[] vaults = vaultStr.split("\n");
            if (vaultName == null) {
                vaultName = new ArrayList<>();
            }
            vaultName.addAll(Arrays.asList(vaults));
        }

        StringList selectables = new StringList();
        Map<String, String> mandatoryFieldSelectables = new HashMap<>();
        DataModelConfig dmConfig = config.getDataModelConfig();

        // get basic field names
        Map<String, String> basicFieldSelMap = loadBasicFields(dmConfig, true, selectables, mandatoryFieldSelectables);
        
        // get basic Ds6widget field names
        Map<String, String> basic6wFieldSelMap = loadBasicDs6wFields(dmConfig, true, selectables,
                mandatoryFieldSelectables);

        // get taxonomy field names
        Map<String, String> taxonomySelMap = loadBasicTaxonomyFields(dmConfig, true, selectables,
                mandatoryFieldSelectables);
        
        // add : MIB Search
        if (config.isMIBActive(ctx)){
            selectables.add("isinmodule");
        }
        
        // get user defined ds6w predicate names
        Map<String, String> user6wFieldSelMap = loadUserDefinedDs6wFields(dmConfig, true, selectables,
                mandatoryFieldSelectables, predicates);

        // add all the maps together
        basic6wFieldSelMap.putAll(user6wFieldSelMap);

        // Add V_usage to object selects
        String V_USAGE_SELECTOR = "attribute[PLMEntity.V_usage].value";
        if( !selectables.contains(V_USAGE_SELECTOR) ){
            selectables.add(V_USAGE_SELECTOR);
            mandatoryFieldSelectables.put(V_USAGE_SELECTOR, V_USAGE_SELECTOR);
        }
        
        if (Log.BLOGGER.isDebugEnabled())
        {
            Log.BLOGGER.debug(Log.getTenantMarker(ctx), "Time interval(in secs) for recent content search: {}", deltaTimeIntervalInSecs);
            Log.BLOGGER.debug(Log.getTenantMarker(ctx), "List of selectables(basic+mandatory+userdefined): {}", selectables);
        }

        String maxTimeStamp = IndexTimeStamp.getDeltaTimeStamp(ctx, deltaTimeIntervalInSecs);
        
        if (maxTimeStamp != null && !maxTimeStamp.isEmpty()){
            for (String vault : vaultName) {
                long startTime = System.currentTimeMillis();
                
                String whereClause = getWhereClause(ctx, config,maxTimeStamp,vault);
                
                Context ctxChild = ctx.getFrameContext("FILTER");
                
                IndexedVault indexedVaultDetails = getIndexedVaultDetails(ctx, config, vault);
                
                if (indexedVaultDetails == null) {
                    throw new Exception("Indexed Vault: " + vault + " is not properly configured!!!");
                }
                
                BOIDFilter boFilter = new BOIDFilter(ctxChild, indexedVaultDetails);
                
                Query boQuery = buildIdQuery(ctx,config,indexedVaultDetails,vault,
                        interfaceType,whereClause,useSearchable);
                
                QueryIterator qitr = null;
                Context ctxIter = ctx.getFrameContext("ID");
                
                try {
                    StringList sortBy = new StringList();
                    sortBy.add("-originated");//Latest and recent first
                    sortBy.add("-modified");
                    qitr = boQuery.getIterator(ctxIter, selectables, (short) pageSize,sortBy);
                    
                    while (qitr.hasNext()) {

                        BusinessObjectWithSelectList boWithSelectList = qitr.drainPage();

                        List<BusinessObjectWithSelect> boList = filterBORel(ctxIter,  
                                indexedVaultDetails, boWithSelectList, boFilter,
                                mandatoryFieldSelectables,useSearchable );

                        List<RecentObject> recentBOContent = loadSelectData(ctxIter, indexedVaultDetails, smf,  
                                                boList, mandatoryFieldSelectables, basicFieldSelMap,
                                                taxonomySelMap, basic6wFieldSelMap);

                        if ((recentContent.size() + recentBOContent.size()) < pageSize) {
                            qitr.nextPage();
                            recentContent.addAll(recentBOContent);
                        } else {
                            int remainingIdCount = pageSize - recentContent.size();
                            recentContent.addAll(recentBOContent.subList(0, remainingIdCount));
                            break;
                        }
                        
                        if (Log.BLOGGER.isDebugEnabled())
                        {
                            Log.BLOGGER.debug(Log.getTenantMarker(ctx), "Vault name: {} \tObject Count(Before filtering) : {} \tObject Count(After filtering): {}",vault,
                                    boWithSelectList.size(),boList.size());
                        }

                    }
                } catch (Exception e) {
                    Log.OLOGGER.error(Log.getTenantMarker(ctx), "Error while loading object data!!!", e);
                    throw e;
                }
                finally {
                    if (qitr != null) {
                        qitr.close();
                    }
                    if (ctxChild != null) {
                        ctxChild.close();
                    }
                    if (ctxIter != null) {
                        ctxIter.close();
                    }

                }
                
                if (Log.BLOGGER.isDebugEnabled())
                {
                    long timeTaken = System.currentTimeMillis() - startTime;
                    Log.BLOGGER.debug(Log.getTenantMarker(ctx),"Total Time(for {} vault: {}",vault, timeTaken);
                }
            }
        }

        if (Log.BLOGGER.isDebugEnabled())
        {
            Log.BLOGGER.debug(Log.getTenantMarker(ctx), "Recent Content for user:{} with timestamp>'{}' returned '{}' records: {}",ctx.getUser(),maxTimeStamp,recentContent.size(),recentContent);
        }
        
        if (config.isMIBActive(ctx)){
            RecentMIBBOContent recentMIBBOContent =new RecentMIBBOContent(deltaTimeIntervalInSecs);
            List<RecentObject> recentMIBBOContentList = recentMIBBOContent.getRecentContent(ctx, vaultName,
                    predicates, interfaceType, useSearchable);
            if (recentMIBBOContentList != null && !recentMIBBOContentList.isEmpty()) {
                recentContent.addAll(recentMIBBOContentList);
            }
        }

        return recentContent;

    }

    @Override
    public String getWhereClause(Context ctx, Config config, String timeStamp, String vaultName) {
        String whereClause = "";
        // filter by timestamp
        if (timeStamp != null && timeStamp.length() != 0) {
            whereClause = "((modified != \"\" && modified ";
        }
        
        if(whereClause.length() > 0){
            whereClause += " > '" + timeStamp + "' ";
            whereClause += ") || (majorid.modified > '" + timeStamp + "' ))";
            // Attach Owner=userName to where Clause
            String userName = ctx.getUser();
            whereClause = whereClause + " AND (owner=='" + userName + "')";
        }
        // filter out hidden types
        boolean filterHiddenTypes = config.getCrawlerConfig().isExcludeHiddenType();
        if (filterHiddenTypes)
        {
            if (whereClause.length() == 0)
            {
                whereClause += " (type.hidden==FALSE)";
            }
            else
            {
                whereClause += " AND (type.hidden==FALSE)";
            }
        }

        return whereClause;
    }

    @Override
    public Query buildIdQuery(Context ctx, Config config, IndexedVault indexedVaultDetails, String vaultName,
            List<String> interfaceType, String whereClause, boolean useSearchable) throws MatrixException {
        Query boQuery = new Query();
        boQuery.setVaultPattern(vaultName);
            
        if (interfaceType != null && !interfaceType.isEmpty()) {

            StringBuilder allowedTypes = new StringBuilder();
            boolean isFirst = true;
            for (String type : interfaceType) {

                // Peform a check if type can be indexed.
                LatticeObjectIndexedType indexedBusinessObjectType = getIndexedType(ctx,indexedVaultDetails, type);
                if (indexedBusinessObjectType != null && isIndexedAndSearchableType(indexedBusinessObjectType, useSearchable)) {
                
                    if (isFirst)
                    {
                        isFirst = false;
                    }
                    else
                    {
                        allowedTypes.append(",");
                    }
                    allowedTypes.append(type);
                }
            }

            boQuery.setBusinessObjectType(allowedTypes.toString());
            boQuery.setWhereExpression(whereClause);
        } else
        {
            List<BOIndexedType> types = filterIndexedAndSearchableTypes(indexedVaultDetails.indexedBusinessObjectTypes(), useSearchable);
            
            if(types.size() < maxBORelTypes){
                String whereClauseWithTypes = QueryHelper.generateWhereExpressionWithBOTypes(whereClause, types.toArray(new BOIndexedType[0]));
                boQuery.setWhereExpression(whereClauseWithTypes);
            }else{
                boQuery.setWhereExpression(whereClause);
            }
        }
        
        return boQuery;
    }

    @Override
    public List<BusinessObjectWithSelect> filterBORel(Context ctx, IndexedVault indexedVaultDetails,
            BusinessObjectWithSelectList boWithSelectList, IDFilter boFilter,
            Map<String, String> mandatoryFieldSelectables, boolean useSearchable) {
        List<BusinessObjectWithSelect> boList = new ArrayList<>();
        // Create Type Map
        Map<String, BOIndexedType> typeMap = new HashMap<>();
        
        for (int i = 0, bosize = boWithSelectList.size(); i < bosize; i++) {
            BusinessObjectWithSelect boWithSelect = (BusinessObjectWithSelect) boWithSelectList.getElement(i);

            String physicalId = boWithSelect.getSelectData(mandatoryFieldSelectables.get("PHYSICALID"));
            String type = boWithSelect.getSelectData(mandatoryFieldSelectables.get("TYPE_TAG"));
            String policy = boWithSelect.getSelectData(mandatoryFieldSelectables.get("POLICY_TAG"));
            String currentState = boWithSelect.getSelectData(mandatoryFieldSelectables.get("POLICYCURRENT"));

            // Check Implementation of type
            BOIndexedType indexedBusinessObjectType = typeMap.get(type);
            if (!typeMap.containsKey(type)) {
                // Peform a check if type can be indexed.
                indexedBusinessObjectType = (BOIndexedType) getIndexedType(ctx,indexedVaultDetails, type);
                typeMap.put(type, indexedBusinessObjectType);
            }

            if (indexedBusinessObjectType == null) {
                Log.OLOGGER.error(Log.getTenantMarker(ctx), "Recent content service is filtering the object with physicalid: {}; type:{}. Possible causes: type is not defined in config.xml or the type doesn't have a valid type hierarchy associated to it.",physicalId, type);
            } else if (!isIndexedAndSearchableType(indexedBusinessObjectType, useSearchable)) {
                // Ignore non-indexable and non-searchable types
            }
            else {
                if("3DShape".equals(type)){
                    // filter out shapes whose V_usage is one of FILTER_V_USAGE
                    String vUsage = boWithSelect.getSelectData(mandatoryFieldSelectables.get("attribute[PLMEntity.V_usage].value"));
                    if(FILTER_V_USAGE[0].equals(vUsage) || FILTER_V_USAGE[1].equals(vUsage)){
                        continue;
                    }
                }
                if (boFilter != null) {
                    IDFilter.MutableBoolean evaluation = new IDFilter.MutableBoolean();
                    if (boFilter.allowed(type, policy, currentState, evaluation)) {
                        boList.add(boWithSelect);
                    }
                } else {
                    boList.add(boWithSelect);
                }
            }
        }
        return boList;
        
    }

    @Override
    public List<RecentObject> loadSelectData(Context ctx, IndexedVault indexedVaultDetails,
            SimpleDateFormat smf, List<BusinessObjectWithSelect> boList, Map<String, String> mandatoryFieldSelectables,
            Map<String, String> basicFieldSelMap, Map<String, String> taxonomySelMap,
            Map<String, String> basic6wFieldSelMap) {
        
        List<RecentObject> recBO = new ArrayList<>();
        
        // Create Type Map
        Map<String, LatticeObjectIndexedType> typeMap = new HashMap<>();

        for (BusinessObjectWithSelect boWithSelect : boList) {

            String id = boWithSelect.getObjectId();
            String physicalId = boWithSelect.getSelectData(mandatoryFieldSelectables.get("PHYSICALID"));
            String type = boWithSelect.getSelectData(mandatoryFieldSelectables.get("TYPE_TAG"));
            
            // MIB selectable
            String isPartOfMIB = boWithSelect.getSelectData("isinmodule");
            if (isPartOfMIB != null && !isPartOfMIB.trim().isEmpty() && Boolean.parseBoolean(isPartOfMIB)) {
                continue;
            }
            
            RecentObject recentObject = new RecentObject();
            recentObject.setId(id);
            recentObject.setPhysicalId(physicalId);

            LatticeObjectIndexedType indexedType = typeMap.get(type);

            //Perform a check if type can be indexed
            if (!typeMap.containsKey(type)) {
                indexedType = getIndexedType(ctx,indexedVaultDetails, type);
                typeMap.put(type, indexedType);
            }

            if (indexedType == null) {
                Log.OLOGGER.error(Log.getTenantMarker(ctx), "Recent content service will not show object with physicalid: {}; type:{}. Possible causes: type is not defined in config.xml or the type doesn't have a valid type hierarchy associated to it.",physicalId,type);
                continue;
            }
            
            // load Ds6w field values

            for (String ds6wPredicatePath : basic6wFieldSelMap.keySet()) {

                if (indexedType.getField(ds6wPredicatePath) == null)
                {
                    continue;
                }
                
                String ds6wPredicateSelect = mandatoryFieldSelectables.get(ds6wPredicatePath);

                if ("Warning:Flattening".equals(ds6wPredicateSelect)
                        || "Warning:JPO".equals(ds6wPredicateSelect))
                {
                    recentObject.setBasicDs6wField(basic6wFieldSelMap.get(ds6wPredicatePath), ds6wPredicateSelect);
                }
                else
                {
                    String ds6wPredicateValue = boWithSelect.getSelectData(ds6wPredicateSelect);
                    if (ds6wPredicatePath.equals("ORIGINATED_PARAM") || ds6wPredicatePath.equals("MODIFIED_PARAM"))
                    {
                        String utcDateFormat = IndexingUtils.mxNormalToISO8601GMT(smf, ds6wPredicateValue);
                        recentObject.setBasicDs6wField(basic6wFieldSelMap.get(ds6wPredicatePath), utcDateFormat);
                    } else
                    {
                        recentObject.setBasicDs6wField(basic6wFieldSelMap.get(ds6wPredicatePath), ds6wPredicateValue);
                    }
                }
                try {
                    recentObject.setDs6wPredicateConfigType(ctx,basic6wFieldSelMap.get(ds6wPredicatePath));
                } catch (Exception e) {
                    Log.OLOGGER.error(Log.getTenantMarker(ctx), "Exception in recent-content while setting ds6w predicate type: {} for predicate:{}",
                                    e.getMessage(),basic6wFieldSelMap.get(ds6wPredicatePath),e);
                }
            }

            // load taxonomy
            for (String name : taxonomySelMap.keySet()) {
                String sel = mandatoryFieldSelectables.get(name);
                String fieldValue = boWithSelect.getSelectData(sel);
                if (fieldValue != null)
                {
                    fieldValue = fieldValue.replaceAll("(\u0007|\\_BELCHAR\\_)", "/");
                    fieldValue = taxonomySelMap.get(name) + "/" + fieldValue;
                }
                recentObject.setField(name, fieldValue);
            }
            
            // load basic field values
            for (String fieldName : basicFieldSelMap.keySet()) {
                String sel = mandatoryFieldSelectables.get(fieldName);
                String value = boWithSelect.getSelectData(sel);
                if (value != null)
                {
                    value = value.replaceAll("(\u0007|\\_BELCHAR\\_)", "/");
                }
                recentObject.setField(fieldName, value);
            }
            
            try {
                StringList stringList = boWithSelect.getSelectDataList("interface");
                String iconForInterfaceString = CrawlerCache.getIconForInterfaceString(ctx, type, (stringList == null ? new String[] {} : stringList.toStringArray()), true);
                if(iconForInterfaceString != null && !iconForInterfaceString.isEmpty()) {
                    recentObject.setIPLMIconName(iconForInterfaceString);
                }
            } catch (Exception e) {
                Log.OLOGGER.error(Log.getTenantMarker(ctx), "Error computing icon: " + type, e);
            }

            recBO.add(recentObject);

        }
        return recBO;
    }

    /**
     * Determine the indexed type of the given type from its lineage
     * 
     * @param ctx
     * @param indexedVaultDetails
     * @param type
     * @return the indexed type, or null if none is found
     */
    @Override
    public LatticeObjectIndexedType getIndexedType(Context ctx,  IndexedVault indexedVaultDetails, String type) {
        BOIndexedType bOIndexedType = null;
        String lineage = null;
        try {
            lineage = TypeLineage.getLineage(ctx, type);
        } catch(MatrixException e) {
            Log.OLOGGER.error(Log.getTenantMarker(ctx), "Exception while validating type: {}. Recent content service will skip all results of this type."
                            ,type,e);
        }
        if (lineage != null && !lineage.isEmpty()) {
            String[] checkTypes = lineage.split("\u0007");

            for (int index = checkTypes.length - 1; index >= 0; index--) {

                // check if _this_ type is known
                bOIndexedType = indexedVaultDetails.indexedBusinessObjectType(checkTypes[index]);
                if (bOIndexedType != null) {
                    break;
                }
            }
            
        } else {
            Log.OLOGGER.error(Log.getTenantMarker(ctx), "Recent content service is unable to load lineage of type: {}."
                            ,type);
        }
        return (LatticeObjectIndexedType) bOIndexedType;
    }

    /**
     * Unit test utility for this class
     * 
     * @param args
     *            The class-arguments
     */
    public void mxMain(Context ctx, String... args) throws Exception {
        RecentContent recentBO = new RecentBusinessObjects();
        List<String> vaultList = new ArrayList<>();
        List<String> types = new ArrayList<>();
        List<String> predicates = new ArrayList<>();

        if (args == null || args.length == 0) {
            throw new Exception(
                    "Invalid arguments. \n\n\n\n" 
                    + "Proper usage1:\n\n" 
                    + "java com.calnera.search.recentcontent.RecentBusinessObjects <use_searchable_true_false> <vault_name> <type1,type2,type3...> <predicate1,predicate2,predicate3....>; \n\n\n\n"
                    + "Proper usage2:\n\n" 
                    + "java com.calnera.search.recentcontent.RecentBusinessObjects <use_searchable_true_false> <vault_name> <type1,type2,type3...> <deltatimeintervalinsecs> <predicate1,predicate2,predicate3....>; \n\n\n\n"
                    + "Proper usage3:\n\n"
                    + "java com.calnera.search.recentcontent.RecentBusinessObjects <use_searchable_true_false> <vault_name> <type1,type2,type3...> <deltatimeintervalinsecs> <pagesize> <predicate1,predicate2,predicate3....>;"
            );
        }
        
        boolean useSearchable= Boolean.valueOf(args[0]);
        if (args != null && args.length == 3) {
            if(!args[1].isEmpty()){
                String[] typeArr = args[1].split(",");
                if (typeArr != null && typeArr.length > 0) {
                    types.addAll(Arrays.asList(typeArr));
                }
            }
            predicates.addAll(Arrays.asList(args[2].split(",")));
        } else if (args != null && args.length == 4) {
            vaultList.add(args[1]);
            if(!args[2].isEmpty()){
                String[] typeArr = args[2].split(",");
                if (typeArr != null && typeArr.length > 0) {
                    types.addAll(Arrays.asList(typeArr));
                }
            }
            predicates.addAll(Arrays.asList(args[3].split(",")));
        } else if (args != null && args.length == 5) {
            vaultList.add(args[1]);
            if(!args[2].isEmpty()){
                String[] typeArr = args[2].split(",");
                if (typeArr != null && typeArr.length > 0) {
                    types.addAll(Arrays.asList(typeArr));
                }
            }
            recentBO.setDeltaTimeIntervalInSecs(Integer.parseInt(args[3]));
            predicates.addAll(Arrays.asList(args[4].split(",")));
        }else if (args != null && args.length == 6) {
            vaultList.add(args[1]);
            if(!args[2].isEmpty()){
                String[] typeArr = args[2].split(",");
                if (typeArr != null && typeArr.length > 0) {
                    types.addAll(Arrays.asList(typeArr));
                }
            }
            
            recentBO.setDeltaTimeIntervalInSecs(Integer.parseInt(args[3]));
            recentBO.setPageSize(Integer.parseInt(args[4]));
            predicates.addAll(Arrays.asList(args[5].split(",")));
        } else {
            throw new Exception(
                    "Invalid arguments. \n\n\n\n" 
                    + "Proper usage1:\n\n" 
                    + "java com.calnera.search.recentcontent.RecentBusinessObjects <use_searchable_true_false> <type1,type2,type3...> <predicate1,predicate2,predicate3....>; \n\n\n\n"
                    + "Proper usage2:\n\n" 
                    + "java com.calnera.search.recentcontent.RecentBusinessObjects <use_searchable_true_false> <vault_name> <type1,type2,type3...> <predicate1,predicate2,predicate3....>; \n\n\n\n"
                    + "Proper usage3:\n\n"
                    + "java com.calnera.search.recentcontent.RecentBusinessObjects <use_searchable_true_false> <vault_name> <type1,type2,type3...> <deltatimeintervalinsecs> <predicate1,predicate2,predicate3....>; \n\n\n\n"
                    + "Proper usage4:\n\n"
                    + "java com.calnera.search.recentcontent.RecentBusinessObjects <use_searchable_true_false> <vault_name> <type1,type2,type3...> <deltatimeintervalinsecs> <pagesize> <predicate1,predicate2,predicate3....>;"
            );
        }
        
        List<RecentObject> recentBOList = recentBO.getRecentContent(ctx, vaultList, predicates, types, useSearchable);
        System.out.println("\n\n##################################################################################################\n\n"
                + "Recent Content::::RecentBusinessObjects.getRecentContent(ctx, vaults, predicates, types, useSearchable) "+ recentBOList);
        System.out.println("\n##################################################################################################\n\n");
        System.out.println("Total number of recently created objects: " + recentBOList.size());
    }

}
