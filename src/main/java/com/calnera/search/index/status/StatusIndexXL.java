/*
 * Builds JSON status reports for one tenant's search indexing: crawl and index state per vault,
 * for the ACL index, and per dataset checkpoint. Each instance opens its own frame context at
 * construction, makes every service call through it, and shuts it down in close. Vault and ACL
 * reports parse raw stat records into IndexStats, merge the business-object and relationship
 * halves where both exist, and convert GMT dates to local time and then to ISO 8601. Dataset
 * reports rely on progress monitors that exist only in verbose mode. Every report method returns
 * an empty string, never null, when there is nothing to report.
 */
package com.calnera.search.index.status;

import com.calnera.search.Log;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.impl.IndexStats;
import com.calnera.search.index.impl.IndexingServiceXL;
import com.calnera.search.index.impl.IndexingUtils;
import com.calnera.search.index.progressmonitor.DataSetProgressMonitor;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.Closeable;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Closeable so it can sit in try-with-resources; the frame context it holds is released only by
 * close.
 */
public class StatusIndexXL implements Closeable {
	//Constants for Dataset Status index
	public static final String CONST_REL_DATASET_LAST_MODIFIED = "relDataSetLastModified";
	/**
	 * Keys written only by retrieveDataSetStatus; the rel keys are used for every checkpoint entry
	 * whose key does not end with the business-object lattice type name.
	 */
	public static final String CONST_REL_DATASET_STATUS = "relDataSetStatus";

	public static final String CONST_BO_DATASET_LAST_MODIFIED = "boDataSetLastModified";
	public static final String CONST_BO_DATASET_STATUS = "boDataSetStatus";
	
	/**
	 * Used by the vault and ACL reports, not by the dataset report.
	 */
	public static final String CONST_LAST_INDEXED = "lastIndexed";
	public static final String CONST_LAST_SUCCESSFUL_INDEX = "lastSuccessfulIndex";

	//Constants for vault Status index
	public static final String CONST_NUMBER_OF_RELS = "numberOfRels";
	/**
	 * Shared by all three reports; in the dataset report they carry the bo and rel checkpoint
	 * counts.
	 */
	public static final String CONST_NUMBER_OF_OBJECTS = "numberOfObjects";
	public static final String CONST_DURATION = "duration";

	
	/**
	 * The bo and rel date keys appear only in the vault report; the ACL report reuses the vault
	 * start and end keys for its own crawl window.
	 */
	public static final String CONST_REL_END_DATE = "relEndDate";
	public static final String CONST_REL_START_DATE = "relStartDate";
	public static final String CONST_BO_END_DATE = "boEndDate";
	public static final String CONST_BO_START_DATE = "boStartDate";
	public static final String CONST_VAULT_END_DATE = "vaultEndDate";
	public static final String CONST_VAULT_START_DATE = "vaultStartDate";
	
	public static final String CONST_INDEX_STATUS = "indexStatus";
	public static final String CONST_CRAWLER_STATUS = "crawlerStatus";

	/**
	 * Present in every report; the ACL report writes the literal "acl" under the vault key.
	 */
	public static final String CONST_MODE = "mode";
	public static final String CONST_VAULT = "vault";
	public static final String CONST_TENANT = "tenant";

	/**
	 * Derived from the caller's context and owned by this object; close shuts it down.
	 */
	private final Context frameContext;
	private final String tenant;
	private final IndexingServiceXL service;
	/**
	 * Both monitors stay null unless isVerbose was true, and retrieveDataSetStatus then logs and
	 * returns an empty string.
	 */
	private final DataSetProgressMonitor dataSetProgressMonitor;
	private final DataSetProgressMonitor mibDataSetProgressMonitor;
	private final boolean isVerbose; 

	/**
	 * Tenant and instance configuration are read from the new frame context, so the service is
	 * bound to the same tenant that getTenant reports.
	 */
	public StatusIndexXL(Context context, boolean isVerbose) throws MatrixException {
		super();
		frameContext = context.getFrameContext("statusIndexing");
		service = IndexingServiceXL.makeIndexingService(Config.getTenant(frameContext), Config.getInstance(frameContext));
		tenant = Config.getTenant(frameContext);
		this.isVerbose = isVerbose;
		if (this.isVerbose) {
			dataSetProgressMonitor = new DataSetProgressMonitor(service.getService(frameContext));
			// Wraps the same service as the plain monitor; the extra true argument marks it as the
			// one chosen when isMib is true.
			mibDataSetProgressMonitor = new DataSetProgressMonitor(service.getService(frameContext), true);
		} else {
			dataSetProgressMonitor = null;
			mibDataSetProgressMonitor = null;
		}
	}

	public String getTenant() {
		return tenant;
	}

	/**
	 * Reads the last crawl records for objects (key vault) and relationships (key "REL_" plus
	 * vault), the indexing-server stats for both, and the access IDs under the vaultchk keys used
	 * when parsing each record; the three branches below cover bo missing, rel missing, and both
	 * present.
	 */
	public final String retrieveVaultStatus(String vault) throws Exception {
		IndexStats bostats = null;
		IndexStats relstats = null;
		IndexStats vaultStats = null;
		String boStatLastRecord = service.getConsoBoxStats(frameContext, vault, false);
		String relStatLastRecord = service.getConsoBoxStats(frameContext, "REL_"+vault, false);
		String boIndexingStats = service.getIndexingServerStats(frameContext, "default", vault, true);
		String relIndexingStats = service.getIndexingServerStats(frameContext, "default", "REL_"+vault, true);
		
		String boAccessID = service.getConsoBoxStats(frameContext, "vaultchk_"+vault, false);
		String relAccessID = service.getConsoBoxStats(frameContext, "rel_vaultchk_"+vault, false);

		// With neither crawl record, vaultStats stays null and the method returns an empty string.
		if (boStatLastRecord == null || boStatLastRecord.isEmpty()) {
			if (relStatLastRecord == null || relStatLastRecord.isEmpty()) {
				//do nothing
			} else {
				//only the rel record is present; its stats are kept in bostats
				bostats = IndexStats.parseIndexStats(frameContext, relStatLastRecord, relAccessID);
				// Without indexing-server stats both stay empty, so lastSuccessfulIndex and
				// indexStatus come out blank.
				String lastSuccessfullIndexed = "";
				String combinedIndexStatus = "";
				if (relIndexingStats != null && !relIndexingStats.isEmpty()) {
					IndexStats stats = IndexStats.parseIndexStats(frameContext, relIndexingStats, relAccessID);
					lastSuccessfullIndexed = stats.lastSuccessfulIndex;
					combinedIndexStatus = IndexStats.printStatus(stats.indexStatus);
				}
				String combinedLastSuccessfulIndexed = IndexingUtils.gmtToLocal(frameContext, lastSuccessfullIndexed);
				String combinedStartDate = IndexingUtils.gmtToLocal(frameContext, bostats.start);
				String combinedEndDate = IndexingUtils.gmtToLocal(frameContext, bostats.end);
				String combinedLastIndexed = IndexingUtils.gmtToLocal(frameContext, bostats.last_indexed);
				// Object count is forced to 0 because only relationship data exists; the record's
				// own duration is kept.
				vaultStats = new IndexStats(combinedLastIndexed, 0, bostats.number_of_rels,
						IndexStats.printMode(bostats.mode),
						IndexStats.printStatus(bostats.crawlerStatus), combinedStartDate, bostats.duration,
						combinedEndDate, combinedIndexStatus, combinedLastSuccessfulIndexed);
			}
		} else {
			//bo record is present
			if (relStatLastRecord == null || relStatLastRecord.isEmpty()) {
				//parse boStatLastRecord only
				bostats = IndexStats.parseIndexStats(frameContext, boStatLastRecord, boAccessID);
				String lastSuccessfullIndexed = "";
				String combinedIndexStatus = "";
				// Mirrors the rel-only branch using the bo indexing stats and the bo access ID.
				if (boIndexingStats != null && !boIndexingStats.isEmpty()) {
					IndexStats stats = IndexStats.parseIndexStats(frameContext, boIndexingStats, boAccessID);
					lastSuccessfullIndexed = stats.lastSuccessfulIndex;
					combinedIndexStatus = IndexStats.printStatus(stats.indexStatus);

				}
				String combinedLastSuccessfulIndexed = IndexingUtils.gmtToLocal(frameContext, lastSuccessfullIndexed);
				String combinedStartDate = IndexingUtils.gmtToLocal(frameContext, bostats.start);
				String combinedEndDate = IndexingUtils.gmtToLocal(frameContext, bostats.end);
				String combinedLastIndexed = IndexingUtils.gmtToLocal(frameContext, bostats.last_indexed);
				vaultStats = new IndexStats(combinedLastIndexed, bostats.number_of_objects, bostats.number_of_rels,
						IndexStats.printMode(bostats.mode),
						IndexStats.printStatus(bostats.crawlerStatus), combinedStartDate, bostats.duration,
						combinedEndDate, combinedIndexStatus, combinedLastSuccessfulIndexed);
			} else {
				//both records are present. parse both and merge
				bostats = IndexStats.parseIndexStats(frameContext, boStatLastRecord, boAccessID); //bo stats
				relstats = IndexStats.parseIndexStats(frameContext, relStatLastRecord, relAccessID); //rel stats

				// The rel counts move onto bostats only when both records report the same start
				// time; otherwise bostats keeps its own rel count.
				if (bostats.start.equals(relstats.start)) {
					bostats.number_of_rels = relstats.number_of_rels;
					bostats.number_of_rels_set = relstats.number_of_rels_set;
				}

				// The merged window takes the later of the two starts and the later of the two
				// ends, still in GMT.
				String combinedStartDate = IndexingUtils.latestGMTDate(frameContext, bostats.start, relstats.start);
				String combinedEndDate = IndexingUtils.latestGMTDate(frameContext, bostats.end, relstats.end);
				String combinedLastIndexed = IndexingUtils.latestGMTDate(frameContext, bostats.last_indexed, relstats.last_indexed);
				// Duration is recomputed from the merged window in local form instead of taken
				// from either record.
				long combinedDuration = IndexingUtils.diffReadableDates(frameContext, IndexingUtils.gmtToLocal(frameContext, combinedStartDate),
						IndexingUtils.gmtToLocal(frameContext, combinedEndDate));
				String combinedCrawlerStatus = IndexStats.getLatestStatus(IndexStats.printStatus(bostats.crawlerStatus), IndexStats.printStatus(relstats.crawlerStatus));
				String combinedIndexStatus = "";
				String combinedLastSuccessfulIndexed = "";
				// With both indexing stats, last successful index is the earlier of the two and
				// status comes from getLatestStatus; with only one, that one is used as is; with
				// none, both stay empty.
				if (boIndexingStats != null && !boIndexingStats.isEmpty()) {
					IndexStats stats = IndexStats.parseIndexStats(frameContext, boIndexingStats, boAccessID);  
					combinedLastSuccessfulIndexed = stats.lastSuccessfulIndex;
					combinedIndexStatus = IndexStats.printStatus(stats.indexStatus);
					if (relIndexingStats != null && !relIndexingStats.isEmpty()) {
						stats = IndexStats.parseIndexStats(frameContext, relIndexingStats, relAccessID); 
						combinedLastSuccessfulIndexed = IndexingUtils.earliestDate(frameContext, combinedLastSuccessfulIndexed, stats.lastSuccessfulIndex);
						combinedIndexStatus = IndexStats.getLatestStatus(combinedIndexStatus, IndexStats.printStatus(stats.indexStatus));
					}
				} else {
					if (relIndexingStats != null && !relIndexingStats.isEmpty()) {
						IndexStats stats = IndexStats.parseIndexStats(frameContext, relIndexingStats, relAccessID);
						combinedLastSuccessfulIndexed = stats.lastSuccessfulIndex;
						combinedIndexStatus = IndexStats.printStatus(stats.indexStatus);

					}
				}
				// Dates go to local time here; the JSON step below then only converts them to ISO
				// 8601.
				final String combinedStartLocalDate = IndexingUtils.gmtToLocal(frameContext, combinedStartDate);
				final String combinedEndLocalDate = IndexingUtils.gmtToLocal(frameContext, combinedEndDate);
				final String combinedLastIndexedLocalDate = IndexingUtils.gmtToLocal(frameContext, combinedLastIndexed);
				final String combinedLastSuccessfulIndexedLocalDate = IndexingUtils.gmtToLocal(frameContext, combinedLastSuccessfulIndexed);
				// Object count and mode come from the bo record.
				vaultStats = new IndexStats(combinedLastIndexedLocalDate, bostats.number_of_objects, bostats.number_of_rels,
						IndexStats.printMode(bostats.mode), combinedCrawlerStatus, combinedStartLocalDate, combinedDuration,
						combinedEndLocalDate, combinedIndexStatus, combinedLastSuccessfulIndexedLocalDate);
			}
		}

		String vaultStatusJSON = "";
		// Per-part dates come from the raw GMT fields, so they need both the local and ISO
		// conversions, unlike the vault dates, which are already local.
		final String strBOStartDate = bostats == null ? "" : IndexingUtils.mxNormalToISO8601GMT(frameContext, IndexingUtils.gmtToLocal(frameContext, bostats.start));
		final String strBOEndDate = bostats == null ? "" : IndexingUtils.mxNormalToISO8601GMT(frameContext, IndexingUtils.gmtToLocal(frameContext, bostats.end));
		final String strRELStartDate = relstats == null ? "" : IndexingUtils.mxNormalToISO8601GMT(frameContext, IndexingUtils.gmtToLocal(frameContext, relstats.start));
		final String strRELEndDate = relstats == null ? "" : IndexingUtils.mxNormalToISO8601GMT(frameContext, IndexingUtils.gmtToLocal(frameContext, relstats.end));
		final String strVAULTStartDate = vaultStats == null ? "" : IndexingUtils.mxNormalToISO8601GMT(frameContext, vaultStats.start);
		final String strVAULTEndDate = vaultStats == null ? "" : IndexingUtils.mxNormalToISO8601GMT(frameContext, vaultStats.end);
		final String strLastSuccessfulIndexedDate = vaultStats == null ? "" : IndexingUtils.mxNormalToISO8601GMT(frameContext, vaultStats.lastSuccessfulIndex);
		final String strLastIndexedDate = vaultStats == null ? "" : IndexingUtils.mxNormalToISO8601GMT(frameContext, vaultStats.last_indexed);
		if (vaultStats != null) {
			JsonObjectBuilder jsonObjectBuilder = Json.createObjectBuilder();
			jsonObjectBuilder.add(CONST_TENANT, tenant);
			jsonObjectBuilder.add(CONST_VAULT, vault);
			jsonObjectBuilder.add(CONST_MODE, IndexStats.printMode(vaultStats.mode));
			jsonObjectBuilder.add(CONST_CRAWLER_STATUS, IndexStats.printStatus(vaultStats.crawlerStatus));
			jsonObjectBuilder.add(CONST_INDEX_STATUS, IndexStats.printStatus(vaultStats.indexStatus));
			jsonObjectBuilder.add(CONST_VAULT_START_DATE, strVAULTStartDate);
			jsonObjectBuilder.add(CONST_VAULT_END_DATE, strVAULTEndDate);
			jsonObjectBuilder.add(CONST_BO_START_DATE, strBOStartDate);
			jsonObjectBuilder.add(CONST_BO_END_DATE, strBOEndDate);
			jsonObjectBuilder.add(CONST_REL_START_DATE, strRELStartDate);
			jsonObjectBuilder.add(CONST_REL_END_DATE, strRELEndDate);
			// This is the recomputed window length in the merged case and the record's own
			// duration otherwise.
			jsonObjectBuilder.add(CONST_DURATION, vaultStats.duration);
			jsonObjectBuilder.add(CONST_NUMBER_OF_OBJECTS, vaultStats.number_of_objects);
			jsonObjectBuilder.add(CONST_NUMBER_OF_RELS, vaultStats.number_of_rels);
			jsonObjectBuilder.add(CONST_LAST_SUCCESSFUL_INDEX, strLastSuccessfulIndexedDate);
			jsonObjectBuilder.add(CONST_LAST_INDEXED, strLastIndexedDate);
			
			vaultStatusJSON = jsonObjectBuilder.build().toString();
		}
		return vaultStatusJSON;
	}

	/**
	 * Reads the single "acl" crawl record and its indexing-server stats; the access ID is the
	 * timestamp stored under "accesschk_" converted to a query date. Returns an empty string when
	 * no ACL crawl record exists.
	 */
	public final String retrieveAclStatus() throws Exception {
		IndexStats aclStats = null;

		String aclStatLastRecord = service.getConsoBoxStats(frameContext, "acl", false);
		String aclIndexingStats = service.getIndexingServerStats(frameContext, "default", "acl", true);

		String aclLastTStamp = service.getConsoBoxStats(frameContext, "accesschk_", false);
		String accessID = IndexingUtils.convertIndexTStoQueryDate(frameContext, aclLastTStamp);

		String aclStatus = "";
		if (aclStatLastRecord != null && !aclStatLastRecord.isEmpty()) {
			aclStats = IndexStats.parseIndexStats(frameContext, aclStatLastRecord, accessID);
			String combinedLastIndexed = "";
			String combinedIndexStatus = "";
			// Without indexing-server stats, indexStatus and lastSuccessfulIndex are written as
			// empty strings.
			if (aclIndexingStats != null && !aclIndexingStats.isEmpty()) {
				IndexStats aclIndexingSt = IndexStats.parseIndexStats(frameContext, aclIndexingStats, accessID);
				// Despite its name, this holds the indexing server's last successful index time,
				// which feeds the lastSuccessfulIndex key.
				combinedLastIndexed = aclIndexingSt.lastSuccessfulIndex;
				combinedIndexStatus = IndexStats.printStatus(aclIndexingSt.indexStatus);
			}
			String combinedStartLocalDate = IndexingUtils.gmtToLocal(frameContext, aclStats.start);
			String combinedEndLocalDate = IndexingUtils.gmtToLocal(frameContext, aclStats.end);
			// Unlike the other dates, last_indexed is not passed through gmtToLocal; null becomes
			// an empty string before the ISO conversion.
			String combinedLastIndexedLocalDate = aclStats.last_indexed == null || aclStats.last_indexed.isEmpty()?"": aclStats.last_indexed;
			String combinedLastSuccessfulIndexedLocalDate = IndexingUtils.gmtToLocal(frameContext, combinedLastIndexed);
			if (aclStats != null) {
				JsonObjectBuilder jsonObjectBuilder = Json.createObjectBuilder();
				jsonObjectBuilder.add(CONST_TENANT, tenant);
				jsonObjectBuilder.add(CONST_VAULT, "acl");
				jsonObjectBuilder.add(CONST_MODE, IndexStats.printMode(aclStats.mode));
				jsonObjectBuilder.add(CONST_CRAWLER_STATUS, IndexStats.printStatus(aclStats.crawlerStatus));
				jsonObjectBuilder.add(CONST_INDEX_STATUS, combinedIndexStatus);
				jsonObjectBuilder.add(CONST_VAULT_START_DATE, IndexingUtils.mxNormalToISO8601GMT(frameContext, combinedStartLocalDate));
				jsonObjectBuilder.add(CONST_VAULT_END_DATE, IndexingUtils.mxNormalToISO8601GMT(frameContext, combinedEndLocalDate));
				jsonObjectBuilder.add(CONST_DURATION, aclStats.duration);
				jsonObjectBuilder.add(CONST_NUMBER_OF_OBJECTS, aclStats.number_of_objects);
				jsonObjectBuilder.add(CONST_NUMBER_OF_RELS, aclStats.number_of_rels);
				jsonObjectBuilder.add(CONST_LAST_SUCCESSFUL_INDEX, IndexingUtils.mxNormalToISO8601GMT(frameContext, combinedLastSuccessfulIndexedLocalDate));
				jsonObjectBuilder.add(CONST_LAST_INDEXED, IndexingUtils.mxNormalToISO8601GMT(frameContext, combinedLastIndexedLocalDate));
				aclStatus = jsonObjectBuilder.build().toString();
			}
		} 
		return aclStatus;
	}

	/**
	 * Non-MIB shorthand; uses the plain dataset monitor.
	 */
	public final String retrieveDataSetStatus(String vault) throws Exception {
		return retrieveDataSetStatus(vault, false);
	}

	public final String retrieveDataSetStatus(String vault, boolean isMib) throws Exception {
		String status = "";
		// isMib picks which monitor answers; the monitor that was not chosen is never touched.
		DataSetProgressMonitor gmProgress = isMib ? mibDataSetProgressMonitor : dataSetProgressMonitor;
		if (null == gmProgress) {
			Log.OLOGGER.error(Log.getTenantMarker(),"DataSet progress monitor was not initialized correctly. Unable to retrieve dataset stats for vault: {}; isMIB:{}", vault, Boolean.toString(isMib));
			return status;
		}

		JsonObjectBuilder jsonBuilder = null;
		// Maps each checkpoint key to a serialized stat; keys ending in the business-object
		// lattice type name fill the bo fields and all others fill the rel fields.
		Map<String, String> indexLastModifiedAndStatus = gmProgress.getDataSetCheckPoints(tenant, vault);
		if (null != indexLastModifiedAndStatus && !indexLastModifiedAndStatus.isEmpty()) {
			jsonBuilder = Json.createObjectBuilder();
			for (Map.Entry<String, String> entry : indexLastModifiedAndStatus.entrySet()) {
				String k = entry.getKey();
				String v = entry.getValue();
				// Blank values and values that parse to null are skipped without error.
				if (null != v && !v.trim().isEmpty()) {
					DataSetProgressMonitor.DataSetStat dsStat = DataSetProgressMonitor.parseDataSetStat(frameContext, v, isMib);
					if (null != dsStat) {
						// If several keys land on the same side, the later entry in map iteration
						// order replaces the earlier values, since JsonObjectBuilder.add
						// overwrites an existing name.
						if (k.endsWith(LatticeType.BUSINESSOBJECT.toString())) {
							String strBOLastModifiedDate = IndexingUtils.gmtToLocal(frameContext, dsStat.getLastModifiedDate());
							jsonBuilder.add(CONST_BO_DATASET_STATUS, dsStat.getDataSetStatus());
							// The stat's count is reported as numberOfObjects here and as
							// numberOfRels in the rel branch.
							jsonBuilder.add(CONST_NUMBER_OF_OBJECTS, (dsStat.getBoRelCount()));
							jsonBuilder.add(CONST_BO_DATASET_LAST_MODIFIED, IndexingUtils.mxNormalToISO8601GMT(frameContext, strBOLastModifiedDate));
						} else {
							String strRELLastModifiedDate = IndexingUtils.gmtToLocal(frameContext, dsStat.getLastModifiedDate());
							jsonBuilder.add(CONST_REL_DATASET_STATUS, dsStat.getDataSetStatus());
							jsonBuilder.add(CONST_NUMBER_OF_RELS, dsStat.getBoRelCount());
							jsonBuilder.add(CONST_REL_DATASET_LAST_MODIFIED,
									IndexingUtils.mxNormalToISO8601GMT(frameContext, strRELLastModifiedDate));
						}	
					}
				}
			}
		}

		// The object is built once to test whether any entry was added; if every entry was
		// skipped, an empty string is returned with no vault or tenant keys.
		JsonObject dataSetJson = null == jsonBuilder ? null : jsonBuilder.build();
		if (null != dataSetJson && !dataSetJson.isEmpty()) {
			// Copies the dataset fields into a new builder so vault and tenant are added only when
			// there is data to report.
			jsonBuilder = Json.createObjectBuilder(dataSetJson);
			jsonBuilder.add(CONST_VAULT, vault);
			jsonBuilder.add(CONST_TENANT, tenant);
			status = jsonBuilder.build().toString();
		}
		return status;
	}

	@Override
	public void close() {
		// A failure during shutdown is logged, not rethrown, so close never throws.
		if (null != frameContext) {
			try {
				frameContext.shutdown();
			} catch (MatrixException me) {
				Log.OLOGGER.error(Log.getTenantMarker(),"Exception while closing frame context ",me);
			}
		}
	}
}
