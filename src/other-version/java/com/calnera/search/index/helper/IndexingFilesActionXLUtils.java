/*
 * Helpers for the indexing crawler that work against the 3DSpace database. They hold the select
 * expressions for derived-object representations and manage transactions on a Context. They batch
 * physicalid lookups into pages of up to 512 objects, choose an online file store location, and
 * pack host, port and proxy connection arguments for a remote call. The static StringList selects
 * are built once in the static block and shared by every caller. The checkout-context factories
 * return either a per-thread tmpfs folder or an FCS workspace, and the caller must close what they
 * return.
 */
package com.calnera.search.index.helper;

import com.lanvebex.derived_object.FileActionUtils;
import com.lanvebex.derived_object.StreamDescriptorForThumbnails;
import com.lanvebex.derived_object.logger.FCSSide;
import com.lanvebex.derived_object.logger.MQLClientSide;
import com.lanvebex.derived_object.messaging.AnswerMessageWrapper;
import com.lanvebex.derived_object.messaging.IHasPhysicalid;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.fcs.FcsContext;
import com.calnera.search.index.CrawlerCache;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.Connection;
import com.calnera.search.index.config.CrawlerConfig;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessType;
import matrix.db.Context;
import matrix.db.JPO;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.Vault;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Logger;

public class IndexingFilesActionXLUtils {

	public static final Vault constVault = new Vault("vplm");
	public static final String constPLMDerivedTypeStr = "PLMDerivedObjRepresentation";
	public static final BusinessType constPLMDerivedType = new BusinessType(constPLMDerivedTypeStr, constVault);
	public static final String constRevision = "";
	public static final String derivedOfAttr = constPLMDerivedTypeStr + ".V_DerivedOf"; //"PLMDerivedObjRepresentation.V_DerivedOf";
	public static final String streamDescAttr = "StreamDescriptors";
	public static final String cgrwmsOfLastOctreeAttr = constPLMDerivedTypeStr + ".V_CGRWMSOfLastOctree"; 
	/**
	 * Wrapped as attribute[...].value so the name can be passed straight to a select list; the
	 * CGRWMS variant below follows the same pattern.
	 */
	public static final String streamDescAttrForSelect = "attribute[" + streamDescAttr + "].value";
	public static final String cgrwmsOfLastOctreeAttrForSelect = "attribute[" + cgrwmsOfLastOctreeAttr + "].value";
	public static final String phyidAttr = "physicalid";
	public static final String storeAttr = "format2.file.store";
	public static final String sizeAttr	= "format2.file.size";
	public static final String locationAttr = "format2.file.synchronized";
	/**
	 * Used twice: as the number of objects per where-expression page in doAGroupedSelectQuery and
	 * as the page size given to the QueryIterator.
	 */
	public static final short pageSizeForQueryIterator = 512;
	
	public static StringList selectPhyid = new StringList(phyidAttr);
	public static StringList selectStreamDesc = new StringList(streamDescAttrForSelect);
	public static StringList selectCGRWMSOfLastOctree = new StringList(cgrwmsOfLastOctreeAttrForSelect);
	public static StringList selectStreamDescStoreLocation = new StringList();
	public static StringList selectStreamDescSize;
	public static StringList selectStreamDescStoreLocationSize;
	
	static {
		selectStreamDescStoreLocation.add(storeAttr);
		selectStreamDescStoreLocation.add(streamDescAttrForSelect);
		selectStreamDescStoreLocation.add(locationAttr);
		
		selectStreamDescSize = new StringList();
		selectStreamDescSize.add(sizeAttr);
		selectStreamDescSize.add(streamDescAttrForSelect);
		
		selectStreamDescStoreLocationSize= new StringList();
		selectStreamDescStoreLocationSize.add(storeAttr);
		selectStreamDescStoreLocationSize.add(streamDescAttrForSelect);
		selectStreamDescStoreLocationSize.add(locationAttr);
		selectStreamDescStoreLocationSize.add(sizeAttr);
	}
	
	/**
	 * Octrees are enabled only when both doOctrees and useNewOctrees are set, while navreps and 2D
	 * thumbnails each follow one flag, so a config with all flags false yields an empty set.
	 */
	public static Set<AnswerMessageWrapper.ConvertActions> getEnabledConvertActionsForRepsForSXI(CrawlerConfig.SXIDerivedObjectsConfig config){
		Set<AnswerMessageWrapper.ConvertActions> enabledActions = new HashSet<AnswerMessageWrapper.ConvertActions>();
		if(config.doOctrees && config.useNewOctrees) {
			enabledActions.add(AnswerMessageWrapper.ConvertActions.OCTREE);
		}
		if(config.doNavreps) {
			enabledActions.add(AnswerMessageWrapper.ConvertActions.NAVREP);
		}
		if(config.doThumbnails) {
			enabledActions.add(AnswerMessageWrapper.ConvertActions.TWODTHB);
		}
		return enabledActions;
	}
	
	/**
	 * The role is always Empty; only the format string, parsed by SDFormat.fromString, and the
	 * file name vary.
	 */
	public static StreamDescriptorForThumbnails getStreamDesc(String filename, String format) {
		return new StreamDescriptorForThumbnails( StreamDescriptorForThumbnails.SDFormat.fromString(format),
				StreamDescriptorForThumbnails.SDRole.Empty, filename);
	}
	
	/**
	 * An update transaction already running is left as is. A read or aborting transaction is
	 * aborted first, and any other state goes straight to start(true), which opens the new
	 * transaction.
	 */
	public static void startTransaction(Context mcs) throws MatrixException {
		
		Context.TransactionType txType = mcs.getTransactionInfo();
		if(txType == Context.TransactionType.TRANSACTION_TYPE_UPDATE) {
			return;
		}
		if(txType == Context.TransactionType.TRANSACTION_TYPE_READ
				|| txType == Context.TransactionType.TRANSACTION_TYPE_ABORTING) {
			mcs.abort();
		}
		
		mcs.start(true);
	}
	
	/**
	 * A false result from commitWithCheck becomes an exception, so callers see a refused commit as
	 * a failure rather than a silent return.
	 */
	public static void endTransaction(Context mcs, Logger logger) throws MatrixException {
		
		if(mcs.commitWithCheck()) {
			logger.debug("MCS committed");
		}
		else {
			logger.debug("MCS doesn't want to commit");
			throw new MatrixException("MCS doesn't want to commit");
		}
	}
	
	/**
	 * Checked exception with no message, raised by getPreferredLocation when the select returns no
	 * location list.
	 */
	public static class NoCGRStreamDescException extends Exception {

		private static final long serialVersionUID = -5080158778894447536L;
		
	}
	
	/**
	 * Scans the synchronized locations of one named file in one format and skips those listed
	 * offline in CrawlerCache. The preferred location is returned as soon as it is seen online;
	 * otherwise the last online location wins, or an empty string if every location is offline.
	 * Example: locations A, B and C with B offline and preferred D returns C.
	 */
	public static String getPreferredLocation(Context mcs, BusinessObjectWithSelect doSelect, String fileName, String format, String preferredLocation, Logger logger)
			throws NoCGRStreamDescException {
		
		// Use this to retrieve the location/
		StringList locations = doSelect.getSelectDataList(
				locationAttr
						.replace("format2", "format2[" + format + "]")
						.replace("file.", "file[" + fileName + "]."));//it should be unique
		
		if(locations == null) {
			// strange, a representation is supposed to have at least one location, throwing an exception.
			throw new NoCGRStreamDescException();
		}
		
		String currentOnLineLocation = "";
		
		//iterate over locations and select the preferred one.
		for(String location : locations) {
			
			if(!isOffLineLocation(mcs, location, logger)) {
				if(location.equals(preferredLocation))
					return location;
				currentOnLineLocation = location;
			}
		}
		
		return currentOnLineLocation;
	}
	
	/**
	 * Fetches the offline store set from CrawlerCache on every call; the logger parameter is not
	 * used.
	 */
	protected static boolean isOffLineLocation(Context mcs, String location, Logger logger) {
		return CrawlerCache.getOffLineStoreLocation(mcs).contains(location);
	}
	
	/**
	 * Connects to the given tenant as the User Agent.
	 * 
	 * @param tenant Tenant on which to connect.
	 * @return A Context context object representing the connection.
	 * @throws MatrixException
	 */
	public static Context connectToTenant(String tenant) throws MatrixException {
		Context context = new Context("");
		// The global tenant connects as plain User Agent; any other tenant is appended to the user
		// name after @@.
		context.setUser(  tenant.equals("__global__") ? "User Agent"  : "User Agent@@" + tenant       );
		context.setPassword("secret123");
		context.connect();
		MQLClientSide.log.logger.debug("Connection success !");
		// A tenant mismatch only skips the debug line; the context is returned either way.
		if(Config.getTenant(context).equals(tenant)) {
			MQLClientSide.log.logger.debug("We are connected on tenant : " + tenant + ".");
		}	

		return context;
		
	}
	
		
	/**
	 * Appends to the list under key and creates a new ArrayList on first use; duplicate values are
	 * kept.
	 */
	public static <T,U> void putInListMap(Map<U, List<T>> listMap, U key, T value) {
		if(listMap.containsKey(key)) {
			listMap.get(key).add(value);
		}
		else {
			List<T> newValue = new ArrayList<T>();
			newValue.add(value);
			listMap.put(key, newValue);
		}
	}
	
	/**
	 * Meant to be called while iterating, with keyIt positioned on key and valueIt running over
	 * listMap.get(key). The value is removed first and then the key entry is dropped once its list
	 * is empty, so an emptied list does not stay in the map.
	 */
	public static <T,U> void removeFromListMap(Map<U, List<? extends T>> listMap, U key, Iterator<U> keyIt, Iterator<? extends T> valueIt) {
		valueIt.remove();
		if(listMap.get(key).isEmpty()) {
			keyIt.remove();
		}
	}
	
	/**
	 * Perform an select query on 3DSpace and associates physicalID to the resulting object.
	 * 
	 * @param mcs Database connection to use.
	 * @param reps Objects providing the phyids to query.
	 * @param selects The select instructions.
	 * @return A map associating a phyid to a BusinessObjectWithSelect.
	 * @throws MatrixException
	 */
	public static Map<String, BusinessObjectWithSelect> doAGroupedSelectQuery(Context mcs, Iterable<? extends IHasPhysicalid> reps, StringList selects) throws MatrixException{
		// reminder : BusinessObjectWithSelect extends BusinessObject
		Map<String, BusinessObjectWithSelect> bows = new HashMap<String, BusinessObjectWithSelect>();
		// The caller's StringList is modified in place, because results are keyed by physicalid.
		if(! selects.contains(phyidAttr))
			selects.add(phyidAttr);
		int slotCountInPage = 0;
		int pageIndex = 0;
		List<List<IHasPhysicalid>> pages = new ArrayList<List<IHasPhysicalid>>();
		//for each pageIndex, contains the phyids of up to 512 Reps.
		
		for(IHasPhysicalid rep : reps) {
			// Splits reps into pages of 512 objects, each queried separately: 1100 reps give pages
			// of 512, 512 and 76.
			if(slotCountInPage == pageSizeForQueryIterator) {
				slotCountInPage = 0;
				pageIndex++;
			}
			if(slotCountInPage == 0) {
				pages.add(new ArrayList<IHasPhysicalid>());
			}
			pages.get(pageIndex).add(rep);
			slotCountInPage++;
		}
		for(List<IHasPhysicalid> page : pages) {

			Query query = new Query();
			query.setWhereExpression(IndexingFilesActionXLUtils.generateMatchListForPhysicalIDs(page));
			// Each page's iterator is closed by try-with-resources. All pages fill one map, so a
			// later object with the same physicalid replaces an earlier one.
			try (QueryIterator queryIt = query.getIterator(mcs, selects, pageSizeForQueryIterator)) {
				for(Object bow : queryIt) {
					BusinessObjectWithSelect o = (BusinessObjectWithSelect) bow;
					bows.put(o.getSelectData(phyidAttr), o);
				}
			} catch (MatrixException e) {
				MQLClientSide.log.logger.error("Unable to perform grouped query : ", e);
				throw e;
			}
		}
		
		
		return bows;
	}
	
	/**
	 * Builds a "physicalid matchlist" where expression from the phyids of the given objects.
	 * 
	 * @param reps Objects providing the phyids.
	 * @return The where expression.
	 */
	public static String generateMatchListForPhysicalIDs(Iterable<? extends IHasPhysicalid> reps) {
		// The loop leaves a trailing comma, which is deleted before the closing quote and
		// separator argument are appended: ids a and b give physicalid matchlist 'a,b' ','.
		StringBuffer searchExpression = new StringBuffer();
		searchExpression.append("physicalid matchlist '");
		for(IHasPhysicalid el : reps) {
			searchExpression.append(el.getPhyid());
			searchExpression.append(",");
		}
		
		searchExpression.deleteCharAt(searchExpression.length() - 1);
		searchExpression.append("' ','");
		return searchExpression.toString();
	}
	
	/**
	 * Port, host and proxies are looked up by preferredLocation, or by location when
	 * preferredLocation is an empty string.
	 */
	public static String[] getConstructorArgsForRemoteExec(Context mcs, String location,String preferredLocation,  CrawlerConfig crawlerConfig) throws MatrixException {
		
		Map<String, String> locationPortLookup = FCSHelper.getLocationPortLookup(mcs);
		Map<String, String> locationHostLookup = FCSHelper.getLocationHostLookup(mcs);
		String port = "".equals(preferredLocation) ? locationPortLookup.get(location) : locationPortLookup.get(preferredLocation);
		String host = "".equals(preferredLocation) ? locationHostLookup.get(location) : locationHostLookup.get(preferredLocation);
		
		List<Connection> connectionList = new ArrayList<Connection>();
		
		Map<String, String> locationProxyLookup = FCSHelper.getLocationProxyLookup(mcs);
		String proxies = "".equals(preferredLocation) ? locationProxyLookup.get(location) : locationProxyLookup.get(preferredLocation);
		// With no proxy entry for the chosen location, the connections from the crawler config are
		// used unchanged.
		if( proxies == null || proxies.isEmpty()) {
			connectionList.addAll(crawlerConfig.getConnections());
		}
		else {// We already have some informations about the proxies. We want to override the ones in the crawler config with these.
			// Override the Connection list with information from FCS Proxies
			
			//example input : http://proxy1.example:8000/,https://proxy2.example:9000/
			String[] proxiesURLList = proxies.split(",");
			// assuming there is no password.
			boolean isHttps = false;
			String host2;
			int port2;
			for(String url : proxiesURLList) {
				
				isHttps = url.substring(0, url.indexOf("://")).equalsIgnoreCase("https");
				String[] split = url.substring(url.indexOf("://") + 3).split(":");
				host2 = split[0];
				port2 = Integer.valueOf(split[1].replaceAll("/", ""));//remove the slash if present.

				// Only host, port and the HTTPS flag are filled in; the other fields are null or
				// -1.
				connectionList.add(new Connection(host2, null, null, -1, -1, -1, port2, -1, isHttps, -1));

			}
			
		}
		
		// JPO.packArgsRemote packs port, host, the connection list and the FCS thread pool size in
		// this order.
		Object[] remoteMethodArgs = new Object[] {port, host, connectionList, crawlerConfig.getFcsThreadpoolSize()};
		String[] remoteMethodFullArgs = null;
		Object remoteCtorObj = null;
		try {
			remoteMethodFullArgs = JPO.packArgsRemote(remoteMethodArgs);
		} catch (Exception e) {
			// Any packing failure is rethrown as a MatrixException, without the original cause
			// attached.
			throw new MatrixException("Unable to pack args for remoteExec.");
		}
		
		return remoteMethodFullArgs;
	}
	
	/**
	 * Return a CheckoutContext object that will either point to the TMPFS folder of the current
	 * thread, either a fcs context.
	 */
	public static FileActionUtils.CheckoutContext getCheckoutContextForReps() {
		// Closing the result matters: the tmpfs variant empties the thread's folder and the FCS
		// variant disposes its context.
		return FCSSide.tmpfs.exists ? new TMPFSCheckoutContext() : new FCSCheckoutContext();
	}
	
	/**
	 * Only logs the message id, total CGR bytes and assembly count, then always returns an FCS
	 * workspace, never tmpfs.
	 */
	public static FileActionUtils.CheckoutContext getCheckoutContextForAssemblies(long FILESIZE, String UUID, int assemblyCount) {
		
		FCSSide.log.logger.info("Starting processing of message {} which has {} bytes of CGRs to download and {} assemblies.", UUID, FILESIZE, assemblyCount);
		return new FCSCheckoutContext();
	}
	
	/**
	 * Checks out into the workspace directory of its own FcsContext, which close() disposes.
	 */
	private static class FCSCheckoutContext extends FileActionUtils.CheckoutContext {
		public final FcsContext ctx;
		
		public FCSCheckoutContext() {
			super();
			this.ctx = new FcsContext();
		}

		@Override
		public void close() throws FcsException {
			ctx.dispose();
		}

		@Override
		public String getCheckoutDir() {
			return ctx.getWorkspaceDir();
		}

		@Override
		public boolean isTmpfs() {
			return false;
		}
		
	}
	
	private static class TMPFSCheckoutContext extends FileActionUtils.CheckoutContext {
		public final Path checkoutDir;
		public TMPFSCheckoutContext() {
			super();
			// The folder is named after the current thread under the tmpfs safe location, so
			// threads get separate folders as long as their names differ.
			this.checkoutDir = FCSSide.tmpfs.safelocation.resolve(Thread.currentThread().getName());
		}
		

		@Override
		public void close() {
			// Empties the folder first, so refreshTMPFSUse runs after the files are removed.
			FileActionUtils.emptyDir(checkoutDir, true);
			FCSSide.tmpfs.refreshTMPFSUse();
		}
		
		

		@Override
		public String getCheckoutDir() {
			return checkoutDir.toString();
		}

		@Override
		public boolean isTmpfs() {
			return true;
		}
		
	}
}
