package com.calnera.search.index;

import com.exalead.cloudview.mami.client.MAMIClient;
import com.exalead.datamodel.v10.DataModelList;
import com.exalead.datamodel.v10.DataProperty;
import com.exalead.datamodel.v10.Property;
import com.exalead.datamodel.v10.SetDataModelList;
import com.exalead.mercury.mami.master.v10.ApplyConfiguration;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.SearchAnswer;
import com.exalead.searchapi.xmlv10.client.SearchQuery;
import com.calnera.search.Log;
import com.calnera.search.connection.CVClientsCreator;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.config.parser.ConfigParserUtil;
import com.calnera.search.index.impl.IndexingServiceXL;
import com.calnera.search.index.impl.IndexingUtils;
import com.calnera.search.util.MillisecondTimer;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import matrix.db.Context;
import matrix.db.MQLCommand;

/**
 * Finds indexed objects by configured field, type or interface, and queues them for reindexing.
 * Also checks and updates predicate definitions in the data model.
 */
public class IndexUpdateHelper {

    /*
     * Returns the number of indexed MX business/Rel objects with the passed field.
     */
    public static long countObjectsWithField(Context ctx, String theField, boolean isBus) throws Exception {
        String tenant = Config.getTenant(ctx);
        SearchQuery hqNum = new SearchQuery(
                "listofcfgfields:\"" + theField + "\" AND tenant:\"" + tenant + "\" AND mxobjecttype:" +
                (isBus ? LatticeType.BUSINESSOBJECT : LatticeType.RELATIONSHIP ));
        hqNum.addParameter("debug", "-ellql");
        // Only the total is needed. It comes from the "nmatches" info. If that info is missing,
        // parseLong throws NumberFormatException.
        hqNum.setResultsSetLength(1);
        String res = CVClientsCreator.newInstance(Config.getTenant(ctx))
                        .makeHASearchClient(ctx)
                        .getResults(hqNum).getInfos().get("nmatches");
        return Long.parseLong(res);
    }

    /*
     * Add the indexed MX business/Rel objects with the passed field to the change profile.
    */
    public static void addObjectsWithFieldToCrawl(Context ctx, String theField, boolean isBus) throws Exception {
        String tenant = Config.getTenant(ctx);
        SearchQuery hq = new SearchQuery(
                "listofcfgfields:\"" + theField + "\" AND tenant:\"" + tenant + "\" AND mxobjecttype:" +
                (isBus ? LatticeType.BUSINESSOBJECT : LatticeType.RELATIONSHIP ));
        hq.addParameter("streaming", "true");
        hq.addParameter("debug", "-ellql");
        // Streaming with length -1 is used to walk every matching hit rather than one page.
        hq.setResultsSetLength(-1);
        SearchAnswer objectsResponse = CVClientsCreator.newInstance(Config.getTenant(ctx)).makeHASearchClient(ctx).getResults(hq);

        // The transaction is opened before the loop and is reopened after each batch commit. The
        // final commit closes the last partial batch: 450 hits commit after 200, 400 and then the
        // remaining 50.
        ctx.start(true);
        Iterator<Hit> it = objectsResponse.getHitsIterator();
        long loggedCount = 0;
        MQLCommand command = new MQLCommand();
        while (it.hasNext()) {
            Hit mo = it.next();
            String objid = mo.getMeta("physicalid").getStringValue();
            // Logs a custom event on the "AdvancedSearch" event monitor for the object's
            // physicalid. Uses bus/bus for business objects and connection/relationship otherwise.
            command.executeCommand(ctx, "log " + (isBus ? "bus" : "connection") + " $1 eventmonitor $2 event " + (isBus ? "bus" : "relationship") + " custom", new String[]{objid, "AdvancedSearch"});
            ++loggedCount;
            // commit in batches of 200
            if (loggedCount % 200 == 0) {
                ctx.commit();
                ctx.start(true);
            }
        }
        ctx.commit();
    }

    /*
     * Returns the number of indexed MX business/Rel objects with the passed type/relationship.
     */
    public static long countObjectsForType(Context ctx, String theTypeName, boolean isBus) throws Exception {
        String tenant = Config.getTenant(ctx);
        SearchQuery hqNum = new SearchQuery("flattenedtaxonomies:\"" + (isBus ? "types" : "reltypes") + "/" + theTypeName + "\" AND tenant:\"" + tenant + "\" AND mxobjecttype:" + (isBus ? LatticeType.BUSINESSOBJECT : LatticeType.RELATIONSHIP));
        hqNum.addParameter("debug", "-ellql");
        hqNum.setResultsSetLength(1);
        String res = CVClientsCreator.newInstance(Config.getTenant(ctx))
                        .makeHASearchClient(ctx)
                        .getResults(hqNum).getInfos().get("nmatches");
        return Long.parseLong(res);
    }

    /*
     * Add the indexed MX business/Rel objects with the passed type/relationship to searchindex
     * queue for update.
    */
    public static void addObjectsForTypeToCrawl(Context ctx, String theTypeName, boolean isBus) throws Exception {
        // No search is needed here: one MQL command queues every object of the type or
        // relationship.
        MQLCommand command = new MQLCommand();
        command.executeCommand(ctx, "update searchindex $1 $2", new String[]{isBus ? "type" : "relationship", theTypeName});
    }

    /*
     * Returns the number of indexed MX business/Rel objects with the passed interface name.
     */
    public static long countObjectsForInterface(Context ctx, String theIfaceName, boolean isBus) throws Exception {
        String tenant = Config.getTenant(ctx);
        SearchQuery hqNum = new SearchQuery("flattenedtaxonomies:\"interfaces/" + theIfaceName + "\" AND tenant:\"" + tenant + "\" AND mxobjecttype:" + (isBus ? LatticeType.BUSINESSOBJECT : LatticeType.RELATIONSHIP));
        hqNum.addParameter("debug", "-ellql");
        hqNum.setResultsSetLength(1);
        String res = CVClientsCreator.newInstance(Config.getTenant(ctx)).makeHASearchClient(ctx).getResults(hqNum).getInfos().get("nmatches");
        return Long.parseLong(res);
    }

    /*
     * Add the indexed MX business/Rel objects with the passed interface name to the change profile.
     */
    public static void addObjectsForIntefaceToCrawl(Context ctx, String theIfaceName, boolean isBus) throws Exception {
        String tenant = Config.getTenant(ctx);
        SearchQuery hq = new SearchQuery("flattenedtaxonomies:\"interfaces/" + theIfaceName + "\" AND tenant:\"" + tenant + "\" AND mxobjecttype:" + (isBus ? LatticeType.BUSINESSOBJECT : LatticeType.RELATIONSHIP));
        hq.addParameter("streaming", "true");
        hq.addParameter("debug", "-ellql");
        hq.setResultsSetLength(-1);
        SearchAnswer objectsResponse = CVClientsCreator.newInstance(Config.getTenant(ctx)).makeHASearchClient(ctx).getResults(hq);

        ctx.start(true);
        Iterator<Hit> it = objectsResponse.getHitsIterator();
        long loggedCount = 0;
        MQLCommand command = new MQLCommand();
        while (it.hasNext()) {
            Hit mo = it.next();
            String objid = mo.getMeta("physicalid").getStringValue();
            command.executeCommand(ctx, "log " + (isBus ? "bus" : "connection") + " $1 eventmonitor $2 event " + (isBus ? "bus" : "relationship") + " custom", new String[]{objid, "AdvancedSearch"});
            ++loggedCount;
            // commit in batches of 200
            if (loggedCount % 200 == 0) {
                ctx.commit();
                ctx.start(true);
            }
        }
        ctx.commit();
    }

    /**
     * Update Data Model to change the "searchable" flag of the given property.
     * If the predicate is not present in the data model, then its searchable flag is left unchanged.
     * Check with {@link #checkPredicate(Context, String, String)} to know if you can safely update this predicate.
     * @param ctx A context with data model write rights
     * @param predicateName The name of the predicate
     * @param searchable The new value for searchable flag
     * @throws Exception errors with CV 
     */
    public static void updateSearchableFlag(Context ctx, String predicateName, boolean searchable) throws Exception {
        Config config = Config.getInstance(ctx);
        // The data model stores the escaped, lowercased name, so lookups must use the same form.
        String escapedName = IndexingUtils.escapeFieldName(predicateName).toLowerCase(); // get the column name to query the server
        // on each configured connection, for each sharding ...
        for (Map.Entry<String, MAMIClient> cl : new IndexingServiceXL(Config.getTenant(ctx), config.getCrawlerConfig())
                .getAdminService().entrySet()) {
            String server = cl.getKey();
            MAMIClient client = cl.getValue();
            DataModelList currentDataModel = client.getMAMIManagers().getDataModelManager().getDataModelList(); // initial data model
            Property p = currentDataModel.getDataModelByName("sximodel").getClass("sxiclass").getPropertyByName(escapedName);
            // If the property is absent or not a DataProperty, the unchanged model is still
            // written back and the configuration is still applied.
            if (p instanceof DataProperty) {
                DataProperty dp = (DataProperty) p;
                dp.setSearchable(searchable);
            }
            SetDataModelList newDataModel = new SetDataModelList().withDataModelList(currentDataModel);
            client.getMAMIManagers().getDataModelManager().setDataModelList(newDataModel);
            // Set up ApplyConfiguration
            ApplyConfiguration applyConfig = new ApplyConfiguration();
            // Applied once per connection; an exception on one connection stops the remaining
            // connections from being updated.
            applyConfig.setApplyPostRestarts(true);
            MillisecondTimer applyTime = new MillisecondTimer(2);
            Log.BLOGGER.info(Log.getTenantMarker(ctx),
                    "On configured connection: {}, applying repair data-model and consolidation server configuration changes ...",
                    server);
            applyTime.restart();
            client.getMAMIManagers().getMasterManager().applyConfiguration(applyConfig); // < ---- can throw errors
            applyTime.stop();
            Log.BLOGGER.info(Log.getTenantMarker(ctx),
                    "On configured connection: {}, time taken for CV applyConfiguration (s) = {}",
                    server,
                    applyTime.getElapsedTimeSecondsStr());
        }
    }

    /**
     * Check if the predicate can be added or modified in the data model.
     * We accept the operation only if the new type does not change the dynamic property of the predicate.
     *
     * @param ctx A context to check (tenant id availability)
     * @param predicateName The name of the predicate
     * @param cfgPredicateType The configured type of the predicate
     * @return true if you can add, false otherwise
     */
    public static boolean checkPredicate(Context ctx, String predicateName, String cfgPredicateType) throws Exception {
        // Returns the answer from the first connection that yields one. Connections that throw are
        // logged and skipped. If none answers, the result is false.
        Config config = Config.getInstance(ctx);
        String escapedName = IndexingUtils.escapeFieldName(predicateName).toLowerCase(); // get the column name to query the server
        DynamicPropertyManager dynPropManager;

        // on each configured connection, for each sharding ...
        for (Map.Entry<String, MAMIClient> cl : new IndexingServiceXL(Config.getTenant(ctx), config.getCrawlerConfig()).getAdminService().entrySet()) {
            try {
                MAMIClient client = cl.getValue();
                DataModelList currentDataModel = client.getMAMIManagers().getDataModelManager().getDataModelList(); // initial data model
                Property p = currentDataModel.getDataModelByName("sximodel").getClass("sxiclass").getPropertyByName(escapedName);
                // New predicate, return true
                if (Objects.isNull(p)) {
                    return true;
                }
                // Try to find what would be the new type if modified
                boolean storeMetas = false;
                int propType = ConfigParserUtil.parseType(cfgPredicateType);

                // Map the configured type to the type used to build the dynamic property
                if (propType == 9 || propType == 1009 || propType == 10) {
                    propType = 9;
                } else if (propType == 4 || propType == 1004) {
                    propType = 24;
                } else if (propType == 2 || propType == 1002) {
                    propType = 2;
                } else if (propType == 7 || propType == 1007) {
                    propType = 7;
                } else if (propType == 25) {
                    propType = 25;
                    storeMetas = true;
                }
                dynPropManager = new DynamicPropertyManager(ctx, config.getDataModelConfig(), client);
                Property p2 = dynPropManager.getProperty(escapedName, propType, storeMetas, false, true, false, true);
                // If either property is not a DataProperty, this connection gives no answer and
                // the next one is tried.
                if (p2 instanceof DataProperty && p instanceof DataProperty) {
                    String desiredPC = ((DataProperty) p2).getDynamicProperty();
                    String currentPC = ((DataProperty) p).getDynamicProperty();
                    // Only an unchanged dynamic property string is accepted. A null desired value
                    // throws here and is handled like an unreachable server.
                    if (desiredPC.equals(currentPC)) {
                        return true;
                    } else {
                        Log.BLOGGER.info(Log.getTenantMarker(ctx), "checkPredicate failed.  This would to change the datamodel usage of a predcate {} from {} to {}", predicateName, currentPC, desiredPC);

                        return false;
                    }
                }
            } catch (Exception e) {
                Log.OLOGGER.error(Log.getTenantMarker(ctx), "Unable to reach mami server.", e);
            }
        }
        return false;
    }
}
