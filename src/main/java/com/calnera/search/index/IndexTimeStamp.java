/*
 * Reads per-vault statistics from the indexing service and turns them into
 * last-successful-indexing times and statuses for a requested service. It also builds internal
 * documents that carry an indexing date. The public lookups first resolve the vault list: an empty
 * list becomes the configured indexed vaults, and acl is always added. They then fetch one
 * LastIndexingStatus per document type and vault, and reduce these per vault with a rule that
 * depends on the service. FTS takes the oldest of BO, REL and ACCESSLIST, while EXPAND and
 * EXPAND_3D take the older of BO and REL. A failure reading any vault's stats aborts the whole
 * call.
 */
package com.calnera.search.index;

import com.exalead.cloudview.consolidationapi.PushAPITransformationHelpers;
import com.exalead.papi.helper.Document;
import com.calnera.search.Log;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.helper.StampHelper;
import com.calnera.search.index.helper.StructureGraph.DocumentType;
import com.calnera.search.index.helper.StructureIndex;
import com.calnera.search.index.impl.IndexStats;
import com.calnera.search.index.impl.IndexingServiceXL;
import com.calnera.search.index.impl.IndexingUtils;
import com.calnera.search.indexing.AvailableService;
import com.calnera.search.indexing.AvailableService.Service;
import com.calnera.search.indexing.IndexingHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IndexTimeStamp {

	/**
	 * Applies durationSecs, as a number of seconds, to the tenant's current time through
	 * IndexingUtils.diffTimeFromTime. Zero or negative values are rejected before any lookup is
	 * made.
	 */
	static public String getDeltaTimeStamp(Context context, int durationSecs)  throws Exception {

		if (durationSecs <= 0) {
			throw new Exception("Time interval for Recent Content Search is not defined. ");
		}
		// get current date and stamp and generate custom format
		String currentDate = IndexingUtils.now(context);
		return IndexingUtils.diffTimeFromTime(context, currentDate, Calendar.SECOND, durationSecs);
	}
	
	public static String getCurrentIndexingTime(){
		return IndexingUtils.getCurrentIndexingTime();
	}

	/**
	 * Immutable record of one stats reading: document type, vault, status text, and the last
	 * successful index time as produced by getUnixTimeStampFromLocalTime.
	 */
	public static class LastIndexingStatus {
		
		public LastIndexingStatus(DocumentType documentType, String vault, String status, Long time) {
			this._documentType=documentType;
			this._vault = vault;
			this._status = status;
			this._time = time;
		}
		private final DocumentType _documentType;
		private final Long _time;
		private final String _vault;
		private final String _status;
		
		public DocumentType getDocumentType() {
			return _documentType;
		}
		public Long getTime() {
			return _time;
		}
		public String getVault() {
			return _vault;
		}
		public String getStatus() {
			return _status;
		}
		@Override
		public String toString() {
			return "LastIndexingStatus [_documentType=" + _documentType + ", _time=" + _time + ", _vault=" + _vault
					+ ", _status=" + _status + "]";
		}
	}

	public static Map<String, Long> getLastIndexingDate(Context context, Service service) throws MatrixException{
		if (Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(context), "getLastIndexingDate: serivce={}", service.name());
		}
		// A new empty list is passed because the internal method fills an empty list in place with
		// the indexed vaults.
		Map<String, Long> lastIndexingDate = getLastIndexingDateInternal(context, service, new ArrayList<String>());
		for (String key : lastIndexingDate.keySet()) {
			if (Log.BLOGGER.isDebugEnabled()) {
				Log.BLOGGER.debug(Log.getTenantMarker(context), "key={}, value={}", key, lastIndexingDate.get(key));
			}
		}
		return lastIndexingDate;
	}
	
	/**
	 * A null or empty vault name falls back to all indexed vaults.
	 */
	public static Map<String, Long> getLastIndexingDate(Context context, Service service, String vaultName) throws MatrixException{
		List<String> vaults = new ArrayList<String>();
		if(vaultName != null && !vaultName.isEmpty()){
			vaults.add(vaultName);
		}
		return getLastIndexingDateInternal(context, service, vaults);
	}

	/**
	 * If the caller passes an empty list, that list itself is filled with the indexed vaults.
	 */
	public static Map<String, Long> getLastIndexingDate(Context context, Service service, List<String> vaultNames) throws MatrixException{
		return getLastIndexingDateInternal(context, service, vaultNames);
	}

	private static Map<String, Long> getLastIndexingDateInternal(Context context, Service service, List<String> vaultNames) throws MatrixException{
		Map<String, Long> res = new HashMap<String, Long>();
		
		if(vaultNames == null){
			vaultNames = new ArrayList<String>();
		}
		
		// An empty list stands for every vault that the config indexes.
		if(vaultNames.isEmpty()){
			String[] pIndexedVaults = IndexingUtils.computeIndexedVaults(context, Config.getInstance(context));
			for(String vault : pIndexedVaults){
				vaultNames.add(vault);
			}
		}
		
		// acl is appended to a copy, so the caller's list never gains it. Its ACCESSLIST record
		// gives acl its own entry in the FTS result.
		if(! vaultNames.contains("acl")){
			List<String> tmp = new ArrayList<String>();
			tmp.addAll(vaultNames); 
			tmp.add("acl");
			vaultNames = tmp;
		}
			
		List<LastIndexingStatus> lastIndexingStatusesList = getAllLastIndexingStatus(context, vaultNames);
		
		// Having no stats at all gives an empty map rather than an error, even for an unsupported
		// service.
		if(lastIndexingStatusesList == null || lastIndexingStatusesList.isEmpty()){
			return res;
		}
		
		switch (service){
		case FTS:
			res = computeLastIndexingDateForSearch(lastIndexingStatusesList);
			break;
		case EXPAND:
			res = computeLastIndexingDateForExpand(lastIndexingStatusesList);
			break;
		case EXPAND_3D:
			res = computeLastIndexingDateForExpand3D(context, lastIndexingStatusesList);
			break;
		default:
			throw new MatrixException("Service " + service + " not supported");
		}
		
		return res;
	}

	/**
	 * Uses the same vault resolution and date rule as getLastIndexingDateInternal, then pairs each
	 * vault's date with its merged status. Only vaults that got a date appear, and every entry is
	 * tagged INTERNAL whatever the types behind it.
	 */
	public static Map<String, IndexTimeStamp.LastIndexingStatus> getLastIndexingStatus(Context context, Service service, List<String> vaultNames) throws MatrixException{
		Map<String, IndexTimeStamp.LastIndexingStatus> res = new HashMap<String, IndexTimeStamp.LastIndexingStatus>();
		
		if(vaultNames == null){
			vaultNames = new ArrayList<String>();
		}
		
		if(vaultNames.isEmpty()){
			String[] pIndexedVaults = IndexingUtils.computeIndexedVaults(context, Config.getInstance(context));
			for(String vault : pIndexedVaults){
				vaultNames.add(vault);
			}
		}
		
		if(! vaultNames.contains("acl")){
			List<String> tmp = new ArrayList<String>();
			tmp.addAll(vaultNames); 
			tmp.add("acl");
			vaultNames = tmp;
		}
			
		List<LastIndexingStatus> lastIndexingStatusesList = getAllLastIndexingStatus(context, vaultNames);
		
		if(lastIndexingStatusesList == null || lastIndexingStatusesList.isEmpty()){
			return res;
		}
		
		Map<String, Long> dateRes = new HashMap<String, Long>();
		
		switch (service){
		case FTS:
			dateRes = computeLastIndexingDateForSearch(lastIndexingStatusesList);
			break;
		case EXPAND:
			dateRes = computeLastIndexingDateForExpand(lastIndexingStatusesList);
			break;
		case EXPAND_3D:
			dateRes = computeLastIndexingDateForExpand3D(context, lastIndexingStatusesList);
			break;
		default:
			throw new MatrixException("Service " + service + " not supported");
		}
		
		Map<String, String> statusMap = new HashMap<String, String>();
		
		statusMap = computeLastIndexingStatus(lastIndexingStatusesList);
		
		for(String vault : dateRes.keySet()){
			long time = dateRes.get(vault);
			// This is null when none of the vault's records had a non-empty status.
			String status = statusMap.get(vault);
			res.put(vault, new IndexTimeStamp.LastIndexingStatus(DocumentType.INTERNAL, vault, status, time));
		}
		
		return res;
	}
	
	/**
	 * Asks the indexing service once for acl and twice for every other vault: once under its own
	 * name and once as REL_ plus the name. A record is added only when the returned stats string
	 * is non-empty, so a vault with no stats simply drops out of later maps.
	 */
	private static List<LastIndexingStatus> getAllLastIndexingStatus(Context context, List<String> vaultNames) throws MatrixException {
		
		List<LastIndexingStatus> allIndexingStatus = new ArrayList<LastIndexingStatus>();

		Config config = Config.getInstance(context);
		
		// Reached only when callers pass nothing; the public paths have already filled the list.
		if (vaultNames == null || vaultNames.isEmpty()) {
			String[] pIndexedVaults = IndexingUtils.computeIndexedVaults(context, config);

			if(pIndexedVaults!=null)
				vaultNames = Arrays.asList(pIndexedVaults);
			else
				vaultNames = new ArrayList<String>();
		}

		IndexingServiceXL iService = IndexingServiceXL.makeIndexingService(Config.getTenant(context), config);
		for (String vaultName : vaultNames) {
			try {
				String pStats;
				IndexStats pIndexStats;
				if (!vaultName.equalsIgnoreCase("acl")) {

					// Index BO
					pStats = iService.getIndexingServerStats(context, "default", vaultName, true);
					if (pStats != null && !pStats.isEmpty()) {
						pIndexStats = IndexStats.parseIndexStats(context, pStats, "");
						// lastSuccessfulIndex is converted from GMT to local time and then to a
						// Unix timestamp.
						long pSuccessfulLIED = IndexingUtils.getUnixTimeStampFromLocalTime(context, IndexingUtils
								.gmtToLocal(context, pIndexStats.lastSuccessfulIndex));
						allIndexingStatus.add(new LastIndexingStatus(DocumentType.BO, vaultName, IndexStats.printStatus(pIndexStats.indexStatus), pSuccessfulLIED));
					}
					// Index REL
					pStats = iService.getIndexingServerStats(context, "default", "REL_" + vaultName, true);
					if (pStats != null && !pStats.isEmpty()) {
						pIndexStats = IndexStats.parseIndexStats(context, pStats, "");
						long pSuccessfulLIED = IndexingUtils.getUnixTimeStampFromLocalTime(context, IndexingUtils
								.gmtToLocal(context, pIndexStats.lastSuccessfulIndex));
						allIndexingStatus.add(new LastIndexingStatus(DocumentType.REL, vaultName, IndexStats.printStatus(pIndexStats.indexStatus), pSuccessfulLIED));
					}

				} else {
					pStats = iService.getIndexingServerStats(context, "default", vaultName, true);
					if (pStats != null && !pStats.isEmpty()) {
						pIndexStats = IndexStats.parseIndexStats(context, pStats, "");
						// Compute latest indexing date for vault
						long pSuccessfulLIED = IndexingUtils.getUnixTimeStampFromLocalTime(context, IndexingUtils
								.gmtToLocal(context, pIndexStats.lastSuccessfulIndex));
						allIndexingStatus.add(new LastIndexingStatus(DocumentType.ACCESSLIST, vaultName, IndexStats.printStatus(pIndexStats.indexStatus), pSuccessfulLIED));
					}

				}

			} catch (Exception e) {
				// One failing vault discards every record gathered so far; the error is logged
				// with the vault name and rethrown as a MatrixException.
				Log.OLOGGER.error(Log.getTenantMarker(context),
						"Unable to retrieve last indexing status for vault: {}", vaultName, e);
				throw new MatrixException(e);
			}
		}
		
		return allIndexingStatus;
	}

	/**
	 * Merges statuses per vault. The first non-empty status is kept, and each later non-empty one
	 * is combined with it through IndexStats.getLatestStatus. Null or empty statuses are skipped,
	 * so a vault with none gets no entry.
	 */
	private static Map<String, String> computeLastIndexingStatus(List<LastIndexingStatus> lastIndexingStatusesList) {
		
		Map<String, String> res = new HashMap<String, String>();
		
		if(lastIndexingStatusesList == null || lastIndexingStatusesList.isEmpty()){
			return res;
		}
		
		for(LastIndexingStatus status : lastIndexingStatusesList){
			String curStatus = res.get(status.getVault());
			if((curStatus == null) && (status.getStatus() != null) && (! status.getStatus().isEmpty())){
				res.put(status.getVault(), status.getStatus());
			} else if((curStatus != null) && (status.getStatus() != null) && (! status.getStatus().isEmpty())){
				String st = IndexStats.getLatestStatus(curStatus, status.getStatus());
				res.put(status.getVault(), st);
			}
		}
		
		return res;
	}

	/**
	 * Keeps, for each vault, the smallest time among its BO, REL and ACCESSLIST records. For
	 * example, BO 1000 and REL 900 give 900, so the vault counts as indexed only up to its least
	 * recent index.
	 */
	private static  Map<String,Long> computeLastIndexingDateForSearch(List<LastIndexingStatus> lastIndexingStatusesList) {
		Map<String,Long> res = new HashMap<String, Long>();
		if(lastIndexingStatusesList == null || lastIndexingStatusesList.isEmpty()){
			return res;
		}
		
		for(LastIndexingStatus status : lastIndexingStatusesList){
			if((status.getDocumentType() == DocumentType.BO) || (status.getDocumentType()==DocumentType.REL) || (status.getDocumentType()==DocumentType.ACCESSLIST) ){
				Long date = res.get(status.getVault());
				
				if(date == null){
					res.put(status.getVault(), status.getTime());
				}else{
					Long oldestDate = status.getTime() < date ? status.getTime() : date;
					res.put(status.getVault(), oldestDate);
				}
			}
		}
		return res;
	}
	
	/**
	 * Only vaults with both a BO and a REL record get an entry, and that entry is the smaller of
	 * the two times. For example, BO 1200 and REL 1500 give 1200. A vault with only BO is left
	 * out, and so is acl.
	 */
	private static Map<String,Long> computeLastIndexingDateForExpand(List<LastIndexingStatus> lastIndexingStatusesList) throws MatrixException {
		Map<String,Long> res = new HashMap<String, Long>();
		
		if(lastIndexingStatusesList == null || lastIndexingStatusesList.isEmpty()){
			return res;
		}
		
		Map<String,Long> boRes = new HashMap<String, Long>();
		Map<String,Long> relRes = new HashMap<String, Long>();
		
		for(LastIndexingStatus status : lastIndexingStatusesList){
			if(status.getDocumentType() == DocumentType.BO){
				// A later record of the same type and vault would overwrite an earlier one, but
				// getAllLastIndexingStatus adds at most one of each.
				boRes.put(status.getVault(), status.getTime());
			} else if(status.getDocumentType()==DocumentType.REL){
				relRes.put(status.getVault(), status.getTime());
			}
		}
		
		for(String vault : boRes.keySet()){
			if(relRes.containsKey(vault)){
				Long boDate = boRes.get(vault);
				Long relDate = relRes.get(vault);
				res.put(vault, Math.min(boDate.longValue(), relDate.longValue()));
			}
		}
		return res;
	}

	private static Map<String,Long> computeLastIndexingDateForExpand3D(Context context, List<LastIndexingStatus> lastIndexingStatusesList) throws MatrixException {
		Config config = Config.getInstance(context);
		
		// The EXPAND rule applies only when the crawler config computes octrees; otherwise the
		// whole request fails.
		if(config.getCrawlerConfig().isDoOctree()){
			return computeLastIndexingDateForExpand(lastIndexingStatusesList);
		} else {
			throw new MatrixException("Octree not computed");
		}
		
	}

	/**
	 * Builds an internal document whose id suffix is tenant, vault and type joined by '/'. For
	 * example, tenant t1 and vault v give t1/v/ followed by the type's string. internalDate is
	 * stored as both mxid and mxindexingdate.
	 */
	public static Document buildIndexingDateDocument(String pTenant, String pvaultName, String internalDate, DocumentType type) throws Exception {

		if(pTenant == null || pTenant.isEmpty()){
			// The __global__ fallback is used both in the id and in the tenant meta.
			pTenant = "__global__";
		}
		
		Document internalDocument = buildInternalDocument(pTenant + "/"
				+ pvaultName + "/" + type
				.toString(), pTenant);
		if (internalDocument == null) {
			return null;
		}

		internalDocument.addMeta("mxid", internalDate);
		internalDocument.addMeta("mxindexingdate", internalDate);
		internalDocument.addMeta(StructureIndex.getCVName("BOVAULT"), pvaultName);
		internalDocument.addMeta("mxobjecttype", type.toString());
		try {
			AvailableService.makeDocumentAvailable(Service.INTERNAL_DATE, internalDocument);
		} catch (Exception e) {
			return null;
		}

		return internalDocument;
	}

	private static Document buildInternalDocument(String id, String pTenant) {
		Document localDocument = createInternalDocument(id, "");
		if (localDocument == null) {
			return null;
		}

		// Adds the tenant meta and everybody security on top of the base document.
		localDocument.addMeta("tenant", pTenant);
		// Add security to document
		IndexingHelper.addEverybodySecurityToDocument(localDocument);
		return localDocument;
	}

	private static Document createInternalDocument(String urlSuffix, String theName) {
		// The name is appended directly after the suffix with no separator; the only caller here
		// passes an empty name.
		Document document = new Document(DocumentType.INTERNAL + ":" + urlSuffix + theName);
		// Each document gets a new stamp from StampHelper.
		document.setStamp(StampHelper.generateDocumentStamp());

		PushAPITransformationHelpers.setType(document, DocumentType.INTERNAL.toString());

		document.addMeta("doPush", "1");

		return document;
	}

}
