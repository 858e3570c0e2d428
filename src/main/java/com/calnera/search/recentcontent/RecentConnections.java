package com.calnera.search.recentcontent;

import com.calnera.search.Log;
import com.calnera.search.index.IndexTimeStamp;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.DataModelConfig;
import com.calnera.search.index.config.IndexedVault;
import com.calnera.search.index.config.LatticeObjectIndexedType;
import com.calnera.search.index.config.RelIndexedType;
import com.calnera.search.index.helper.QueryHelper;
import com.calnera.search.index.impl.IndexingUtils;
import com.calnera.search.index.impl.RelationshipLineage;
import com.calnera.search.recentcontent.filter.IDFilter;
import com.calnera.search.recentcontent.filter.RelIDFilter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class RecentConnections extends RecentContent<RelationshipQuery, RelationshipWithSelectList, RelationshipWithSelect>
{

    public RecentConnections() { }

    public RecentConnections(int pageSize) {
        super(pageSize);
    }

    @Override
    public List<RecentObject> getRecentContent(Context ctx, List<String> predicates, boolean useSearchableFields) throws Exception {
        return getRecentContent(ctx, predicates, new ArrayList<String>(), useSearchableFields);
    }

    @Override
    public List<RecentObject> getRecentContent(Context ctx, List<String> predicates, List<String> types) throws Exception {
        return getRecentContent(ctx, predicates, types, true);
    }

    @Override
    public List<RecentObject> getRecentContent(Context ctx, List<String> vaults, List<String> predicates, List<String> types) throws Exception {
        return getRecentContent(ctx, vaults, predicates, types, true);
    }

    /**
     * This API is the same as getRecentContent(ctx, vaults, predicates, types, useSearchable) except
     * that the caller need not pass the set of vaults. In this case, the vaults matching the
     * configured recent content vault pattern are used.
     *
     * @param ctx
     * @param predicates
     * @param types
     * @param useSearchable
     * @return
     * @throws Exception
     */
    @Override
    public List<RecentObject> getRecentContent(Context ctx, List<String> predicates, List<String> types,
                                               boolean useSearchable) throws Exception {
        //get list of vaults matching the configured pattern
        Config configObj = Config.getInstance(ctx);
        String vaultPattern = configObj.getRcsIncludedVaults();
        String[] vaultsArr = IndexingUtils.runCommand(ctx, "list vault $1", new String[] { vaultPattern }).split("\n");

        if(Log.BLOGGER.isDebugEnabled())
            Log.BLOGGER.debug(Log.getTenantMarker(ctx), "Retrieving recently created connections for vaults: {}",
                    Arrays.asList(vaultsArr));

        return getRecentContent(ctx, Arrays.asList(vaultsArr), predicates, types, useSearchable);
    }


    /**
     * This method allows caller to get recent objects with caller provided values
     * for vaults, predicates, rel-types and the need for using searchable fields in RCS query.
     *
     * If types is null or empty, then RCS query is performed for all the indexed rel-types
     * of the vault.
     *
     * @param ctx
     * @param vaults
     * @param predicates
     * @param types
     * @param useSearchable
     * @return
     * @throws Exception
     */
    @Override
    public List<RecentObject> getRecentContent(Context ctx, List<String> vaults, List<String> predicates,
                                               List<String> types, boolean useSearchable) throws Exception {
        if(deltaTimeIntervalInSecs <= 0)
            throw new Exception("Time interval for recent content search is not defined.");

        List<RecentObject> recentObjects = new ArrayList<RecentObject>();

        //init date formatter
        SimpleDateFormat normalSDF = IndexingUtils.initMxNormalDateFormat(ctx);

        Config configObj = Config.getInstance(ctx);
        DataModelConfig dmc = configObj.getDataModelConfig();

        //if no vaults are passed, use the vaults matching the configured pattern
        if(vaults == null || vaults.isEmpty())
        {
            String vaultPattern = configObj.getRcsIncludedVaults();
            String[] vaultsArr = IndexingUtils.runCommand(ctx, "list vault $1", new String[] { vaultPattern }).split("\n");

            if(vaults == null)
                vaults= new ArrayList<String>();
            vaults.addAll(Arrays.asList(vaultsArr));
        }

        //load basic fields/basic_ds6w/basic_tax/mand_attr data on BackOfficeSide
        StringList  basicFieldsSelectables = new StringList();
        Map<String,String> selectKeys = new HashMap<String,String>();
        Map<String,String> basicFields = this.loadBasicFields(dmc,false, basicFieldsSelectables, selectKeys);
        Map<String,String> basicDs6w = this.loadBasicDs6wFields(dmc,false, basicFieldsSelectables, selectKeys);
        Map<String,String> basicTax = this.loadBasicTaxonomyFields(dmc,false, basicFieldsSelectables, selectKeys);

        //load userdefined ds6w fields data on BackOfficeSide
        Map<String,String> userdefinedDs6w = this.loadUserDefinedDs6wFields(dmc,
                false, basicFieldsSelectables,
                selectKeys, predicates);
        basicDs6w.putAll(userdefinedDs6w);

        if(Log.BLOGGER.isDebugEnabled())
        {
            Log.BLOGGER.debug(Log.getTenantMarker(ctx),"Time interval(in secs) for recent content search: {}", deltaTimeIntervalInSecs);
            Log.BLOGGER.debug(Log.getTenantMarker(ctx),"List of selectables(basic+mandatory+userdefined): {}", basicFieldsSelectables);
        }

        //loop through vaults and figure out recently created connections.
        for(String vault:vaults)
        {
            //capture start time
            long vaultStartTime = System.currentTimeMillis();

            //get delta time stamp
            String deltaTimeStamp = IndexTimeStamp.getDeltaTimeStamp(ctx, deltaTimeIntervalInSecs);
            if(deltaTimeStamp == null || "".equals(deltaTimeStamp))
                continue;

            //build where clause
            String whereClause = getWhereClause(ctx, configObj, deltaTimeStamp, vault);

            //build filter
            Context filterCtx = ctx.getFrameContext("FILTER");
            IndexedVault indexedVault = getIndexedVaultDetails(ctx, configObj, vault);
            if(indexedVault == null)
                throw new Exception("Indexed Vault: " + vault + " is not properly configured!!!");
            RelIDFilter filter = new RelIDFilter(filterCtx, indexedVault);

            //build relationship query
            RelationshipQuery query = buildIdQuery(ctx, configObj, indexedVault, vault, types, whereClause, useSearchable);

            //get RecentContent iterator
            RelationshipQueryIterator recentContentQueryIter = null;
            Context iterCtx = ctx.getFrameContext("ID");
            try {
                StringList orderBy = new StringList();
                orderBy.add("-originated");
                orderBy.add("-modified");

                recentContentQueryIter = query.getIterator(iterCtx, basicFieldsSelectables, (short) pageSize, orderBy);

                //loop through RCS page wise
                while (recentContentQueryIter.hasNext())
                {
                    //load one page
                    RelationshipWithSelectList page = recentContentQueryIter.drainPage();

                    //filter out selected items by rel-type and id filter
                    List<RelationshipWithSelect> selectedRelObjs = filterBORel(iterCtx,
                            indexedVault, page, filter, selectKeys, useSearchable);

                    //fetch object data and populate bean(RecentObject)
                    List<RecentObject> selectedObjs = loadSelectData(iterCtx, indexedVault, normalSDF, selectedRelObjs, selectKeys, basicFields, basicTax, basicDs6w);

                    if(recentObjects.size() + selectedObjs.size() < pageSize)
                    {
                        recentContentQueryIter.nextPage();
                        recentObjects.addAll(selectedObjs);
                    }
                    else
                    {
                        recentObjects.addAll(selectedObjs.subList(0, pageSize - recentObjects.size()));
                        break;
                    }

                    if(Log.BLOGGER.isDebugEnabled())
                    {
                    	Log.BLOGGER.debug(Log.getTenantMarker(ctx),"Vault name: {} \tConnection Count(Before filtering) : {} \tConnection Count(After filtering): {}",
                                vault,
                                page.size(),
                                selectedRelObjs.size());
                    }
                }
            } catch (Exception e) {
                Log.OLOGGER.error(Log.getTenantMarker(ctx), "Error while loading object data!!!", e);
                throw e;
            } finally {
                if (recentContentQueryIter != null)
                    recentContentQueryIter.close();

                if (filterCtx != null)
                    filterCtx.close();

                if (iterCtx != null)
                    iterCtx.close();
            }

            //display total time taken per vault to fetch recently created connections
            if(Log.BLOGGER.isDebugEnabled()) {
                Log.BLOGGER.debug(Log.getTenantMarker(ctx), "Total Time(for {} vault: {}", vault, (System.currentTimeMillis()-vaultStartTime));
            }
        }

        return recentObjects;
    }


    /**
     * Generate the Where Clause
     * @param ctx
     * @param configObj
     * @param timestamp
     * @param vault
     * @return
     */
    @Override
    public String getWhereClause(Context ctx, Config configObj, String timestamp, String vault)
    {
        String whereClause="";

        //generate time stamp where clause
        if(timestamp!=null && timestamp.length()!=0)
            whereClause = "((modified != \"\" && modified ";

        if (whereClause.length() > 0) {
            whereClause += " > '"+timestamp+"' ";
            whereClause += ") || (majorid.modified > '"+timestamp+"' ))";

            //generate owner filter clause
            String ownerFilterClause = " AND (owner=='"+ctx.getUser()+"')";
            whereClause += ownerFilterClause;
        }

        //generate query for checking 'hidden' flag on rel-type
        if(configObj.isExcludeHiddenType()) {
            if (whereClause.length() == 0) {
                whereClause += " (type.hidden==FALSE)";
            } else {
                whereClause += " AND (type.hidden==FALSE)";
            }
        }

        String vaultClause = "vault=='"+vault+"'";
        if(whereClause.length() > 0)
            vaultClause = whereClause +" && " + vaultClause;

        return vaultClause;
    }

    /***
     * Build the id query against the backoffice
     *
     * @param ctx
     * @param configObj
     * @param vaultObj
     * @param vault
     * @param types
     * @param query
     * @param useSearchableFields
     * @return
     * @throws MatrixException
     */
    @Override
    public RelationshipQuery buildIdQuery(Context ctx, Config configObj, IndexedVault vaultObj, String vault, List<String> types, String query, boolean useSearchableFields) throws MatrixException {
        //generate query object
        RelationshipQuery recentContentQuery = new RelationshipQuery();
        recentContentQuery.setVaultPattern(vault);

        //if type list is not empty
        if(types != null && !types.isEmpty())
        {
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (String type : types) {
                LatticeObjectIndexedType relIndexedType = getIndexedType(ctx, vaultObj, type);
                if (relIndexedType != null && isIndexedAndSearchableType(relIndexedType, useSearchableFields)) {
                    if (!first)
                        sb.append(",");
                    first = false;
                    sb.append(type);
                }
            }
            recentContentQuery.setRelationshipType(sb.toString());
            recentContentQuery.setWhereExpression(query);
        }
        else
        {
            //generate scope whereclause - rel type filters
            List<RelIndexedType> configuredAndIndexedAndSearchableRelTypes = filterIndexedAndSearchableTypes(vaultObj.indexedRelationshipTypes(), useSearchableFields);
            if (configuredAndIndexedAndSearchableRelTypes.size() < maxBORelTypes) {
                recentContentQuery.setWhereExpression(
                        QueryHelper.generateWhereExpressionWithRELTypes(query, configuredAndIndexedAndSearchableRelTypes.toArray(new RelIndexedType[0])));
            } else {
                recentContentQuery.setWhereExpression(query);
            }

        }

        return recentContentQuery;
    }


    @Override
    public List<RelationshipWithSelect> filterBORel(Context ctx,
                                                    IndexedVault indexedVault,
                                                    RelationshipWithSelectList relWithSelectList,
                                                    IDFilter filter, Map<String,String> selectKeys, boolean useSearchableFields) {

        List<RelationshipWithSelect> selectedRelObjs = new ArrayList<RelationshipWithSelect>();

        //build/cache lattice object type
        Map<String, LatticeObjectIndexedType> latticeObjTypeMap = new HashMap<String, LatticeObjectIndexedType>();
        for(int itr = 0; itr < relWithSelectList.size(); itr++) {
            RelationshipWithSelect relationshipWithSelect = (RelationshipWithSelect) relWithSelectList.getElement(itr);
            String physicalId = (String) relationshipWithSelect.getSelectData(selectKeys.get("PHYSICALID"));
            String objType = (String) relationshipWithSelect.getSelectData(selectKeys.get("TYPE_TAG"));

            RelIndexedType relIndexedType = (RelIndexedType) latticeObjTypeMap.get(objType);
            if (!latticeObjTypeMap.containsKey(objType)) {
                relIndexedType = (RelIndexedType) getIndexedType(ctx, indexedVault, objType);
                latticeObjTypeMap.put(objType, relIndexedType);
            }

            //skip connections whose rel-type can't be resolved
            if (relIndexedType == null) {
                Log.OLOGGER.error(Log.getTenantMarker(ctx), "Recent content service is filtering the connection with physicalid: {}; type:{}. Possible causes: rel-type is not defined in config.xml or the rel-type doesn't have a valid relationship hierarchy associated to it.",physicalId,objType);
                continue;
            }

            //filter out non-searchable objects
            if (!isIndexedAndSearchableType(relIndexedType, useSearchableFields))
                continue;

            IDFilter.MutableBoolean relation = new IDFilter.MutableBoolean();

            //filter by rel-type through the id filter
            if (filter != null && !filter.allowed(objType, "", "", relation)) {
                continue;
            }

            selectedRelObjs.add(relationshipWithSelect);
        }
        return selectedRelObjs;
    }

    /**
     * load value of select fields/basic/mandatory/userdefined ds6w/taxonomy
     * @param context
     * @param indexedVault
     * @param normalSDF
     * @param selectedList
     * @param selectKeys
     * @param basicFields
     * @param basicTax
     * @param basicDs6w
     * @return
     */
    @Override
    public List<RecentObject> loadSelectData(Context context, IndexedVault indexedVault, SimpleDateFormat normalSDF,
                                             List<RelationshipWithSelect> selectedList,
                                             Map<String, String> selectKeys,
                                             Map<String, String> basicFields,
                                             Map<String, String> basicTax,
                                             Map<String, String> basicDs6w) {
        List<RecentObject> selectedObjects = new ArrayList<RecentObject>();
        Map<String, LatticeObjectIndexedType> latticeObjTypeMap = new HashMap<String, LatticeObjectIndexedType>();

        for(RelationshipWithSelect relationshipWithSelect : selectedList) {
            String objectId = (String) relationshipWithSelect.getSelectData(selectKeys.get("ID"));
            String physicalId = (String) relationshipWithSelect.getSelectData(selectKeys.get("PHYSICALID"));
            String objType = (String) relationshipWithSelect.getSelectData(selectKeys.get("TYPE_TAG"));

            //construct recent object and associate physicalId/objectId to it
            RecentObject rcObj = new RecentObject();
            rcObj.setId(objectId);
            rcObj.setPhysicalId(physicalId);

            LatticeObjectIndexedType relIndexedType = latticeObjTypeMap.get(objType);
            if (!latticeObjTypeMap.containsKey(objType)) {
                relIndexedType = getIndexedType(context, indexedVault, objType);
                latticeObjTypeMap.put(objType, relIndexedType);
            }

            //skip connections whose rel-type can't be resolved
            if (relIndexedType == null) {
                Log.OLOGGER.error(Log.getTenantMarker(context), "Recent content service will not show connections with physicalid: {}; type:{}. Possible causes: rel-type is not defined in config.xml or the rel-type doesn't have a valid reltype hierarchy associated to it.",physicalId,objType);
                continue;
            }

            //load basic ds6w fields data
            for (String bdf : basicDs6w.keySet()) {
                if (relIndexedType.getField(bdf) == null)
                    continue;

                String attr = selectKeys.get(bdf);
                String selectedAttrValue;

                //flattening/JPO fields carry the warning itself as value
                if ("Warning:Flattening".equals(attr) || "Warning:JPO".equals(attr)) {
                    selectedAttrValue = attr;
                    rcObj.setBasicDs6wField(basicDs6w.get(bdf), selectedAttrValue);
                } else {
                    selectedAttrValue = (String) relationshipWithSelect.getSelectData(attr);
                    //convert dates to ISO8601
                    if(bdf.equals("ORIGINATED_PARAM") || bdf.equals("MODIFIED_PARAM"))
                    {
                        selectedAttrValue = IndexingUtils.mxNormalToISO8601GMT(normalSDF, selectedAttrValue);
                        rcObj.setBasicDs6wField(basicDs6w.get(bdf), selectedAttrValue);
                    }
                    else
                        rcObj.setBasicDs6wField(basicDs6w.get(bdf), selectedAttrValue);
                }

                //associate predicate type to recent object
                try {
                    String predName = basicDs6w.get(bdf);
                    rcObj.setDs6wPredicateConfigType(context, predName);
                } catch (Exception e) {
                    Log.OLOGGER.error(Log.getTenantMarker(context), "Exception in recent-content while setting ds6w predicate type: {} for predicate:{}", e.getMessage(),basicDs6w.get(bdf),e);
                }
            }

            //load basic taxonomy data
            for (String bt : basicTax.keySet()) {
                String btvName = (String) relationshipWithSelect.getSelectData(selectKeys.get(bt));
                //taxonomy path specified by object
                if (btvName != null) {
                    String conversion = btvName.replaceAll("(\u0007|\\_BELCHAR\\_)", "/");
                    btvName = basicTax.get(bt) + "/" + conversion;
                }

                //set the value
                rcObj.setField(bt, btvName);
            }

            //load basic field data
            for (String bf : basicFields.keySet()) {
                String value = (String) relationshipWithSelect.getSelectData(selectKeys.get(bf));

                //replace the BEL separators with '/'
                if (value != null) {
                    value = value.replaceAll("(\u0007|\\_BELCHAR\\_)", "/");
                }

                //set the value
                rcObj.setField(bf, value);
            }

            //add it to result set
            selectedObjects.add(rcObj);
        }

        return selectedObjects;
    }

    /***
     * Split the lineage of the rel-type on \7 and return the indexed rel-type
     * of the vault for the first lineage entry found, searching from the last
     * entry backwards.
     * @param ctx
     * @param vaultObj
     * @param resultType
     * @return LatticeObjectIndexedType
     */
    @Override
    public LatticeObjectIndexedType getIndexedType(Context ctx, IndexedVault vaultObj, String resultType)
    {
        RelIndexedType relIndexedType = null;
        String lineage = null;
        try {
            lineage = RelationshipLineage.getLineage(ctx, resultType);
        } catch (MatrixException e) {
            Log.OLOGGER.error(Log.getTenantMarker(ctx), "Exception while validating rel-type: {}. Recent content service will skip all results of this rel-type.",resultType, e);
        }

        //return if lineage is null or empty
        if(lineage == null || lineage.isEmpty())
        {
            Log.OLOGGER.error(Log.getTenantMarker(ctx), "Recent content service is unable to load lineage of rel-type: {}.",resultType);
            return relIndexedType;
        }

        //walk the lineage from the end and load the configured rel-type
        String[] lTypeClsArr = lineage.split("\7");
        for (int i = lTypeClsArr.length - 1; i >= 0; i--) {
            relIndexedType = vaultObj.indexedRelationshipType(lTypeClsArr[i]);
            //return if we found type
            if(relIndexedType != null)
                return relIndexedType;
        }

        return relIndexedType;
    }

    public void mxMain(Context ctx, String... args) throws Exception
    {
        RecentContent recentContent = new RecentConnections();
        List<String> predicates  = new ArrayList<String>();
        List<String> vaults  = new ArrayList<String>();
        List<String> relTypes  = new ArrayList<String>();
        if(args == null || args.length==0)
            throw new Exception(
                    "Invalid arguments. \n\n\n\n" +
                            "Proper usage1:\n\n" +
                            "java com.calnera.search.recentcontent.RecentConnections <use_searchable_true_false> <vault_name> <reltype1,reltype2,reltype3...> <predicate1,predicate2,predicate3....>; \n\n\n\n" +
                            "Proper usage2:\n\n" +
                            "java com.calnera.search.recentcontent.RecentConnections <use_searchable_true_false> <vault_name> <reltype1,reltype2,reltype3...> <deltatimeintervalinsecs> <predicate1,predicate2,predicate3....>; \n\n\n\n" +
                            "Proper usage3:\n\n" +
                            "java com.calnera.search.recentcontent.RecentConnections <use_searchable_true_false> <vault_name> <reltype1,reltype2,reltype3...> <deltatimeintervalinsecs> <pagesize> <predicate1,predicate2,predicate3....>;");
        boolean useSearchableFields = Boolean.parseBoolean(args[0]);
        if(args != null && args.length==4) {
            vaults.add(args[1]);
            if(!args[2].isEmpty())
            {
                String[] relTypesArr = args[2].split(",");
                if(relTypesArr != null && relTypesArr.length > 0)
                    relTypes.addAll(Arrays.asList(relTypesArr));
            }
            predicates.addAll(Arrays.asList(args[3].split(",")));
        }
        else if(args != null && args.length==5) {
            vaults.add(args[1]);
            if(!args[2].isEmpty())
            {
                String[] relTypesArr = args[2].split(",");
                if(relTypesArr != null && relTypesArr.length > 0)
                    relTypes.addAll(Arrays.asList(relTypesArr));
            }
            recentContent.setDeltaTimeIntervalInSecs(Integer.parseInt(args[3]));
            predicates.addAll(Arrays.asList(args[4].split(",")));
        }
        else if(args != null && args.length==6) {
            vaults.add(args[1]);
            if(!args[2].isEmpty())
            {
                String[] relTypesArr = args[2].split(",");
                if(relTypesArr != null && relTypesArr.length > 0)
                    relTypes.addAll(Arrays.asList(relTypesArr));
            }
            recentContent.setDeltaTimeIntervalInSecs(Integer.parseInt(args[3]));
            recentContent.setPageSize(Integer.parseInt(args[4]));
            predicates.addAll(Arrays.asList(args[5].split(",")));
        }
        else
            throw new Exception(
                    "Invalid arguments. \n\n\n\n" +
                            "Proper usage1:\n\n" +
                            "java com.calnera.search.recentcontent.RecentConnections <use_searchable_true_false> <vault_name> <reltype1,reltype2,reltype3...> <predicate1,predicate2,predicate3....>; \n\n\n\n" +
                            "Proper usage2:\n\n" +
                            "java com.calnera.search.recentcontent.RecentConnections <use_searchable_true_false> <vault_name> <reltype1,reltype2,reltype3...> <deltatimeintervalinsecs> <predicate1,predicate2,predicate3....>; \n\n\n\n" +
                            "Proper usage3:\n\n" +
                            "java com.calnera.search.recentcontent.RecentConnections <use_searchable_true_false> <vault_name> <reltype1,reltype2,reltype3...> <deltatimeintervalinsecs> <pagesize> <predicate1,predicate2,predicate3....>;");
        List<RecentObject> recentObjects = recentContent.getRecentContent(ctx, vaults, predicates, relTypes, useSearchableFields);
        System.out.println("\n\n##################################################################################################\n\n" + "Recent Content::::RecentConnections.getRecentContent(ctx, vaults, predicates, types, useSearchable) " + recentObjects);
        System.out.println("\n##################################################################################################\n\n");
        System.out.println("Total number of recently created connections: " + recentObjects.size());
    }
}
