/*
 * Compares what the search index holds with what the database holds and writes the differences to
 * per-host logs and Tcl repair scripts. mxMain loops over each collabspace server group and each
 * crawler's host list, and gives each host a ValidateCVHost with a counts log, an objects log, a
 * repair script and six temporary id files. For all types, getTaxonomies reads per-type counts
 * from the index and from MQL, and for each type whose counts differ it fills sorted caches of
 * physical IDs from every host and submits a database query task; the task's result handler calls
 * commitAndCompareDBs, which merges the two sorted lists into "missing from index" and "deleted
 * from database" ids. Those ids are then written into the repair script, the host files are
 * closed, and the results are zipped per group and then into one outer zip.
 */
package com.calnera.search.index.validate;

import com.exalead.cloudview.mami.client.ManagerException;
import com.exalead.papi.helper.Document;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.Meta;
import com.exalead.searchapi.xmlv10.client.MetaValue;
import com.calnera.search.AttributeDimension;
import com.calnera.search.AttributeRefinement;
import com.calnera.search.ComplexRefinement;
import com.calnera.search.Log;
import com.calnera.search.ObjectTypeRefinement;
import com.calnera.search.RecordCount;
import com.calnera.search.SearchRecord;
import com.calnera.search.SearchRefinement;
import com.calnera.search.XLSearch;
import com.calnera.search.connection.CVClientsCreator;
import com.calnera.search.index.config.BOIndexedType;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.Connection;
import com.calnera.search.index.config.DataModelConfig;
import com.calnera.search.index.config.Field;
import com.calnera.search.index.config.IndexedVault;
import com.calnera.search.index.config.LatticeObjectIndexedType;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.config.RelIndexedType;
import com.calnera.search.index.impl.IndexingUtils;
import com.calnera.search.index.impl.XLSynchronizer;
import com.calnera.search.index.query.BusinessObjectQueryTask;
import com.calnera.search.index.query.IResultHandler;
import com.calnera.search.index.query.RelationshipQueryTask;
import com.calnera.search.index.validate.cache.CacheBuilder;
import com.calnera.search.index.validate.cache.CacheReaderIterator;
import com.calnera.search.index.validate.cache.ICacheWriter;
import com.calnera.search.indexing.AvailableService;

import exa.bee.deploy.v10.Host;
import exa.bee.deploy.v10.Role;
import exa.bee.deploy.v10.RoleAttribute;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Environment;
import matrix.db.MQLCommand;
import matrix.db.Query;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;

/**
 * 
 * Validate the indexed data against the data in the database.
 * 
 * The results are written to the sxi/validate directory: for each search server a counts log,
 * an objects log and a Tcl repair script. These files are zipped per collabspace server group,
 * and all those zips are gathered in validate_(timestamp).zip.
 * 
 */
public final class ValidateIndexXL {

	/**
	 * Environment variable read by getFileStatus as the page size for the file-status searches,
	 * with 5000 used when it is unset or empty.
	 */
	private static final String MX_VALIDATE_MAX_FILEINDEXING_VALIDATIONS = "MX_VALIDATE_MAX_FILEINDEXING_VALIDATIONS";
	/**
	 * When this environment variable is "true" (any case), id-level comparison runs for a type
	 * even if its index and database counts match.
	 */
	private static final String MX_VALIDATE_FORCE_OBJECT_VALIDATIONS = "MX_VALIDATE_FORCE_OBJECT_VALIDATIONS";
	/**
	 * getACLStatus returns at once when Boolean.valueOf of this environment variable is true, so
	 * only the text "true" in any case turns the ACL check off.
	 */
	private static final String MX_VALIDATE_SKIP_ACL_VALIDATIONS = "MX_VALIDATE_SKIP_ACL_VALIDATIONS";

	/**
	 * These six names key each host's map of temporary id files: REPAIR lists gather ids found in
	 * the database but not in the index, DELETE lists gather ids in the index that the database no
	 * longer has, for business objects (BO), relationships (CO) and access lists (ACL).
	 */
	public static final String CONST_BO_REPAIR_IDS = "boRepairIds";
	public static final String CONST_BO_DELETE_IDS = "boDeleteIds";
	public static final String CONST_CO_REPAIR_IDS = "coRepairIds";
	public static final String CONST_CO_DELETE_IDS = "coDeleteIds";
	public static final String CONST_ACL_REPAIR_IDS = "aclRepairIds";
	public static final String CONST_ACL_DELETE_IDS = "aclDeleteIds";
	/**
	 * Database query tasks select only the physical ID, which is compared against the mxphid value
	 * stored on each index hit.
	 */
	private static final List<String> SELECT_STMTS;
	static {
		// Only select physical ID
		final List<String> selectStmts = new ArrayList<>();
		selectStmts.add("physicalid");
		SELECT_STMTS = Collections.unmodifiableList(selectStmts);
	}

	/**
	 * Connects a context as user "creator" and hands the arguments to mxMain.
	 */
	public static void main(String[] args) throws Exception {

		Context context = new Context("");
		context.setUser("creator");
		context.connect();
		mxMain(context, args);
	}
	/**
	 * Arguments are read as {mode, name, vault}: a first argument of "type" means business objects
	 * and anything else means relationships. For example {"type","Part","v1"} checks type Part in
	 * vault v1, {"relationship","X"} checks relationship X in every vault, and a single argument
	 * such as {"v1"} checks every indexed type in vault v1 in relationship mode, because args[0]
	 * is both the mode word and the vault.
	 */
	public static void mxMain(Context context, final String[] args) throws Exception {

		final Config config = Config.getInstance(context);
		final long jobTimeStamp = System.currentTimeMillis();
		final boolean isBO = args != null && "type".equalsIgnoreCase(args[0]) ? true : false;
		String type = null;
		String strVault = null;
		if (args != null) {
			if (args.length >= 2) {
				type = args[1];

				// Asks MQL for the type's or relationship's hidden flag; Boolean.parseBoolean
				// treats any output other than "true" (any case) as not hidden.
				Boolean hidden = Boolean.parseBoolean(IndexingUtils.runCommand(context,
						isBO ? "print type '$1' select $2 dump" : "print relationship '$1' select $2 dump",
						new String[] { type, "hidden" }));

				// Hidden types cannot be validated when the configuration excludes them from
				// indexing, since the index would not hold them anyway.
				if (config.isExcludeHiddenType() && hidden) {
					System.out.println("Cannot validate type/relationship:\"" + type
							+ "\". This is hidden and excluded from indexing.");
					return;
				}

				// "*" stands for all vaults and is expanded later into the comma-joined list of
				// indexed vaults.
				strVault = args.length == 3 ? args[2] : "*";

			} else {
				// With exactly one argument it is taken as the vault pattern and type stays null,
				// which selects the all-types path below.
				strVault = (args.length == 1) ? args[0] : "*";
			}
		} else {
			// With null arguments only an error is logged; the run goes on with a null type and a
			// null vault.
			Log.BLOGGER.error(Log.getTenantMarker(context),
					"Insufficient arguments provided to com.calnera.search.index.validate.ValidateIndexXL.");
		}

		final boolean isHA = config.getCrawlerConfig().isHA();
		// The pool has 2 threads in HA and 1 otherwise, and all database query tasks submitted
		// during the run share it.
		final int hostNumber = isHA ? 2 : 1;
		// Each host gets one temporary file per name in this list.
		List<String> keysForIdPersistance = Arrays.asList(CONST_BO_REPAIR_IDS, CONST_BO_DELETE_IDS, CONST_CO_REPAIR_IDS,
				CONST_CO_DELETE_IDS, CONST_ACL_REPAIR_IDS, CONST_ACL_DELETE_IDS);
		// Maps file name to canonical path for zipping. The map is never cleared, and file names
		// depend only on server type and job timestamp, so a later crawler list replaces the
		// entries of an earlier one with the same server type, and each zip also holds the entries
		// still present from earlier groups.
		final Map<String, String> valiationResultFilemap = new HashMap<>();
		final ExecutorService executor = Executors.newFixedThreadPool(hostNumber);
		// Maps each per-group zip name to its path; these zips are bundled into the final outer
		// zip.
		final Map<String, String> valiationResultZipmap = new HashMap<>();

		// Gathers the named groups, without the default one, so that hosts of the default group
		// can be told to exclude them. For example keys {defaultcollabspacegroup, A, B} give {A,
		// B}.
		Set<String> collabspacegroupset = new HashSet();
		for (String strkey : config.getCrawlerConfig().getConnections().keySet()) {
			strkey = "defaultcollabspacegroup".equalsIgnoreCase(strkey) ? "" : strkey;
			if (!strkey.isEmpty()) {
				collabspacegroupset.add(strkey);
			}
		}
		for (String keys : config.getCrawlerConfig().getConnections().keySet()) {
			// Reset for each group key and increased in each crawler list's finally block, so zips
			// within a group end in _1, _2 and so on.
			int status_number = 0;
			String collabSpaceServerGroup = "defaultcollabspacegroup".equalsIgnoreCase(keys) ? "" : keys;
			// The default group gives the bare prefix "cssg_".
			StringBuilder zipName = new StringBuilder("cssg_" + (collabSpaceServerGroup.isEmpty() ? "" : collabSpaceServerGroup));

			// Each inner list holds the connections of one crawler; in HA, index 0 is treated as
			// the primary and index 1 as the secondary.
			List<List<Connection>> sxicrawlerlist = config.getCrawlerConfig().getConnections().get(keys);
			List<ValidateCVHost> hosts;
			for (List<Connection> connections : sxicrawlerlist) {
				List<CacheBuilder> xlDatacache = null;
				hosts = new ArrayList<>();
				for (int idx = 0; idx < connections.size(); idx++) {
					/**
					 * validateIdsFileManager holds the temp id files of this host, keyed by id list name
					 */
					Map<String, ValidateIdsFileReaderWriter> validateIdsFileManager = new HashMap<>();

					// Outside HA the server type is empty, so names have a double underscore, for
					// example "validate_searchindex_counts__<timestamp>.log".
					String serverType = "";
					if (isHA) {
						serverType = idx == 0 ? "primary" : "secondary";
					}
					String fileNamePrefixCounts = "validate_searchindex_counts_" + serverType + "_"
							+ Long.toString(jobTimeStamp) + ".log";
					String fileNamePrefixObjects = "validate_searchindex_objects_" + serverType + "_"
							+ Long.toString(jobTimeStamp) + ".log";
					String fileNamePrefixRepair = "validate_searchindex_repair_" + serverType + "_"
							+ Long.toString(jobTimeStamp) + ".tcl";
					File validateFileCounts = null;
					File validateFileObjects = null;
					File validateRepairTcl = null;
					// When any of the three files cannot be created the host is skipped and never
					// added to hosts, so later positions in hosts no longer match idx.
					try {
						validateFileCounts = IndexingUtils.createFile(context, "sxi", "validate", fileNamePrefixCounts);
						validateFileObjects = IndexingUtils.createFile(context, "sxi", "validate",
								fileNamePrefixObjects);
						validateRepairTcl = IndexingUtils.createFile(context, "sxi", "validate", fileNamePrefixRepair);
						valiationResultFilemap.put(fileNamePrefixCounts, validateFileCounts.getCanonicalPath());
						valiationResultFilemap.put(fileNamePrefixObjects, validateFileObjects.getCanonicalPath());
						valiationResultFilemap.put(fileNamePrefixRepair, validateRepairTcl.getCanonicalPath());

					} catch (IOException e) {
						System.err.println("Error during validate searchindex for cvhostIndex: " + idx
								+ "; server type: " + (isHA ? serverType : "Single Server CV"));
						continue;
					}
					// If one temporary id file cannot be created, that name is simply absent from
					// this host's map.
					for (String name : keysForIdPersistance) {
						try {
							validateIdsFileManager.put(name,
									new ValidateIdsFileReaderWriter(context, name, isHA, idx, jobTimeStamp));
						} catch (Exception ex) {
							System.err.println("Unable to create the validate searchindex ids tmp files for " + name
									+ " associated with cvHostIndex: " + idx);
							ex.printStackTrace();
						}
					}

					try {
						// The script begins with the startTcl header; the id lists are appended
						// later by writeIdsToRepairScripts, after the comparisons have filled the
						// temporary files.
						IndexRepairer indexRepairTcl = new IndexRepairer(validateRepairTcl);
						OutputStreamWriter countsWriter = new OutputStreamWriter(new FileOutputStream(validateFileCounts));
						OutputStreamWriter objectsWriter = new OutputStreamWriter(new FileOutputStream(validateFileObjects));

						objectsWriter.write("");
						objectsWriter.flush();
						countsWriter.write("");
						indexRepairTcl.write(indexRepairTcl.startTcl());

						// Hosts are built with no dimension and a null time interval, so every
						// timeInterval branch later on stays inactive for hosts made here. For the
						// default group with named groups present, the group becomes "!" plus the
						// comma-joined names, for example "!A,B"; otherwise it is the group's
						// name, or empty for a default group that has no named siblings.
						hosts.add(new ValidateCVHost(connections.get(idx), null, countsWriter, objectsWriter, indexRepairTcl, null,
								validateIdsFileManager, collabSpaceServerGroup.isEmpty() && !collabspacegroupset.isEmpty()
								? collabspacegroupset.stream().collect(Collectors.joining(",", "!", "")) : collabSpaceServerGroup));
					} catch (Exception e) {
						System.err.println("Validate searchindex error for cvHostIndex: " + idx + "; server type: "
								+ (isHA ? serverType : "Single Server CV"));
					}

				}

				// A named type uses the first host's time interval and group for the database
				// side; without a type, every type seen in the index is checked.
				try {
					if (type != null && !type.isEmpty()) {
						// The index caches must exist before the database task is built, because
						// its result handler compares against them when the query ends.
						xlDatacache = checkIndexOneType(context, config, "TYPE", type, hosts, "*", strVault, isBO);
						for (Future<Long> future2 : validateIndexAgainstDB(context, config, "TYPE", type,
								hosts.get(0), hosts, strVault, isBO, xlDatacache, executor)) {
							// Waiting on every future makes sure all comparisons have written
							// their ids before the repair scripts read them; a failed task shows
							// up here as an ExecutionException caught below.
							future2.get();
						}
					} else {
						for (Future<Long> future : getTaxonomies(context, config, hosts, strVault, isBO, executor)) {
							future.get();
						}
						// The file-status report is produced only in business-object mode on the
						// all-types path.
						if (isBO) {
							getFileStatus(context, config.getDataModelConfig(), hosts, strVault);
						}
					}
					// Writes the BO, then relationship, then ACL repair and delete lists into each
					// host's script; each call reads its files from the current reader position,
					// so ids are taken out only once.
					writeIdsToRepairScripts(hosts, true);
					writeIdsToRepairScripts(hosts, false);
					writeIdsToRepairScripts(hosts, true, true);
				} catch (Exception e1) {
					System.err.println("Validate searchindex error for server type: "
							+ (isHA ? "HA Server CV" : "Single Server CV"));
				} finally {
					try {
						for (ValidateCVHost host : hosts) {
							// close ends and deletes the temporary id files and closes the logs
							// and script, which has to happen before zipping so the zipped files
							// are complete.
							host.close();
						}
						String scriptTimeStamp = Long.toString(jobTimeStamp);
						// For example group A's first crawler list gives
						// "validate_<timestamp>_cssg_A_1", and the default group gives
						// "validate_<timestamp>_cssg__1".
						String zipFullName = "validate_" + scriptTimeStamp + "_" + zipName + "_" + ++status_number;
						String canonicalZipPath = IndexingUtils.createSXIZip(context, "validate", zipFullName,
								valiationResultFilemap);
						valiationResultZipmap.put(zipFullName + ".zip", canonicalZipPath);
					} catch (Exception e) {
						System.err.println("Validate searchindex error for server type: "
								+ (isHA ? "HA Server CV" : "Single Server CV"));
						// A failure while closing or zipping aborts the whole run.
						throw new MatrixException(e);
					}
				}
			}
		}

		// Safe at this point because every submitted future has already been waited on.
		executor.shutdown();
		// The outer zip is named only by the job timestamp and holds the per-group zips.
		if (!valiationResultZipmap.isEmpty()) {
			String scriptTimeStamp = Long.toString(jobTimeStamp);
			String zipFullName = "validate_" + scriptTimeStamp + "";
			IndexingUtils.createSXIZip(context, "validate", zipFullName, valiationResultZipmap);
		}
	}

	private static int computeTypeFlatCount(Context context, Config config, String vaultExpr, String type,
			IndexedVault vault, boolean isBO, TimeInterval timeInterval, String collabSpaceServerGroup)
					throws Exception {
		return isBO ? getBOCount(context, config, vault, vaultExpr, type, timeInterval, collabSpaceServerGroup)
				: getRelCount(context, config, vault, vaultExpr, type, timeInterval, collabSpaceServerGroup);
	}

	/**
	 * Counts the matching business objects in the database with an eval count query. "*" is first
	 * expanded into the comma-joined list of indexed vaults, and the where clause is built in
	 * non-global mode, so all conditions are joined with AND. Output that is not a number throws
	 * NumberFormatException.
	 */
	private static int getBOCount(Context context, Config config, IndexedVault vault, String vaultExpr, String type,
			TimeInterval timeInterval, String collabSpaceServerGroup) throws Exception {
		String strVaultExpr = vaultExpr;
		if ("*".equals(vaultExpr)) {
			strVaultExpr = Stream.of(IndexingUtils.computeIndexedVaults(context, config)).collect(
					Collectors.joining(","));
		}

		final String whereClause = generateWhereExpressionBO(type,
				DataModelConfig.validateTypesInLineage(context, vault, type)[0],
				false, timeInterval, collabSpaceServerGroup);

		return Integer
				.valueOf(Integer.valueOf(IndexingUtils.runCommand(context, "eval expression '$1' on temp query bus '$2' $3 $4 vault '$5' where \"$6\"",
								new String[] { "count true", "*", "*", "*", strVaultExpr, whereClause })));
	}

	/**
	 * Same as getBOCount for relationships, except that the vault list also goes into the where
	 * clause, which adds a from.vault condition when it names a single vault.
	 */
	private static int getRelCount(Context context, Config config, IndexedVault vault, String vaultExpr,
			String relationshipType, TimeInterval timeInterval, String collabSpaceServerGroup) throws Exception {
		String strVaultExpr = vaultExpr;
		if ("*".equals(vaultExpr)) {
			strVaultExpr = Stream.of(IndexingUtils.computeIndexedVaults(context, config)).collect(Collectors.joining(","));
		}

		final String whereClause = generateWhereExpressionREL(strVaultExpr, relationshipType,
				DataModelConfig.validateRelsInLineage(context, vault, relationshipType)[0],
				false, timeInterval, collabSpaceServerGroup);

		return Integer.valueOf(Integer.valueOf(IndexingUtils.runCommand(context,
				"eval expression '$1' on query connection type '$2' vault '$3' where \"$4\"",
				new String[] { "count true", "*", strVaultExpr, whereClause })));
	}

	/**
	 * Returns true when the type belongs to a configured lineage, and computes its database count
	 * only if typeCountmap has no entry yet, so a type seen on both HA hosts is counted once. The
	 * vault used is the first one matched by the expression that the data model knows, or the
	 * first indexed vault for "*". A MatrixException is logged as a warning and gives false with
	 * the map left unchanged.
	 */
	private static boolean updateTypeCountMap(Context context, Config config, String vaultExpr,
			String idxType, Map<String, Integer> typeCountmap, boolean isBO, TimeInterval timeInterval,
			String collabSpaceServerGroup) throws Exception {
		boolean compatible = false;

		try {
			String[] vaults = null;
			vaults = IndexingUtils.matchVaults(context, vaultExpr);
			IndexedVault vault = null;
			for (String attenantVault : vaults) {
				vault = IndexingUtils.findVault(context, config.getDataModelConfig(), attenantVault);
				if (vault != null)
					break;
			}

			// For "*" the first indexed vault replaces whatever the loop found.
			if (vaultExpr.equals("*")) {
				vault = config.indexedVaults()[0];
			}
			final LatticeObjectIndexedType idxLineage = isBO ?
					DataModelConfig.validateTypesInLineage(context, vault, idxType)[0] :
						DataModelConfig.validateRelsInLineage(context, vault, idxType)[0];

					if (idxLineage != null) {
						if (typeCountmap.get(idxType) == null) {
							int typeCount = computeTypeFlatCount(context, config, vaultExpr, idxType, vault, isBO,
									timeInterval, collabSpaceServerGroup);
							typeCountmap.put(idxType, typeCount);
						}
						compatible = true;
					} else {
						System.out.println("validate index: Type/RelType " + idxType
								+ " does not belong to any Type/RelType hierarchy defined in config.xml");
					}
		} catch (MatrixException e) {
			Log.BLOGGER.warn(Log.getTenantMarker(context),
					"validate index: Type/RelType {} does not belong to any Type/RelType hierarchy defined in config.xml", idxType);
			Log.BLOGGER.warn(Log.getTenantMarker(context), "Error while validate index!", e);
		}

		return compatible;
	}

	/**
	 * For each host: writes the counts header, searches the index for per-type record counts with
	 * project, vault, object-type and time refinements, stores each count in
	 * host.typeIndexCountmap, fetches the database count, and writes "name = indexCount ;
	 * dbCount". Types whose counts differ, or that must be checked anyway, are gathered across all
	 * hosts and passed on to validateDBObjectsMissingInIndex, which returns the futures of the
	 * database tasks it submits.
	 */
	public static List<Future<Long>> getTaxonomies(Context context, Config config, List<ValidateCVHost> createdHosts,
			String vaultExpr, boolean isBO, ExecutorService executor) throws Exception {
		Map<String, Integer> typeCountmap = new HashMap<>();
		Set<String> objTypesToCheckInDB = new HashSet<String>();

		for (ValidateCVHost host : createdHosts) {

			Map<String, Integer> indextypeCountmap = host.typeIndexCountmap;
			if (isBO) {
				host.outputCountsWriter.write("TYPE = INDEX_COUNT ; MQL_COUNT\n");
			} else {
				host.outputCountsWriter.write("RELATIONSHIPTYPE = INDEX_COUNT ; MQL_COUNT\n");
			}
			XLSearch search = new XLSearch(context, Arrays.asList(host.connection), 0);

			search.validate();

			List<SearchRefinement> sr = new ArrayList<>();
			// A plain group adds a PROJECT refinement for that group; a "!"-prefixed list adds one
			// complex refinement holding a PROJECT refinement, made with flag 1, for each listed
			// group.
			if (!host.collabSpaceServerGroup.isEmpty()) {
				if (!host.collabSpaceServerGroup.startsWith("!")) {
					sr.add(new AttributeRefinement("PROJECT", host.collabSpaceServerGroup));
				} else {
					String tempCollabSpaceServerGroup = host.collabSpaceServerGroup;
					// Removes every "!" and splits on commas, so "!A,B" becomes ["A", "B"].
					tempCollabSpaceServerGroup = tempCollabSpaceServerGroup.replaceAll("!", "");
					String[] arrCollabSpaceServerGroup = tempCollabSpaceServerGroup.split(",");
					if (arrCollabSpaceServerGroup != null && arrCollabSpaceServerGroup.length > 0) {
						ComplexRefinement refinement = new ComplexRefinement(0);
						for (String tempCollabSpaceServerG : arrCollabSpaceServerGroup) {
							refinement.addRefinement(new AttributeRefinement("PROJECT", tempCollabSpaceServerG, 1));
						}

						sr.add(refinement);
					}
				}

			}
			// A vault refinement is added only for a specific vault pattern; "*" leaves the vault
			// open.
			if (!"*".equals(vaultExpr)) {
				sr.add(new AttributeRefinement(isBO ? "BOVAULT" : "RELVAULT", vaultExpr));
			}
			ObjectTypeRefinement typeRefinement = new ObjectTypeRefinement(isBO ? LatticeType.BUSINESSOBJECT : LatticeType.RELATIONSHIP);
			sr.add(typeRefinement);

			if (host.timeInterval != null) {
				sr.addAll(TimeInterval.getIndexSearchRefinements(context, "", host.timeInterval.getStartTime(),host.timeInterval.getEndTime()));
			}

			// Asks for a single dimension, TYPE_TAG for objects or TYPE for relationships, so the
			// counts are read from ad[0] only.
			AttributeDimension[] ad = search.getAttributeDimensions(context, sr.toArray(new SearchRefinement[0]), null,
					new String[] {(isBO ? "TYPE_TAG" : "TYPE")},	true);

			if (ad != null && ad.length > 0) {
				List<String> indexTypes = new ArrayList<>();
				for (RecordCount rc : ad[0].getRecordCount()) {
					// Types with zero hits are skipped and are not recorded in the host's count
					// map.
					if (rc.getCount() == 0) {
						continue;
					}
					int indexCount = rc.getCount();
					// Index values carry escaped slashes, which are removed here so the name
					// matches the database type name.
					final String typeName = IndexingUtils.unEscapeSlash(rc.getValue());
					indextypeCountmap.put(typeName, indexCount);
					boolean isCompatible = updateTypeCountMap(context, config, vaultExpr, typeName, typeCountmap, isBO,
							host.timeInterval, host.collabSpaceServerGroup);
					if (!isCompatible) {
					}
					Integer countValue = typeCountmap.get(typeName);
					// Null means the type was not found in a lineage or its count failed; the line
					// says "type not found in DB" and the type is not queued for id comparison.
					if (countValue == null) {
						indexTypes.add(typeName);
						host.outputCountsWriter
								.write(typeName + " = " + indexCount + " ; type not found in DB  \n");
					} else if (countValue >= 0) {
						indexTypes.add(typeName);
						int dbCount = countValue;
						host.outputCountsWriter.write(typeName + " = " + indexCount + " ; " + dbCount + "\n");
						host.outputCountsWriter.flush();
						// With a time interval and the variable unset or empty, comparison is
						// forced; otherwise only the value "true" forces it. For example with no
						// interval and the variable unset, only a count mismatch triggers it.
						String valueForceIncrementalValidation = System.getenv(MX_VALIDATE_FORCE_OBJECT_VALIDATIONS);
						boolean forceIncremental = valueForceIncrementalValidation != null
								&& "true".equalsIgnoreCase(valueForceIncrementalValidation) ? true : false;
								boolean doIncremental = host.timeInterval != null
										&& (valueForceIncrementalValidation == null || valueForceIncrementalValidation.isEmpty())
										? true : forceIncremental;

										// For example index 10 and database 12 queue the type for
										// id-level comparison.
										if (dbCount != indexCount || doIncremental) {
											objTypesToCheckInDB.add(typeName);
										}
					}
				}

				// if time range is added, then
				// 1) there is new type  created - there will be an entry in dbTypecountmap, but no entry in indextypemap
				// 2) new objects are added to existing types. But the 1st if condition check counts match or not.
				// So, handle scenario1
				if(host.timeInterval != null) {
					// With a time interval, types that have a database count but were not seen in
					// the index are reported and queued too.
					Set<String> objectsnotinIndex = new HashSet<>();
					objectsnotinIndex.addAll(typeCountmap.keySet());
					objectsnotinIndex.removeAll(indexTypes);

					for (String objecttype : objectsnotinIndex) {
						host.outputCountsWriter
						.write(objecttype + " = type not found in Index ; " + typeCountmap.get(objecttype) + "\n");
					}
					objTypesToCheckInDB.addAll(objectsnotinIndex);
				}
			} else if((ad == null || ad.length == 0) && host.timeInterval != null) {
				//query returns 0 hits, business case: new changes added of new type
				objTypesToCheckInDB.addAll(typeCountmap.keySet());
				for (String objecttype : typeCountmap.keySet()) {
					host.outputCountsWriter
					.write(objecttype + " = type not found in Index ; " + typeCountmap.get(objecttype) + "\n");
				}
			} else {
				// No counts came back and no time interval is set, so only a warning is written
				// and nothing is queued for this host.
				host.outputCountsWriter.write(
						"WARNING: Query returned no counts from the index for " + typeRefinement + "\n");
			}
		}
		// typeCountmap holds database counts gathered over all hosts, while each host keeps its
		// own index counts.
		return validateDBObjectsMissingInIndex(context, config, createdHosts, objTypesToCheckInDB, typeCountmap,
				vaultExpr, isBO, executor);
	}

	/**
	 * For each queued type with a database count, finds the first host whose index count differs,
	 * or any host when comparison is forced, then builds index caches for all hosts and submits
	 * one database task. The break keeps it to one task per type even when several hosts differ. A
	 * type missing from a host's map compares as unequal, because Integer.equals(null) is false.
	 */
	private static List<Future<Long>> validateDBObjectsMissingInIndex(Context context, Config config,
			List<ValidateCVHost> createdHosts, Set<String> objTypesToCheckInDB, Map<String, Integer> typeCountmap,
			String vaultExpr, boolean isBO, ExecutorService executor) throws Exception {

		List<Future<Long>> lstFuture = new ArrayList<>();
		String valueForceIncrementalValidation = System.getenv(MX_VALIDATE_FORCE_OBJECT_VALIDATIONS);
		boolean forceIncremental = valueForceIncrementalValidation != null
				&& "true".equalsIgnoreCase(valueForceIncrementalValidation) ? true : false;
				for (String objectsnotinIndex : objTypesToCheckInDB) {
					Integer dbCountValue = typeCountmap.get(objectsnotinIndex);
					if(dbCountValue != null && dbCountValue >= 0) {
						int dbCount = dbCountValue;

						for (ValidateCVHost host : createdHosts) {
							if (!Integer.valueOf(dbCount).equals(host.typeIndexCountmap.get(objectsnotinIndex)) || forceIncremental) {
								// The type name is escaped again for the index query, just as it
								// was unescaped when read from the dimension.
								List<CacheBuilder> xlDatacache = checkIndex_flattened(context, config, "TYPE",
										IndexingUtils.escapeSlash(objectsnotinIndex), createdHosts, vaultExpr, isBO);

								for(Future<Long> future : validateIndexAgainstDB(context, config, "TYPE",
										objectsnotinIndex, host, createdHosts, vaultExpr, isBO, xlDatacache, executor)) {
									lstFuture.add(future);
								}
								break;
							}
						}
					}
				}
				return lstFuture;
	}

	/**
	 * Runs two index searches per host and writes the physical IDs they return to the objects log.
	 * The first nests two complex groups of mxfileinfo refinements under a group made with mode 1
	 * and lists its records as missing file data; the second combines STARTINDEX, UNCONVERTEDINDEX
	 * and ERRORINDEX (flag 1) and lists its records as possibly missing. Only the page at offset 0
	 * is read, with the page size taken from the environment.
	 */
	public static void getFileStatus(Context context, DataModelConfig config, List<ValidateCVHost> hosts, String vaultExpr) throws Exception {
		for (ValidateCVHost host : hosts) {
			XLSearch search = new XLSearch(context, Arrays.asList(host.connection), 0);
			search.validate();
			String maxValidations = System.getenv(MX_VALIDATE_MAX_FILEINDEXING_VALIDATIONS);
			if (maxValidations == null || maxValidations.isEmpty()) {
				maxValidations = "5000";
			}
			// A value of the variable that is not a number throws NumberFormatException here.
			search.setPageSize(Integer.parseInt(maxValidations));
			List<SearchRefinement> sr = new ArrayList<>();
			AttributeRefinement ar1 = new AttributeRefinement("mxfileinfo", "STARTINDEX");
			AttributeRefinement ar2 = new AttributeRefinement("mxfileinfo", "ERRORINDEX");
			AttributeRefinement ar3 = new AttributeRefinement("mxfileinfo", "UNCONVERTEDINDEX");
			AttributeRefinement ar4 = new AttributeRefinement("mxfileinfo", "ENDINDEX", 1);
			AttributeRefinement ar5 = new AttributeRefinement("mxfileinfo", "ERRORINDEX", 1);
			AttributeRefinement ar6 = new AttributeRefinement("mxfileinfo", "UNCONVERTEDINDEX", 1);
			ComplexRefinement cr1 = new ComplexRefinement(0);
			cr1.addRefinement(ar1);
			cr1.addRefinement(ar2);
			ComplexRefinement cr2 = new ComplexRefinement(0);
			cr2.addRefinement(ar1);
			cr2.addRefinement(ar4);
			cr2.addRefinement(ar5);
			cr2.addRefinement(ar6);

			ComplexRefinement cr3 = new ComplexRefinement(1);
			cr3.addRefinement(cr1);
			cr3.addRefinement(cr2);
			sr.add(cr3);

			Field vaultField = config.indexedBOField("BOVAULT");
			if (vaultField != null) {
				if (!vaultExpr.equals("*"))
					sr.add(new AttributeRefinement("BOVAULT", vaultExpr));
			}

			if (host.timeInterval != null) {
				sr.addAll(TimeInterval.getIndexSearchRefinements(context, "", host.timeInterval.getStartTime(), host.timeInterval.getEndTime()));
			}

			SearchRecord[] records = search.search(context, sr.toArray(new SearchRefinement[0]), 0).getRecords();

			if (records != null && records.length > 0) {
				boolean header = true;
				for (SearchRecord record : records) {
					if (header) {
						host.outputObjectsWriter.write("\n*** Missing FILE Data ***\n");
						header = false;
					}
					host.outputObjectsWriter.write("files for object: ");
					host.outputObjectsWriter.write(record.getPhysId());
					host.outputObjectsWriter.write(" are missing from index\n");

				}
			}

			ComplexRefinement cr4 = new ComplexRefinement(0);
			cr4.addRefinement(ar1);
			cr4.addRefinement(ar3);
			cr4.addRefinement(ar5);
			// The list is emptied for the second search, so the vault and time refinements have to
			// be added again below.
			sr.clear();
			sr.add(cr4);

			if (vaultField != null) {
				if (!vaultExpr.equals("*"))
					sr.add(new AttributeRefinement("BOVAULT", vaultExpr));
			}

			if (host.timeInterval != null) {
				sr.addAll(TimeInterval.getIndexSearchRefinements(context, "", host.timeInterval.getStartTime(), host.timeInterval.getEndTime()));
			}
			records = search.search(context, sr.toArray(new SearchRefinement[0]), 0).getRecords();

			if (records != null && records.length > 0) {
				boolean header = true;
				for (SearchRecord record : records) {
					if (header) {
						host.outputObjectsWriter.write("\n*** Could Be Missing FILE Data ***\n");
						host.outputObjectsWriter.write("\nPlease double check the index for the below business object(s). This happens if the conversion happened on the main exalead server and not the FCS converter only install.\n");
						header = false;
					}
					host.outputObjectsWriter.write("files for object: ");
					host.outputObjectsWriter.write(record.getPhysId());
					host.outputObjectsWriter.write(" may be missing from index.\n");
				}
			}
		}
	}

	/**
	 * For each host, builds a UQL query on metaName for the value, with vault, tenant, object type
	 * and time conditions, and writes the mxphid of every hit into a new cache, which is
	 * committed. The returned list keeps the order of hosts, which commitAndCompareDBs needs
	 * because it pairs cache i with host i. Any failure is rethrown as MatrixException and ends
	 * the single-type run.
	 */
	public static List<CacheBuilder> checkIndexOneType(Context context, Config config, String metaName, String value,
			List<ValidateCVHost> hosts, String strAllVaults, String strVaults, boolean isBO) throws MatrixException {

		List<CacheBuilder> indexData = new ArrayList<>();
		for (ValidateCVHost host : hosts) {
			try {
				XLSearch search = new XLSearch(context, Arrays.asList(host.connection), 0);
				search.validate();
				search.setPageSize(-1);
				StringBuilder internalQuery = new StringBuilder();
				Config config_inst = Config.getInstance(context);
				internalQuery.append(XLSearch.buildFieldReference(context, config_inst.indexedBOField(metaName).indexedAs(),
						"", value, "OR", true, true, false));

				final Field vaultField = isBO ? config_inst.indexedBOField("BOVAULT")
						: config_inst.indexedRelField("RELVAULT");
				if (vaultField != null) {
					if (!strVaults.equals("*"))
						internalQuery.append(" AND ").append(XLSearch.buildFieldReference(context, vaultField.indexedAs(), "",
								strVaults, "OR", false, false, false));
				}

				// add tenant
				internalQuery.append(" AND tenant:\"" + Config.getTenant(context) + "\"");
				internalQuery.append(" AND mxobjecttype:\"" + (isBO ? LatticeType.BUSINESSOBJECT : LatticeType.RELATIONSHIP) + "\"");


				// The time conditions are joined with AND; with only a start time this appends "
				// AND originated>=\"...\"".
				if (host.timeInterval != null) {
					if (!host.timeInterval.getStartTime().isEmpty() || !host.timeInterval.getEndTime().isEmpty()) {
						internalQuery.append(" AND ");
					}
					if (!host.timeInterval.getStartTime().isEmpty()) {
						internalQuery.append("originated>=\"" + TimeInterval.getCVQueryFormatTime(context, host.timeInterval.getStartTime()) + "\"");
					}
					if (!host.timeInterval.getStartTime().isEmpty() && !host.timeInterval.getEndTime().isEmpty()) {
						internalQuery.append(" AND ");
					}
					if (!host.timeInterval.getEndTime().isEmpty()) {
						internalQuery.append("originated<=\"" + TimeInterval.getCVQueryFormatTime(context, host.timeInterval.getEndTime()) + "\"");
					}
				}

				// Each call makes a new temporary directory, so caches for different types and
				// hosts never share files.
				Path cachePath = getCacheDir(context, "index-cache");

				CacheBuilder xlDataCacheBuilder = new CacheBuilder(cachePath.toFile());
				ICacheWriter xlDataWriter = xlDataCacheBuilder.createWriter();

				Iterator<Hit> hitItr;
				hitItr = search.execute(context, null ,internalQuery.toString(), false)._answer.getHitsIterator();

				while (hitItr.hasNext()) {
					Hit hit = hitItr.next();
					xlDataWriter.add(hit.getMeta("mxphid").getValue().toString());
				}

				// The cache is committed here and committed again by commitAndCompareDBs before it
				// is sorted.
				xlDataCacheBuilder.commit();
				host.outputCountsWriter.write(value + "\n");

				indexData.add(xlDataCacheBuilder);
			} catch (Exception ex) {
				throw new MatrixException(ex);

			}
		}
		return indexData;
	}

	/**
	 * Builds the database query for one type from the given host's time interval and group,
	 * attaches a handler that writes each page's physical IDs into a fresh database cache and
	 * compares it with indexData when the query ends, and submits the task to the executor.
	 * Lineage is looked up in the first indexed vault only. Any failure while building is rethrown
	 * as MatrixException, and the caller waits on the returned future.
	 */
	static List<Future<Long>> validateIndexAgainstDB(final Context context, final Config config, final String metaName, final String value,
			final ValidateCVHost host, List<ValidateCVHost> connections, final String strVault, final boolean isBO, final List<CacheBuilder> indexData, ExecutorService executor) 
					throws MatrixException {

		List<Future<Long>> lstFuture = new ArrayList<>();
		try {
			IndexedVault[] vaults = config.getDataModelConfig().indexedVaults();
			TimeInterval timeInterval = host.timeInterval;

			Path DB_CACHE_PATH = getCacheDir(context, "db-cache");

			final LatticeObjectIndexedType idxLineage = isBO ? DataModelConfig.validateTypesInLineage(context, vaults[0], value)[0] :
				DataModelConfig.validateRelsInLineage(context, vaults[0], value)[0];


				String vaultExpr = strVault;
				if ("*".equals(strVault)) {
					vaultExpr = Stream.of(IndexingUtils.computeIndexedVaults(context, config)).collect(Collectors.joining(","));
				}

				// The task runs with the context returned by getFrameContext, not with the
				// caller's context.
				Context mainThreadCtx = context.getFrameContext(ValidateIndexXL.class.getSimpleName());

				if (config.isMIBActive(context)) {
					mainThreadCtx.setCustomData("MX_MIB_SCOPE_ALL", "true");
				}

				CacheBuilder dbCacheBuilder = new CacheBuilder(DB_CACHE_PATH.toFile());

				// Business-object queries take the vault as a pattern, while relationship queries
				// get it through the where clause built by generateWhereExpressionREL.
				if (isBO) {
					Query validatedQuery = new Query();
					validatedQuery.setVaultPattern(vaultExpr);
					validatedQuery.setWhereExpression(generateWhereExpressionBO(value, idxLineage, false, timeInterval,
							host.collabSpaceServerGroup));

					// Build BO query task.
					BusinessObjectQueryTask.Builder bqtBuilder = new BusinessObjectQueryTask.Builder(mainThreadCtx,
							validatedQuery);
					// The handler receives all hosts together with their index caches, in the same
					// order, so one database pass is compared against every host.
					bqtBuilder.withResultHandler(new ValidateBOIDQueryResultHandler(dbCacheBuilder, indexData, connections, value));
					bqtBuilder.withSelectStmts(SELECT_STMTS);
					// The crawler's page size sets how many rows reach onNewResultPage at a time.
					bqtBuilder.withPageSize(config.getCrawlerConfig().getPageSize());

					final BusinessObjectQueryTask bqt = bqtBuilder.build();
					// Start BO task execution.
					lstFuture.add(executor.submit(bqt));
				} else {
					RelationshipQuery validatedQuery = new RelationshipQuery();
					validatedQuery.setWhereExpression(generateWhereExpressionREL(vaultExpr, value, idxLineage, false,
							timeInterval, host.collabSpaceServerGroup));

					// Build relationship query task.
					RelationshipQueryTask.Builder ctBuilder = new RelationshipQueryTask.Builder(mainThreadCtx, validatedQuery);
					ctBuilder.withResultHandler(new ValidateRelIDQueryResultHandler(dbCacheBuilder, indexData, connections, value));
					ctBuilder.withSelectStmts(SELECT_STMTS);
					ctBuilder.withPageSize(config.getCrawlerConfig().getPageSize());

					final RelationshipQueryTask ct = ctBuilder.build();

					// Start task execution.
					lstFuture.add(executor.submit(ct));
				}

		} catch (Exception ex) {
			throw new MatrixException(ex);

		}
		return lstFuture;
	}

	/**
	 * Works like checkIndexOneType but adds the project group filter, puts no vault condition in
	 * the query and writes nothing to the counts log. On an exception it logs and returns the
	 * caches built so far, which can be fewer than the hosts.
	 */
	private static List<CacheBuilder> checkIndex_flattened(Context context, Config config, String metaName, String value,
			List<ValidateCVHost> hosts, String strVaults, boolean isBO) throws MatrixException {

		List<CacheBuilder> indexData = new ArrayList<>();
		try {
			for (ValidateCVHost host : hosts) {
				XLSearch search = new XLSearch(context, Arrays.asList(host.connection), 0);
				search.validate();
				search.setPageSize(-1);
				StringBuilder internalQuery = new StringBuilder();

				DataModelConfig datamodelConfig = config.getDataModelConfig();
				internalQuery.append(XLSearch.buildFieldReference(context, datamodelConfig.indexedBOField(metaName).indexedAs(), "",
						value, "OR", true, true, false));

				final Field projectField = isBO ? datamodelConfig.indexedBOField("PROJECT")
						: datamodelConfig.indexedRelField("PROJECT");

				// A plain group is ANDed as a field reference; "!A,B" becomes " AND NOT(...)"
				// around a field reference with value "A,B" and operator "OR".
				if (!host.collabSpaceServerGroup.isEmpty()) {
					if (!host.collabSpaceServerGroup.startsWith("!")) {
						internalQuery.append(" AND ").append(XLSearch.buildFieldReference(context, projectField.indexedAs(), "",
								host.collabSpaceServerGroup,"OR", false, false, false));
					} else {
						String tempCollabSpaceServerGroup = host.collabSpaceServerGroup;
						tempCollabSpaceServerGroup = tempCollabSpaceServerGroup.replaceAll("!", "");
						if (tempCollabSpaceServerGroup != null && !tempCollabSpaceServerGroup.isEmpty()) {
							internalQuery.append(" AND NOT(");
							internalQuery.append(XLSearch.buildFieldReference(context, projectField.indexedAs(), "",
									tempCollabSpaceServerGroup, "OR", false, false, false));
							internalQuery.append(")");
						}
					}
				}

				// add tenant
				internalQuery.append(" AND tenant:\"" + Config.getTenant(context) + "\"");
				internalQuery.append(" AND mxobjecttype:\"" + (isBO ? LatticeType.BUSINESSOBJECT : LatticeType.RELATIONSHIP) + "\"");


				if (host.timeInterval != null && (!host.timeInterval.getStartTime().isEmpty() || !host.timeInterval.getEndTime().isEmpty())) {
					internalQuery.append(" AND ");
				}
				if (host.timeInterval != null && !host.timeInterval.getStartTime().isEmpty()) {
					internalQuery.append("originated>=\"" + TimeInterval.getCVQueryFormatTime(context, host.timeInterval.getStartTime()) + "\"");
				}
				if (host.timeInterval != null && !host.timeInterval.getStartTime().isEmpty() && !host.timeInterval.getEndTime().isEmpty()) {
					internalQuery.append(" AND ");
				}
				if (host.timeInterval != null && !host.timeInterval.getEndTime().isEmpty()) {
					internalQuery.append("originated<=\"" + TimeInterval.getCVQueryFormatTime(context, host.timeInterval.getEndTime()) + "\"");
				}

				Path cachePath = getCacheDir(context, "index-cache");

				CacheBuilder xlDataCacheBuilder = new CacheBuilder(cachePath.toFile());
				ICacheWriter xlDataWriter = xlDataCacheBuilder.createWriter();

				Iterator<Hit> hitItr;
				hitItr = search.execute(context, null ,internalQuery.toString(), false)._answer.getHitsIterator();

				while (hitItr.hasNext()) {
					Hit hit = hitItr.next();
					xlDataWriter.add(hit.getMeta("mxphid").getValue().toString());
				}

				// Committed before being handed on, so the comparison sees every mxphid that was
				// written.
				xlDataCacheBuilder.commit();

				indexData.add(xlDataCacheBuilder);
			}
		} catch (Exception ex) {
			Log.BLOGGER.error(Log.getTenantMarker(context), "Error during validate searchindex!", ex);
		}
		return indexData;
	}

	/**
	 * Builds one line per allowed access entry from the database ("name-or-oid entry pass" in
	 * lowercase with "any" turned into "*", followed by the list name and tenant), and a matching
	 * line per entry from every host's ACL index documents, then compares them with
	 * commitAndCompareDBs under the ACL id keys. Returns at once when the skip variable is true,
	 * and fails when the database yields no entries.
	 */
	public static void getACLStatus(Context context, Config config, List<ValidateCVHost> hosts) throws MatrixException {

		try {
			if(Boolean.valueOf(System.getenv(MX_VALIDATE_SKIP_ACL_VALIDATIONS))) {
				return;
			}

			int count = 0;
			String tenant = Config.getTenant(context);
			int nbSlices = config.getCrawlerConfig().getNBSlices();
			XLSynchronizer syncInst = new XLSynchronizer(context, config, null);
			Path DB_ACL_CACHE_PATH = getCacheDir(context,"acldb-cache");

			CacheBuilder dbAclCacheBuilder = new CacheBuilder(DB_ACL_CACHE_PATH.toFile());
			ICacheWriter aclDataWriter = dbAclCacheBuilder.createWriter();
			Reader read;
			if (Config.useNewIndexedSecurity()) {
				read = MQLCommand.runCommandStream(context, "list accesslist select $1 $2 $3 $4", "name",
						new String[] { "originated", "modified", "access.pass" });
			} else {
				read = MQLCommand.runCommandStream(context, "list accesslist select $1 $2 $3 $4", "oid",
						new String[] { "originated", "modified", "access.pass" });
			}
			BufferedReader bReader = new BufferedReader(read);
			String line;
			List<XLSynchronizer.AccessList> accessLists = new ArrayList<>();
			XLSynchronizer.AccessList list = new XLSynchronizer.AccessList();
			// The first substring found decides how a line is read: pass lines take the text after
			// the first "=" and the entry between the first "[" and "]", entries whose pass
			// contains "None" are skipped, and any line matching none of the keys starts a new
			// access list.
			while ((line = bReader.readLine()) != null) {
				if (line.indexOf("access.pass") >= 0) {
					int eq = line.indexOf("=");
					int start = line.indexOf("[");
					int end = line.indexOf("]");
					String pass = line.substring(eq + 1).trim();
					if (pass.indexOf("None") != -1) {
						continue;
					}
					String entry = line.substring(start + 1, end).trim();

					XLSynchronizer.AccessInfo info = new XLSynchronizer.AccessInfo(pass, entry);
					list.getShowAccessList().add(info);
				} else if (line.indexOf("access.readpass") >= 0) {
					int eq = line.indexOf("=");
					int start = line.indexOf("[");
					int end = line.indexOf("]");
					String readPass = line.substring(eq + 1).trim();
					if (readPass.indexOf("None") != -1) {
						continue;
					}
					String entry = line.substring(start + 1, end).trim();
					XLSynchronizer.AccessInfo info = new XLSynchronizer.AccessInfo(readPass, entry);
					list.getReadAccessList().add(info);

				} else if (line.indexOf("oid") >= 0) {
					int eq = line.indexOf("=");
					list.setOid(line.substring(eq + 1).trim());
				} else if (line.indexOf("name") >= 0) {
					int eq = line.indexOf("=");
					list.setName(line.substring(eq + 1).trim());
				} else if (line.indexOf("originated") >= 0) {
					int eq = line.indexOf("=");
					list.setOriginated(line.substring(eq + 1).trim());
				} else if (line.indexOf("modified") >= 0) {
					int eq = line.indexOf("=");
					list.setModified(line.substring(eq + 1).trim());
				} else {
					// A new header line writes out the pending list, which is then cleared, so at
					// most one list is held at a time.
					if (!accessLists.isEmpty()) {
						for (XLSynchronizer.AccessList accessList : accessLists) {
							final StringBuilder builder = new StringBuilder();
							final String uniqueId = accessList.getName() + tenant;
							String oidOrName;
							if (Config.useNewIndexedSecurity()) {
								oidOrName = accessList.getName();
							} else {
								oidOrName = accessList.getOid();
							}

							for (XLSynchronizer.AccessInfo infoPass : accessList.getShowAccessList()) {
								Document doc = new Document("holder");
								syncInst.addMetasForAccess(doc, infoPass.getEntry(), false);
								String entryId = doc.getMetaContainer().getMeta("mxentry").getValue().toString();
								String passkey = infoPass.getPass();
								// The same line is written once per slice and each copy is
								// counted; for example 2 slices and 3 entries give 6 lines and add
								// 6 to count.
								for (int deltaRank = 0; deltaRank < nbSlices; deltaRank++) {
									builder.append((oidOrName + " " + entryId + " " + passkey).toLowerCase());
									// The replacement is applied to the whole lowercased line, so
									// "any" inside a name or entry also becomes "*".
									builder.replace(0, builder.length(), builder.toString().replaceAll("any", "*"));
									// The list name plus tenant is appended after lowercasing, so
									// it keeps its case; commitAndCompareDBs later takes the text
									// between the last space and the tenant as the id to repair.
									builder.append(" " + uniqueId);
									aclDataWriter.add(builder.toString());
									builder.setLength(0);
									count++;
								}

							}

						}
						accessLists.clear();
					}
					list = new XLSynchronizer.AccessList();
					list.setName(line.substring(("accesslist").length()).trim());
					accessLists.add(list);
				}
			}
			bReader.close();
			read.close();
			//     writes the last to file
			if (!accessLists.isEmpty()) {
				for (XLSynchronizer.AccessList accessList : accessLists) {
					StringBuilder builder = new StringBuilder();
					String uniqueId = accessList.getName() + tenant;
					String oidOrName;
					if (Config.useNewIndexedSecurity()) {
						oidOrName = accessList.getName();
					} else {
						oidOrName = accessList.getOid();
					}

					for (XLSynchronizer.AccessInfo infoPass : accessList.getShowAccessList()) {
						Document doc = new Document("holder");
						syncInst.addMetasForAccess(doc, infoPass.getEntry(), false);
						String entryId = doc.getMetaContainer().getMeta("mxentry").getValue().toString();
						String passkey = infoPass.getPass();
						for (int deltaRank = 0; deltaRank < nbSlices; deltaRank++) {
							builder.append((oidOrName + " " + entryId + " " + passkey).toLowerCase());
							builder.replace(0, builder.length(), builder.toString().replaceAll("any", "*"));
							builder.append(" " + uniqueId);
							aclDataWriter.add(builder.toString());
							builder.setLength(0);
							count++;
						}

					}

				}
				accessLists.clear();
			}

			if (count == 0) {
				throw new Exception("Fetch access list did not return any "
						+ "accesslists/access.pass from the database.");
			} else {
				// Adds one fixed extra entry to the database side and counts it too, before the
				// cache is committed.
				aclDataWriter.add("1 *|*|*|*|*|*|* maybeyes " + "<0x1>" + tenant);
				count++;

				dbAclCacheBuilder.commit();

				List<CacheBuilder> listoflistAclCacheBuilders = new ArrayList<>();
				for (ValidateCVHost host : hosts) {
					int pass_count = 0;
					XLSearch search = new XLSearch(context, Arrays.asList(host.connection), 0);
					search.validate();
					search.setPageSize(-1);
					StringBuilder querybuilder = new StringBuilder();
					querybuilder.append("tenant");
					querybuilder.append(":\"");
					querybuilder.append(tenant);
					querybuilder.append("\" AND ");
					querybuilder.append(AvailableService.getUQLQueryForService(AvailableService.Service.ALL_ACL));

					Path CV_ACL_CACHE_PATH = getCacheDir(context,"aclindex-cache");
					CacheBuilder cvAclCacheBuilder = new CacheBuilder(CV_ACL_CACHE_PATH.toFile());
					XLSearch.XLSearchAnswer xlA = search.execute(context,  null, querybuilder.toString(), true);

					if(xlA ==  null || xlA._answer == null) {
						throw new MatrixException("CV Query did not return any acls: " + querybuilder.toString());
					}

					ICacheWriter aclIndexWriter = cvAclCacheBuilder.createWriter();
					Iterator<Hit> hitItr = xlA._answer.getHitsIterator();
					while (hitItr.hasNext()) {
						Hit hit = hitItr.next();
						if(hit.getMeta("mxpass") == null) {
							continue;
						}

						// Takes the URL after the "eno:acl:" prefix and drops the last "/slice"
						// part, so "eno:acl:abc/s1" gives "abc".
						String handle = hit.getUrl().substring("eno:acl:".length());
						// remove /sliceName from hande
						String accessSerialnumber = handle.substring(0, handle.lastIndexOf("/"));
						final String oid = hit.getMeta("mxov").getValue().toString();
						String passkey = hit.getMeta("mxpass").getValue().toString();

						Meta entryidMeta = hit.getMeta("mxentry");
						if(entryidMeta == null) {
							continue;
						}
						List<MetaValue> entryidList = entryidMeta.getValues();

						// Entries whose availability has no "aclfts" value get a "Local" suffix on
						// the pass, which lowercasing turns into "local".
						boolean availabilityFlag = false;
						List<MetaValue> availability = hit.getMeta("availability").getValues();
						for (MetaValue metaValue : availability) {
							if (metaValue != null && "aclfts".contentEquals(metaValue.toString())) {
								availabilityFlag = true;
							}
						}
						if (!availabilityFlag) {
							passkey = passkey + "Local";
						}
						for (MetaValue entryid : entryidList) {
							final String attr_value = entryid.toString();
							// Empty entry ids are skipped and not counted.
							if (!"".equals(attr_value)) {
								aclIndexWriter.add((oid + " " + attr_value + " " + passkey).toLowerCase().replaceAll("any", "*") + " " + accessSerialnumber);
								pass_count++;
							}
						}
					}
					cvAclCacheBuilder.commit();
					listoflistAclCacheBuilders.add(cvAclCacheBuilder);
					// The database figure includes the slice copies and the fixed extra entry, so
					// it can exceed the number of distinct access lists.
					host.outputCountsWriter.write("ACL(access.pass counts) = " + pass_count + " ; " + count + "\n");

				}
				// The tenant is passed so the comparison can cut the access-list identifier out of
				// each line.
				commitAndCompareDBs(hosts, dbAclCacheBuilder, listoflistAclCacheBuilders, tenant, CONST_ACL_REPAIR_IDS, CONST_ACL_DELETE_IDS, "acl", false);
			}
		} catch (Exception ex) {
			throw new MatrixException(ex);
		} finally {
			// Runs even after a failure, so ACL ids and counts already written reach disk; a flush
			// IOException is rethrown as MatrixException.
			try {
				for (ValidateCVHost host : hosts) {
					host.getValidateIdsFileManager().get(CONST_ACL_REPAIR_IDS).flush();
					host.getValidateIdsFileManager().get(CONST_ACL_DELETE_IDS).flush();
					host.outputCountsWriter.flush();
				}
			} catch (IOException e1) {
				throw new MatrixException(e1);
			}
			try {
				for (ValidateCVHost host : hosts) {
					host.outputObjectsWriter.flush();
				}
			} catch (IOException e1) {
				throw new MatrixException(e1);
			}
		}
	}

	/**
	 * Uses MX_FLASH_PATH when it is set, otherwise MX_BOS_ROOT directly followed by
	 * MX_BOS_WORKSPACE with no separator added, and creates a new uniquely named temporary
	 * directory there with the given prefix on each call.
	 */
	private static Path getCacheDir(Context context, String folderPrefix) throws Exception {
		String folderPath = Environment.getValue(context, "MX_FLASH_PATH");
		if( folderPath.length() == 0 ) {
			folderPath = Environment.getValue(context, "MX_BOS_ROOT") + Environment.getValue(context, "MX_BOS_WORKSPACE");
		}

		return Files.createTempDirectory(Paths.get(folderPath), folderPrefix);
	}

	/**
	 * Builds "type ~~ const'T'" and ANDs it with the type's policy and state exclusions, the time
	 * range and the project group condition, skipping empty parts through combine. For example
	 * type Part, no indexed type, no interval and group A give "(type ~~ const'Part' AND 'project'
	 * == 'A')". A "!A,B" group becomes "!('project' == 'A'||'project' == 'B')".
	 */
	private static final String generateWhereExpressionBO(final String type, final LatticeObjectIndexedType idxType, final boolean global, 
			TimeInterval timeInterval, String collabSpaceServerGroup) {
		String subQuery2;
		String exprType = "type ~~ const'" + type + "'";
		StringBuilder builder = new StringBuilder();
		String projectField = "project";
		String tempCollabSpaceServerGroup = "";
		// The lineage entry must be a BOIndexedType, or this cast throws ClassCastException.
		BOIndexedType selectedType = idxType != null ? (BOIndexedType) idxType : null;
		if(selectedType!=null){
			// The PROJECT field's selectable replaces the default "project" in the group
			// condition.
			Field field1=selectedType.getField("PROJECT");
			if(field1!=null){
				projectField=field1.getSelectable();
			}
			// Policy exclusions and state exclusions are each built by
			// generateSingleWhereExpression and then joined by combine.
			subQuery2 = combine(isNullOrEmpty(selectedType.getExcludePolicies()) ? "" : generateSingleWhereExpression(selectedType.getExcludePolicies(), "policy.name", global),
					isNullOrEmpty(selectedType.getExcludeStates()) ? "" : generateSingleWhereExpression(selectedType.getExcludeStates(), "current", global), global);
		} else {
			subQuery2="";
		}

		builder.append(subQuery2);
		if(timeInterval != null) {
			String originatedFormat = TimeInterval.buildDBSearchRefinements("",timeInterval.getStartTime(), timeInterval.getEndTime());
			builder.replace(0, builder.length(), combine(builder.toString(), originatedFormat, global));
		}

		if (!collabSpaceServerGroup.isEmpty()) {
			String temStringWhereExpr = "";
			if(!collabSpaceServerGroup.startsWith("!")) {
				temStringWhereExpr = "'" + projectField + "' == '" + collabSpaceServerGroup + "'";
			} else {
				tempCollabSpaceServerGroup = collabSpaceServerGroup;
				tempCollabSpaceServerGroup = tempCollabSpaceServerGroup.replaceAll("!", "");
				String[] arrCollabSpaceServerGroup = tempCollabSpaceServerGroup.split(",");
				if (arrCollabSpaceServerGroup != null && arrCollabSpaceServerGroup.length > 0) {
					boolean first = true;
					temStringWhereExpr += "!(";
					for (String collabSpaceG : arrCollabSpaceServerGroup) {
						if (!first) {
							temStringWhereExpr += "||";
						}
						temStringWhereExpr += "'" + projectField + "' == '" + collabSpaceG + "'";
						first = false;
					}
					temStringWhereExpr+= ")";
				}
			}
			if(!temStringWhereExpr.isEmpty()) {
				builder.replace(0, builder.length(), combine(builder.toString(), temStringWhereExpr, global));
			}
		}

		StringBuilder cr = new StringBuilder();
		cr.append(combine(exprType, builder.toString(), global));

		return cr.toString();
	}
	/**
	 * Same structure as generateWhereExpressionBO for relationships, without policy or state
	 * exclusions. It adds a deleted-status exclusion only for "CAD SubComponent", and a from.vault
	 * condition only when vaultExpr has no comma; for example "v1" adds "from.vault=='v1'", while
	 * "v1,v2" leaves the vault out of the query.
	 */
	private static String generateWhereExpressionREL(final String vaultExpr, final String relType, final LatticeObjectIndexedType idxType, final boolean global, 
			TimeInterval timeInterval, String collabSpaceServerGroup) {

		StringBuilder subQuery2Builder = new StringBuilder();

		String exprType = "type ~~ const'" + relType + "'";
		String projectField = "project";
		String tempCollabSpaceServerGroup = "";

		final RelIndexedType type1 = idxType != null ? (RelIndexedType) idxType : null;

		if(type1!=null){
			Field field1 = type1.getField("PROJECT");
			if (field1 != null) {
				projectField = field1.getSelectable();
			}
		}

		if(relType.equals("CAD SubComponent")){
			subQuery2Builder.replace(0, subQuery2Builder.length(), combine(subQuery2Builder.toString(), "attribute[Relationship Modification Status in Matrix].value!='deleted'" ,global)) ;
		}

		if(vaultExpr.indexOf(",")== -1){
			subQuery2Builder.replace(0, subQuery2Builder.length(), combine(subQuery2Builder.toString(), "from.vault=='" + vaultExpr + "'" , global));
		}

		if(timeInterval != null) {
			String originatedFormat = TimeInterval.buildDBSearchRefinements("",timeInterval.getStartTime(), timeInterval.getEndTime());
			subQuery2Builder.replace(0, subQuery2Builder.length(), combine(subQuery2Builder.toString(), originatedFormat, global));
		}

		if (!collabSpaceServerGroup.isEmpty()) {
			String temStringWhereExpr = "";
			if(!collabSpaceServerGroup.startsWith("!")) {
				temStringWhereExpr = "'" + projectField + "' == '" + collabSpaceServerGroup + "'";
			} else {
				tempCollabSpaceServerGroup = collabSpaceServerGroup;
				tempCollabSpaceServerGroup = tempCollabSpaceServerGroup.replaceAll("!", "");
				String[] arrCollabSpaceServerGroup = tempCollabSpaceServerGroup.split(",");
				if (arrCollabSpaceServerGroup != null && arrCollabSpaceServerGroup.length > 0) {
					boolean first = true;
					temStringWhereExpr += "!(";
					for (String collabSpaceG : arrCollabSpaceServerGroup) {
						if (!first) {
							temStringWhereExpr += "||";
						}
						temStringWhereExpr += "'" + projectField + "' == '" + collabSpaceG + "'";
						first = false;
					}
					temStringWhereExpr+= ")";
				}
			}
			if(!temStringWhereExpr.isEmpty()) {
				subQuery2Builder.replace(0, subQuery2Builder.length(), combine(subQuery2Builder.toString(), temStringWhereExpr, global));
			}
		}

		StringBuilder CompleteQueryBuilder = new StringBuilder();
		CompleteQueryBuilder.append(combine(exprType, subQuery2Builder.toString(), global));

		return CompleteQueryBuilder.toString();
	}

	/**
	 * Splits a comma list into one clause per value, with !~~ joined by AND in non-global mode and
	 * ~~ joined by OR in global mode. For example "P1,P2" on policy.name, non-global, gives "( ( (
	 * policy.name !~~ const'P1') ) AND ( ( policy.name !~~ const'P2') ) )". Values are not
	 * trimmed, so a space after a comma stays in the value.
	 */
	private static final String generateSingleWhereExpression(final String arg, final String attrib, final boolean global) {
		String result = "";
		StringBuffer sb = new StringBuffer();
		if (arg != null && !arg.isEmpty()) {
			final String[] excluded = arg.split(",");
			sb.append("(");
			for (int i = 0; i < excluded.length; i++) {
				if(global){
					sb.append(" ( ( " + attrib + " ~~ const'");
				}else{
					sb.append(" ( ( " + attrib + " !~~ const'");
				}
				sb.append(excluded[i]);
				sb.append("') ) ");
				if (i < excluded.length - 1) {
					if(global){
						sb.append("OR");
					}else{
						sb.append("AND");
					}
				}
			}
			sb.append(")");
			result = sb.toString();
		}
		return result;
	}

	/**
	 * Both parts non-empty gives "(a AND b)", or "(a OR b)" in global mode; otherwise the
	 * non-empty part, or "" when both are empty.
	 */
	private static final String combine(final String first, final String second, boolean global) {
		String result = "";
		if (!first.isEmpty() && !second.isEmpty()) {
			if (global) {
				result = "(" + first + " OR " + second + ")";
			} else {
				result = "(" + first + " AND " + second + ")";
			}
		} else if (!first.isEmpty()) {
			result = first;
		} else if (!second.isEmpty()) {
			result = second;
		}
		return result;
	}
	private static final boolean isNullOrEmpty(String value) {
		boolean ret = false;
		if(value == null || value.isEmpty()) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Receives the database query's pages for one business-object type, writing each physicalid
	 * into the database cache through a writer made on the first page, and runs the BO comparison
	 * against every host when the query ends.
	 */
	private static final class ValidateBOIDQueryResultHandler implements
	IResultHandler<matrix.db.BusinessObjectWithSelectList> {
		private ICacheWriter cacheWriter;
		final CacheBuilder dbcache;
		final List<CacheBuilder> indexcaches;
		final String type;
		private List<ValidateCVHost> connections;

		public ValidateBOIDQueryResultHandler(CacheBuilder dbcache, List<CacheBuilder> indexcaches,
				List<ValidateCVHost> hosts, String type) {
			super();
			this.dbcache = dbcache;
			this.indexcaches = indexcaches;
			this.connections = hosts;
			this.type = type;
		}

		@Override
		public void onNewResultPage(Context ctx, BusinessObjectWithSelectList lst) throws Exception {

			if (cacheWriter == null) {
				cacheWriter = dbcache.createWriter();
			}

			// An id that fails to be written is logged and left out, so it can later show up as
			// deleted from the database for hosts that index it.
			lst.forEach(match -> {
				String physicalID = match.getSelectData("physicalid");
				try {
					cacheWriter.add(physicalID);
				} catch (Exception e) {
					Log.BLOGGER.error(Log.getTenantMarker(ctx), "Error during validate searchindex of businessobjects: {}", e);
				}
			});
		}

		public void onEnd(long totalCount) throws Exception {
			// An empty tenant is passed because the ACL text cutting is not used for objects; isBo
			// true selects the business-object header.
			commitAndCompareDBs(connections, dbcache, indexcaches, "", CONST_BO_REPAIR_IDS, CONST_BO_DELETE_IDS, type, true);
		}
	}

	/**
	 * Relationship version of the business-object handler; it writes its results under the CO
	 * repair and delete keys.
	 */
	private static final class ValidateRelIDQueryResultHandler
	implements IResultHandler<RelationshipWithSelectList> {
		private ICacheWriter cacheWriter;
		final CacheBuilder dbCache;
		final List<CacheBuilder> indexcaches;
		final String type;
		private List<ValidateCVHost> connections;

		public ValidateRelIDQueryResultHandler(CacheBuilder dbCache, List<CacheBuilder> indexcaches,
				List<ValidateCVHost> connections, String type) {
			super();
			this.dbCache = dbCache;
			this.indexcaches = indexcaches;
			this.connections = connections;
			this.type = type;
		}

		@Override
		public void onNewResultPage(Context ctx, RelationshipWithSelectList lst)
				throws Exception {

			if (cacheWriter == null) {
				cacheWriter = dbCache.createWriter();
			}

			lst.forEach(match -> {
				String physicalID = match.getSelectData("physicalid");
				try {
					cacheWriter.add(physicalID);
				} catch (Exception e) {
					Log.BLOGGER.error(Log.getTenantMarker(ctx), "Error during validate searchindex of {} businessobjects: {}", this.type, e);
				}
			});

		}

		public void onEnd(long totalCount) throws Exception {
			commitAndCompareDBs(connections, dbCache, indexcaches, "", CONST_CO_REPAIR_IDS, CONST_CO_DELETE_IDS, type, false);
		}
	}
	/**
	 * Being static synchronized, it serializes comparisons finished by different pool threads,
	 * which write to the same host writers and id files. Both caches are sorted, and each database
	 * id is merged against a pending index line: smaller means missing from the index, equal means
	 * matched, larger means the index line was deleted from the database. For example database [a,
	 * c] against index [b, c]: a < b gives a as missing, then c > b gives b as deleted, then c = c
	 * matches.
	 */
	private synchronized static void commitAndCompareDBs(List<ValidateCVHost> hosts, CacheBuilder dbcache,
			List<CacheBuilder> indexcaches, String tenant, String repairIdMapKey, String deleteKey, String type, boolean isBo) throws Exception {
		String acpb;
		long startTime = System.currentTimeMillis();
		dbcache.commit();
		for (ValidateCVHost host : hosts) {
			// The access-list header is written on every ACL call, while the business-object and
			// relationship headers appear once per host, guarded by firsttype and firstrel.
			if ("acl".equals(type)) {
				host.outputObjectsWriter.write("ACCESSLISTS: \n");
			} else if (isBo) {
				if (host.firsttype) {
					host.outputObjectsWriter.write("BUSINESSOBJECT TYPES:\n");
					host.firsttype = false;
				}
			} else if (host.firstrel) {
				host.outputObjectsWriter.write("RELATIONSHIP TYPES: \n");
				host.firstrel = false;
			}
			if (!"acl".equals(type)) {
				host.outputObjectsWriter.write(type + "\n");
			}

		}
		for (int index = 0; index < indexcaches.size(); index++) {
			CacheBuilder indexCache = indexcaches.get(index);
			indexCache.commit();
			// Index cache i is paired with hosts.get(i), so the cache list and hosts must stay in
			// the same order; the database cache is sorted and read again for each host.
			CacheReaderIterator indexReader = new CacheReaderIterator(indexCache.sort());
			CacheReaderIterator dbReader = new CacheReaderIterator(dbcache.sort());
			String line = null;
			String attendantVault = null;
			String dbIdAttendantVault = null;
			ValidateCVHost host = hosts.get(index);

			while (dbReader.hasNext()) {
				String dbId = dbReader.next();
				if ("acl".equals(type)) {
					// For ACL lines the id to repair is the text from the last space up to the
					// tenant; for example "x e p acl1T" with tenant "T" gives " acl1", with the
					// leading space kept. For other types it stays null and the whole id is used.
					String temp = dbId.substring(dbId.lastIndexOf(" "));
					dbIdAttendantVault = temp.substring(0, temp.indexOf(tenant));
				}

				if (line != null) {
					int diff = dbId.compareTo(line);
					if (diff < 0) {
						// objects Missing in index. Add to repairIdMapKey map.
						host.getValidateIdsFileManager().get(repairIdMapKey).addIdToFile((dbIdAttendantVault != null && !dbIdAttendantVault.isEmpty() ? dbIdAttendantVault : dbId));
						host.outputObjectsWriter.write(dbId);
						host.outputObjectsWriter.write(" is missing from index\n");
						// The pending index line is kept, because a smaller database id says
						// nothing about it yet.
						continue;

					} else if (diff == 0) {
						line = null;
						continue;
					//line.compareTo(dbId) > 0
					} else {
						host.getValidateIdsFileManager().get(deleteKey).addIdToFile((attendantVault != null && !attendantVault.isEmpty() ? attendantVault : line));
						host.outputObjectsWriter.write(line);
						host.outputObjectsWriter.write(" was deleted from database\n");
						line = null;
					}
				}

				if (indexReader.hasNext()) {
					line = null;
					while ((line == null) && indexReader.hasNext()) {
						line = indexReader.next();
						if ("acl".equals(type)) {
							String temp = line.substring(line.lastIndexOf(" "));
							attendantVault = temp.substring(0, temp.indexOf(tenant));
						}
						int diff = dbId.compareTo(line);
						if (diff < 0) {
							host.getValidateIdsFileManager().get(repairIdMapKey).addIdToFile((dbIdAttendantVault != null && !dbIdAttendantVault.isEmpty() ? dbIdAttendantVault : dbId));
							host.outputObjectsWriter.write(dbId);
							host.outputObjectsWriter.write(" is missing from index\n");
							break;

						} else if (diff == 0) {
							line = null;
							break;
						}
						//line.compareTo(dbId) > 0
						else {
							host.getValidateIdsFileManager().get(deleteKey).addIdToFile((attendantVault != null && !attendantVault.isEmpty() ? attendantVault : line));
							host.outputObjectsWriter.write(line);
							host.outputObjectsWriter.write(" was deleted from database\n");
							line = null;
							// Once the index runs out right after a deletion, the current database
							// id can no longer be matched, so it is reported as missing here.
							if (!indexReader.hasNext()) {
								host.getValidateIdsFileManager().get(repairIdMapKey).addIdToFile((dbIdAttendantVault != null && !dbIdAttendantVault.isEmpty() ? dbIdAttendantVault : dbId));
								host.outputObjectsWriter.write(dbId);
								host.outputObjectsWriter.write(" is missing from index\n");
							}
						}
					}
				} else {
					// Index exhausted: every remaining database id is missing from it.
					host.getValidateIdsFileManager().get(repairIdMapKey).addIdToFile((dbIdAttendantVault != null && !dbIdAttendantVault.isEmpty() ? dbIdAttendantVault : dbId));
					host.outputObjectsWriter.write(dbId);
					host.outputObjectsWriter.write(" is missing from index\n");
				}
			}
			// An index line still pending when the database ids run out has no match left, so it
			// is reported as deleted.
			if(line != null) {
				host.getValidateIdsFileManager().get(deleteKey).addIdToFile((attendantVault != null && !attendantVault.isEmpty() ? attendantVault : line));
				host.outputObjectsWriter.write(line);
				host.outputObjectsWriter.write(" was deleted from database\n");
				line = null;
			}
			// Whatever is left in the index after the merge is deleted from the database.
			while(indexReader.hasNext()) {
				line = indexReader.next();
				if ("acl".equals(type)) {
					String temp = line.substring(line.lastIndexOf(" "));
					attendantVault = temp.substring(0, temp.indexOf(tenant));
				}
				host.getValidateIdsFileManager().get(deleteKey).addIdToFile((attendantVault != null && !attendantVault.isEmpty() ? attendantVault : line));
				host.outputObjectsWriter.write(line);
				host.outputObjectsWriter.write(" was deleted from database\n");
			}
			host.outputObjectsWriter.flush();
			host.getValidateIdsFileManager().get(repairIdMapKey).flush();
			host.getValidateIdsFileManager().get(deleteKey).flush();
			// Each index cache is cleared after its host is done, and the shared database cache
			// only after all hosts.
			indexCache.clear();
		}
		dbcache.clear();
		// The timing is measured only when OLOGGER debug is on, but it is written to BLOGGER at
		// info level.
		if (Log.OLOGGER.isDebugEnabled()) {
			acpb = "time to compare " + type + " : " + (System.currentTimeMillis() - startTime);
			Log.BLOGGER.info(Log.getTenantMarker(), acpb);
		}

	}

	/**
	 * Writes every file in the map into validate_<id>.zip under its key name, copying 1024 bytes
	 * at a time. The finally block deletes every source file whether or not zipping worked, and a
	 * null zip stream means no entries are written but the files are still deleted.
	 */
	public static void createValidateZip(Context ctx, final String id, final Map<String, String> validateFilesMap) {
		try {

			java.io.File zipFile = IndexingUtils.createFile(ctx, "sxi", "validate", "validate_" + id + ".zip");
			try (java.util.zip.ZipOutputStream zos = IndexingUtils.createZipOutputStream(zipFile)) {
				if(zos != null) {
					for(final String validationResultfileName : validateFilesMap.keySet()) {
						zos.putNextEntry(new ZipEntry(validationResultfileName));
						Path filePath = Paths.get(validateFilesMap.get(validationResultfileName));
						try (FileInputStream fis = new FileInputStream(filePath.toFile())) {

							byte[] buf = new byte[1024];
							int n = 0;
							while ((n = fis.read(buf)) != -1) {
								zos.write(buf, 0 ,n);
							}
						}
						zos.closeEntry();
					}
				}
			} catch (IOException e) {
				Log.OLOGGER.error(Log.getTenantMarker(ctx), "Error during validate searchindex while building the validate zip file: {}", e);
			} finally {
				for(final String validationResultfileName : validateFilesMap.keySet()) {
					try {
						Files.deleteIfExists(Paths.get(validateFilesMap.get(validationResultfileName)));
					} catch (IOException e) {
						Log.OLOGGER.error(Log.getTenantMarker(ctx), "Error during validate searchindex while cleaning up validate files: {}", e);
					}
				}
			}
		} catch (MatrixException |IOException e) {
			Log.OLOGGER.error(Log.getTenantMarker(ctx), "Error during validate searchindex while building the validate zip file: {}", e);
		}
	}

	public static void writeIdsToRepairScripts(List<ValidateCVHost> hostList, boolean isBO) throws IOException {
		writeIdsToRepairScripts(hostList, isBO, false);
	}

	/**
	 * For each host, writes a repair list and then a delete list into the Tcl script, each framed
	 * by start and end markers and filled with " id" for every line read from the matching
	 * temporary file. For example a repair file holding id1 and id2 gives " id1 id2" after the
	 * list start. Reading starts where the last read stopped, so ids already written out are not
	 * repeated.
	 */
	public static void writeIdsToRepairScripts(List<ValidateCVHost> hostList, boolean isBO, boolean isAcl) throws IOException {
		for(ValidateCVHost host : hostList) {
			IndexRepairer indexRepairTcl = host.indexRepairer;
			indexRepairTcl.write(isAcl ? indexRepairTcl.buildAclProcListStart(false) : indexRepairTcl.buildBORelProcListStart(isBO, false));
			String indexId = null;
			for(ValidateIdsFileReaderWriter idsFileReaderWriter : Arrays.asList(host.getValidateIdsFileManager().get(isAcl ? CONST_ACL_REPAIR_IDS : isBO ? CONST_BO_REPAIR_IDS : CONST_CO_REPAIR_IDS))) {
				while ((indexId = idsFileReaderWriter.readIdFromFile()) != null) {
					indexRepairTcl.write(" " + indexId);
				}
			}
			indexRepairTcl.write(indexRepairTcl.buildBORelProcListEnd());
			indexRepairTcl.write(isAcl ? indexRepairTcl.buildAclProcListStart(true) : indexRepairTcl.buildBORelProcListStart(isBO, true));
			for(ValidateIdsFileReaderWriter idsFileReaderWriter : Arrays.asList(host.getValidateIdsFileManager().get(isAcl ? CONST_ACL_DELETE_IDS : isBO ? CONST_BO_DELETE_IDS : CONST_CO_DELETE_IDS))) {
				while ((indexId = idsFileReaderWriter.readIdFromFile()) != null) {
					indexRepairTcl.write(" " + indexId);
				}
			}
			indexRepairTcl.write(indexRepairTcl.buildBORelProcListEnd());
		}
	}

	/**
	 * Start and end times as strings; an empty string leaves that side of the range open.
	 */
	public static class TimeInterval {
		private String startTime;
		private String endTime;

		public TimeInterval(String startTime, String endTime) {
			this.startTime = startTime;
			this.endTime = endTime;
		}

		public String getStartTime() {
			return startTime;
		}

		public void setStartTime(String startTime) {
			this.startTime = startTime;
		}

		public String getEndTime() {
			return endTime;
		}

		public void setEndTime(String endTime) {
			this.endTime = endTime;
		}

		@Override
		public String toString() {
			return "TimeInterval [startTime=" + startTime + ", endTime=" + endTime + "]";
		}

		/**
		 * For example ("", s, e) gives "(originated>='s' AND originated<='e')"; a null or empty
		 * attribute means originated.
		 */
		public static String buildDBSearchRefinements(String attribute, String startTime, String endTime) {
			if(attribute == null || attribute.isEmpty()) {
				attribute = "originated";
			}

			boolean andRequired = !startTime.isEmpty() && !endTime.isEmpty();
			StringBuilder builder = new StringBuilder();
			builder.append("(");
			if(!startTime.isEmpty()) {
				builder.append(attribute.toLowerCase()).append(">='").append(startTime).append("'");
			}
			if(andRequired) {
				builder.append(" AND ");
			}
			if(!endTime.isEmpty()) {
				builder.append(attribute.toLowerCase()).append("<='").append(endTime).append("'");
			}
			builder.append(")");
			return builder.toString();
		}

		/**
		 * Converts the time to GMT with the MX normal date format, then returns its Unix timestamp
		 * as text; a MatrixException is rethrown unchecked.
		 */
		public static String getCVFormatTime(Context ctx, String time) {
			String result = "";
			String gmtTime = null;
			try {
				SimpleDateFormat mxNormalFomatter = IndexingUtils.initMxNormalDateFormat(ctx);
				gmtTime = IndexingUtils.toGMT(mxNormalFomatter, mxNormalFomatter, time);
				return Long.toString(IndexingUtils.getUnixTimeStampFromLocalTime(ctx, gmtTime));
			} catch (MatrixException e) {
				throw new RuntimeException(e);
			}
		}

		public static String getCVQueryFormatTime(Context ctx, String time) {
			String result = "";
			try {
				return IndexingUtils.mxNormalFormatToCVQueryDate(ctx, time);
			} catch (MatrixException e) {
				Log.OLOGGER.error(Log.getTenantMarker(ctx), "Error during validate searchindex while converting date: {}", time, e);
				throw new RuntimeException(e);
			}
		}

		/**
		 * An empty attribute or "originated" selects originated, and anything else selects
		 * modified. Each given bound adds one complex refinement, made with mode 1, holding two
		 * refinements on the same timestamp: codes 0 and 2 for the start, codes 0 and 3 for the
		 * end.
		 */
		public static List<SearchRefinement> getIndexSearchRefinements(Context ctx, String attribute, String startTime, String endTime) throws MatrixException {
			String attributeModifedOriginated = (!attribute.equalsIgnoreCase("ORIGINATED") && !attribute.isEmpty()) ? "modified" : "originated";
			List<SearchRefinement> sr = new ArrayList<>();
			if (!startTime.isEmpty()) {
				ComplexRefinement cr1 = new ComplexRefinement(1);
				AttributeRefinement ar1 = new AttributeRefinement(attributeModifedOriginated,
						getCVFormatTime(ctx, startTime), 0);
				AttributeRefinement ar2 = new AttributeRefinement(attributeModifedOriginated,
						getCVFormatTime(ctx, startTime), 2);
				cr1.addRefinement(ar1);
				cr1.addRefinement(ar2);
				sr.add(cr1);
			}

			if (!endTime.isEmpty()) {
				ComplexRefinement cr1 = new ComplexRefinement(1);
				AttributeRefinement ar1 = new AttributeRefinement(attributeModifedOriginated,
						getCVFormatTime(ctx, endTime), 0);
				AttributeRefinement ar3 = new AttributeRefinement(attributeModifedOriginated,
						getCVFormatTime(ctx, endTime), 3);
				cr1.addRefinement(ar1);
				cr1.addRefinement(ar3);
				sr.add(cr1);
			}

			return sr;
		}
	}

	/**
	 * Holds one search host's connection, its output writers and repair script, its temporary id
	 * files, its index count per type, and its collabspace group filter; all validation steps
	 * write through these.
	 */
	public static class ValidateCVHost {
		final private Connection connection;
		final private OutputStreamWriter outputCountsWriter;
		final private OutputStreamWriter outputObjectsWriter;
		final private IndexRepairer indexRepairer;

		final private TimeInterval timeInterval;
		final private Map<String, ValidateIdsFileReaderWriter> validateIdsFileManager;

		final private Map<String, Integer> typeIndexCountmap;
		/**
		 * Start as true and are cleared by commitAndCompareDBs after the first business-object or
		 * relationship header is written for this host.
		 */
		private boolean firsttype;
		private boolean firstrel;
		/**
		 * Either empty for no filter, a single group name, or "!" followed by a comma list of
		 * groups to exclude.
		 */
		private final String collabSpaceServerGroup;

		public ValidateCVHost(final Connection connection, final AttributeDimension dimension, final OutputStreamWriter outputCountsWriter,
				final OutputStreamWriter outputObjectsWriter, final IndexRepairer indexRepairer,
				TimeInterval timeInterval, final Map<String, ValidateIdsFileReaderWriter> validateIdsFileManager, final String collabSpaceServerGroup) {
			super();
			this.connection = connection;
			this.outputCountsWriter = outputCountsWriter;
			this.outputObjectsWriter = outputObjectsWriter;
			this.indexRepairer = indexRepairer;

			this.timeInterval = timeInterval;
			this.typeIndexCountmap = new HashMap<>();
			firsttype = true;
			firstrel = true;
			this.validateIdsFileManager = validateIdsFileManager;
			this.collabSpaceServerGroup = collabSpaceServerGroup;
		}
		/**
		 * All temporary id files are closed before any is deleted, and the logs and script are
		 * closed before mxMain zips them.
		 */
		public void close() throws Exception {
			indexRepairer.close();
			outputCountsWriter.close();
			outputObjectsWriter.close();
			validateIdsFileManager.forEach((key, timedoutIdsFile) -> {
				timedoutIdsFile.close();
			});
			validateIdsFileManager.forEach((key, timedoutIdsFile) -> {
				timedoutIdsFile.cleanup();
			});
		}
		public Map<String, ValidateIdsFileReaderWriter> getValidateIdsFileManager() {
			return validateIdsFileManager;
		}

		public Connection getConnection() {
			return connection;
		}
	}

	/**
	 * Keeps one temporary file with both a writer and a reader open on it, so ids flushed by the
	 * comparison can later be read back by writeIdsToRepairScripts. The file name is "tmp_" +
	 * prefix + server type + timestamp + ".txt"; outside HA that gives, for example,
	 * "tmp_boRepairIds_<timestamp>.txt".
	 */
	public static class ValidateIdsFileReaderWriter implements AutoCloseable {
		private String tenant;
		private String name;
		private File file;
		private OutputStreamWriter idsWriter;
		private BufferedReader idsReader;

		/**
		 * Every id written is kept in memory so that it goes into the file at most once, across
		 * all types compared for this host.
		 */
		Set<String> idsAlreadyWritten;

		public ValidateIdsFileReaderWriter(final Context ctx, String prefix, boolean isHA, int cvHostIndex, long timeStampUnix) throws FileNotFoundException, MatrixException, IOException {
			String serverType = "_";
			if (isHA) {
				serverType = cvHostIndex == 0 ? "primary" : "secondary";
			}
			String tempFileName = "tmp_" + prefix +serverType + Long.toString(timeStampUnix)+ ".txt";
			name = prefix;
			file = IndexingUtils.createFile(ctx, "sxi", "validate", tempFileName);
			idsWriter = new OutputStreamWriter(new FileOutputStream(file));
			idsReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			idsAlreadyWritten = new HashSet<String>();
			tenant = Config.getTenant(ctx);
		}

		/**
		 * An id is recorded as written only after the write succeeds, so it can be retried after
		 * an IOException.
		 */
		public void addIdToFile(String id) {
			try {
				if (!idsAlreadyWritten.contains(id)) {
					idsWriter.write(id + "\n");
					idsAlreadyWritten.add(id);
				}
			} catch (IOException e) {
				Log.OLOGGER.error(Log.getTenantMarker(tenant), "Failed to write id: {} to the list of {} Ids!", id, name, e);
			}
		}
		/**
		 * Returns null at the end of the data flushed so far, or after a logged IOException.
		 */
		public String readIdFromFile() {
			String idToRead = null;

			try {
				idToRead = idsReader.readLine();
			} catch (IOException e) {
				Log.OLOGGER.error(Log.getTenantMarker(tenant), "Failed to read an id from the list of {} Ids!", name, e);
			}

			return idToRead;
		}
		public void flush() {
			try {
				idsWriter.flush();
			} catch (IOException e) {
				Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Possible failure to write all ids to the list of {} Ids!", name, e);
			}
		}
		/**
		 * Deletes the file and logs whether deletion worked; ValidateCVHost calls it only after
		 * close.
		 */
		public void cleanup() {
			try {
				String canonicalPath = file.getCanonicalPath();
				if(file.delete()) {
					Log.BLOGGER.info(Log.getTenantMarker(tenant), "File: {} was successfully cleaned up.", canonicalPath);
				} else {
					Log.BLOGGER.warn(Log.getTenantMarker(tenant), "File: {} could not be cleaned up.", canonicalPath);
				}
			} catch (IOException e) {
				Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Could not delete the tmp validate searchindex file associated with {}", name, e);
			}
		}
		@Override
		public void close() {
			try {
				idsWriter.close();
			} catch (IOException e) {
				Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Unable to close the file writer associated with tmp validate searchindex file: {}", name);
			}
			try {
				idsReader.close();
			} catch (IOException e) {
				Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Unable to close the file reader associated with tmp validate searchindex file: {}", name);
			}

		}
	}

	/**
	 * Reads the deployment config through the first connection's management client. It keeps
	 * SearchServer roles that a SearchAPI role on the same host points to, on hosts that have an
	 * Index build group, and derives their ports from uiPort: search port is uiPort + 10, then
	 * uiPort + 11 and uiPort + 52. The index used comes from the build group's digits, so "bg2"
	 * gives target "sxist2" and takes its server groups from srcConnections.get(2). The result
	 * keeps one reachable connection per build group.
	 */
	public static Map<String, Connection> buildSearchAPIRootConnections(final Context ctx, final List<Connection> srcConnections, boolean isHa) {
		Map<String, Connection> ret = new HashMap<>();
		List<Connection> connectionsWithSearchAPI = new ArrayList<>();

		Connection masterConnection = srcConnections.get(0);
		try {
			List<Host> hosts = CVClientsCreator.newInstance(Config.getTenant(ctx))
					.makeMAMIClient(masterConnection.getHost(), masterConnection.getCfgPort(), masterConnection.isHttps())
					.getCVConfigHelper()
					.getDeploymentConfig()
					.getHost();
			for (Host host : hosts) {
				Set<String> searchAPIInternalNames = new HashSet<>();
				String buildGroup = "";
				for (Role role : host.getRole()) {
					if (role.getName().equals("SearchAPI")) {
						RoleAttribute searchpiconfig = role.getRoleAttributeByName("apiConfig");
						RoleAttribute searchServerInstance = role.getRoleAttributeByName("searchServerInstance");
						if (searchServerInstance != null && searchpiconfig != null) {
							searchAPIInternalNames.add(searchServerInstance.getValue());
						}
					}
					if (role.getName().equals("Index")) {
						buildGroup = role.getRoleAttributeByName("buildGroup").getValue();
					}
				}
				if (buildGroup.isEmpty()) {
					continue; // no Index role on this host: its search servers have no build group
				}
				for (Role role : host.getRole()) {
					if (role.getName().equals("SearchServer")) {
						RoleAttribute instanceAttribute = role.getRoleAttributeByName("instance");
						RoleAttribute uiPortAttribute = role.getRoleAttributeByName("uiPort");

						int index = Integer.parseInt(buildGroup.replaceAll("[^0-9]+", ""));
						String searchtarget = "sxist" + index;

						if (uiPortAttribute != null && instanceAttribute != null) {
							if (searchAPIInternalNames.contains(instanceAttribute.getValue())) {
								int searchApiPort = Integer.parseInt(uiPortAttribute.getValue());
								// When a localhost host's search port equals the master's, the
								// master's host name is used instead.
								final Connection hostConnection = new Connection(
										host.getHostname().toLowerCase().startsWith("localhost")
										&& searchApiPort + 10 == masterConnection.getSearchPort() ?
												masterConnection.getHost() : host.getHostname(), buildGroup,
												searchtarget, searchApiPort + 10, searchApiPort, searchApiPort + 11,
												searchApiPort + 52, 1, Config.https, -1,
												srcConnections.get(index).getDefaultServerGroup(),
												srcConnections.get(index).getCollabSpaceServerGroup());
								connectionsWithSearchAPI.add(hostConnection);
								Log.BLOGGER.info(Log.getTenantMarker(ctx),"connection being added to full list Host: " + hostConnection.getHost() +" Port:" + hostConnection.getSearchPort() + " Buildgroup:" + hostConnection.getBuildGroup() + " searchTarget:" + hostConnection.getSearchTarget());
							}
						}
					}
				}
			}
		} catch (ManagerException m) {
			Log.OLOGGER.error(Log.getTenantMarker(ctx), "Failed to get the deployment config from the master connection: {}", masterConnection, m);
			// Without the deployment config, fall back to the provided connections:
			// in HA, validate with the secondary node if the master node is unreachable
			if (isHa) {
				Connection secondaryConnection = srcConnections.get(1);
				Boolean isValidateSecondConnection = false;
				// Test for secondary connection
				if (testSearchConnection(ctx, secondaryConnection)) {
					Log.BLOGGER.info(Log.getTenantMarker(ctx), "Secondary server is up. Using it for validation.");
					ret.put(secondaryConnection.getBuildGroup(), secondaryConnection);
				} else {
					Log.OLOGGER.error(Log.getTenantMarker(ctx), "Both primary and Secondary servers is down. Skipping validation.");
				}
			} else {
				Log.OLOGGER.error(Log.getTenantMarker(ctx), "Main server is down. Skipping validation.");
			}
			return ret;
		}

		for (Connection conn : connectionsWithSearchAPI) {
			String key = conn.getBuildGroup();
			// Only validate with working main and scaled out search servers. Avoid validate duplication with scale out.
			if (testSearchConnection(ctx, conn) && !ret.containsKey(key)) {
				ret.put(key, conn);
				Log.BLOGGER.info("filtered host when scale out is enabled Host: " + conn.getHost() + " Port:" + conn.getSearchPort() + " Buildgroup:" + conn.getBuildGroup() + " searchTarget:" + conn.getSearchTarget());
			}
		}
		return ret;
	}

	/**
	 * Creating an XLSearch is the only check made; any exception is logged at info level and
	 * reported as unreachable.
	 */
	public static Boolean testSearchConnection(Context ctx, Connection connection) {
		Boolean available = false;
		try {
			XLSearch search = new XLSearch(ctx, Arrays.asList(connection), 0);
			available = true;
		} catch (Exception ex) {
			available = false;
			Log.BLOGGER.info(Log.getTenantMarker(ctx), "Searchserver {} is NOT reachable with exception {} ", connection.getHost(), ex);
		}
		return available;
	}

}
