/*
 * Forwards search-index administration commands to an Indexer implementation that is loaded by
 * class name on first use, passing the context's tenant to its constructor. Each public entry
 * point logs the operation, calls init so that the delegate exists, then passes its arguments on.
 * The delegate is cached in _indexer and reused for later calls on the same instance, so the
 * tenant of the first call decides which delegate is built. Some commands first parse key/value
 * argument arrays: the index-property setters read files or edit stored configuration through
 * ConfigModeler before handing content to the delegate, and setServerHostPort rewrites host and
 * port the same way.
 */
package com.calnera.search.index.impl;

import static com.calnera.search.Log.BLOGGER;
import static com.calnera.search.Log.OLOGGER;

import com.calnera.search.Log;
import com.calnera.search.index.ConfigModeler;
import com.calnera.search.index.Indexer;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.config.parser.ConfigParserUtil;
import com.calnera.search.index.config.parser.CrawlerConfigParser;
import com.calnera.search.util.pagemanager.crawler.CrawlerPageManagerMQLBridge;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IndexerImpl {
	/**
	 * Set lazily by init; it stays null when reflective construction fails, because init logs the
	 * error instead of throwing.
	 */
	Indexer _indexer = null;

	/**
	 * retrieve the Indexer implementation to work with
	 * 
	 * @param context
	 * @return
	 * @throws MatrixException
	 */
	public Indexer getIndexer(Context context) throws MatrixException {
		// init only builds the delegate when none exists, so a later context with a different
		// tenant still gets the delegate created for the first tenant.
		init(Config.getTenant(context));
		return _indexer;
	}

	/**
	 * Builds the delegate through Class.forName and its single-String constructor, so the
	 * implementation class only has to be present at run time. Any failure, such as a missing
	 * class or a throwing constructor, is logged with the tenant marker and swallowed.
	 */
	private void init(String tenant) throws MatrixException {
		if (_indexer == null) {
			try {
				_indexer = (Indexer) Class.forName("com.calnera.search.index.impl.IndexerImplXL").getDeclaredConstructor(String.class).newInstance(tenant);
			} catch (Exception e) {
				OLOGGER.error(Log.getTenantMarker(tenant), "Error while initializing indexer!", e);
			}
		}
	}

	/**
	 * Start indexing
	 * 
	 * @param context
	 * @param args
	 * @return
	 * @throws MatrixException
	 */
	public String startIndexing(Context context, String[] args) throws MatrixException {
		log("startIndexing", context);
		init(Config.getTenant(context));
		return _indexer.startIndexing(context, args);
	}

	/**
	 * stop indexing
	 * 
	 * @param context
	 * @param args
	 * @return
	 * @throws MatrixException
	 */
	@Deprecated
	public String stopIndexing(Context context, String[] args) throws MatrixException {
		log("stopIndexing", context);
		init(Config.getTenant(context));
		return _indexer.stopIndexing(context, args);
	}

	/**
	 * retrieve current indexing status
	 * 
	 * @param context
	 * @param args
	 * @return
	 * @throws MatrixException
	 */
	public String status(Context context, String[] args) throws MatrixException {
		log("statusIndexing", context);
		init(Config.getTenant(context));
		return _indexer.status(context, args);
	}

	/**
	 * Overload that returns structured IndexStats for one named index instead of the text of the
	 * String[] variant; it writes no operation log line.
	 */
	public IndexStats status(Context context, String indexName) throws MatrixException {
		init(Config.getTenant(context));
		return _indexer.status(context, indexName);
	}

	/**
	 * resume active indexing
	 * 
	 * @param context
	 * @param args
	 * @return
	 * @throws MatrixException
	 */
	public String resume(Context context, String[] args) throws MatrixException {
		// Unlike most entry points, resume and modify write no operation log line before
		// delegating.
		init(Config.getTenant(context));
		return _indexer.resume(context, args);
	}

	/**
	 * modify indexing
	 * 
	 * @param context
	 * @param args
	 * @return
	 * @throws MatrixException
	 */
	public String modify(Context context, String[] args) throws MatrixException {
		init(Config.getTenant(context));
		return _indexer.modify(context, args);
	}

	/**
	 * clear the current index
	 * 
	 * @param context
	 * @param args
	 * @return
	 * @throws MatrixException
	 */
	public String clearIndex(Context context, String[] args) throws MatrixException {
		log("clearIndex", context);
		init(Config.getTenant(context));
		return _indexer.clearIndex(context, args);
	}

	/**
	 * clear the current indexing stats
	 * 
	 * @param context
	 * @param args
	 * @return
	 * @throws MatrixException
	 */
	public String clearIndexStats(Context context, String[] args) throws MatrixException {
		log("clearIndexStats", context);
		init(Config.getTenant(context));
		return _indexer.clearIndexStats(context, args);
	}

	/**
	 * index objects matching the given field values.
	 * 
	 * @param context
	 * @param fieldNames
	 * @param fieldValues
	 * @param skipChildIndexing
	 * @throws MatrixException
	 */
	public void index(Context context, String[] fieldNames, String[] fieldValues, boolean skipChildIndexing) throws MatrixException {
		log("index", context);
		init(Config.getTenant(context));
		_indexer.index(context, fieldNames, fieldValues, skipChildIndexing);
	}

	/**
	 * update field values in the index.
	 * 
	 * @param context
	 * @param fieldNames
	 * @param fieldValues
	 * @param attributeName
	 * @param attributeValue
	 * @throws MatrixException
	 */
	@Deprecated
	public static void updateFieldValues(Context context, String[] fieldNames, String[] fieldValues, String attributeName, String attributeValue) throws MatrixException {
		// Static variant: a throwaway instance is created, so the delegate is constructed again on
		// every call rather than taken from a cache.
		IndexerImpl ii = new IndexerImpl();
		ii.init(Config.getTenant(context));
		ii._indexer.updateFieldValues(context, fieldNames, fieldValues, attributeName, attributeValue);
	}

	// ------------------------------------------------------------------------------------

	/**
	 * trigger an Update Index.
	 * 
	 * @param context
	 * @param args
	 * @return
	 * @throws MatrixException
	 */
	public String updateIndexing(Context context, String[] args) throws MatrixException {
		log("updateIndexing", context);
		init(Config.getTenant(context));
		return _indexer.updateIndexing(context, args);
	}

	// ------------------------------------------------------------------------------------

	/**
	 * trigger an Update Index of Sets.
	 * 
	 * @param context
	 * @param args
	 * @return
	 * @throws MatrixException
	 */
	public String updateIndexingSets(Context context, String[] args) throws MatrixException {
		log("updateIndexingSets", context);
		init(Config.getTenant(context));
		return _indexer.updateIndexingSets(context, args);
	}

	// ------------------------------------------------------------------------------------

	/**
	 * trigger an Update Index of Relationships.
	 * 
	 * @param context
	 * @param args
	 * @return
	 * @throws MatrixException
	 */
	public String updateIndexingRels(Context context, String[] args) throws MatrixException {
		log("updateIndexingRels", context);
		init(Config.getTenant(context));
		return _indexer.updateIndexingRels(context, args);
	}

	// ------------------------------------------------------------------------------------

	public String validateIndexing(Context context, String[] args) throws MatrixException {
		log("validateIndexing", context);
		init(Config.getTenant(context));
		return _indexer.validateIndexing(context, args);
	}

	// ------------------------------------------------------------------------------------
	// Util methods
	private void log(String op, Context context) throws MatrixException {
		// The tenant marker is used both as the log marker and as the value of the second
		// placeholder.
		OLOGGER.info(Log.getTenantMarker(context), "Index operation: {}.  tenant: {}", op, Log.getTenantMarker(context));
	}

	// ------------------------------------------------------------------------------------
	public String checkIndexing(Context context, String[] args) throws MatrixException {
		log("checkIndexing", context);
		// Any exception escaping init turns into a fixed message instead of propagating.
		try {
			init(Config.getTenant(context));
		} catch (Exception e) {
			return "Index schema not valid.";
		}

		return _indexer.checkIndexing(context, args);
	}

	// ------------------------------------------------------------------------------------
	public String printSearchIndex(Context context, String[] args) throws MatrixException {
		// Returns the full customized configuration XML plus a trailing platform line separator;
		// no delegate is needed, so init is not called.
		return ConfigParserUtil.readFullCustomizedConfigInXML(context) + System.getProperty("line.separator");
	}

	// START Class properties
	public String setCrawlerIndexProperty(Context context, String[] args) throws MatrixException {

		log("setCrawlerIndexProperty", context);
		init(Config.getTenant(context));
		// With an empty array nothing is stored and an empty string is returned.
		if (args.length < 1) {
			return "";
		}

		// Arguments are key/value pairs, with the key at 2i and the value at 2i+1. For
		// {"a","1","b","2"} the loop visits (a,1) and then (b,2), and integer division skips a
		// trailing odd element. The loop only echoes the pairs; the untouched array goes to
		// CrawlerPageManagerMQLBridge.set.
		for (int i = 0; i < args.length / 2; i++) {
			int kdx = (i * 2);
			int vdx = (kdx + 1);

			String key = args[kdx].toLowerCase();
			String value = args[vdx].trim();
			System.out.println("key=" + key + " value=" + value);
		}

		CrawlerPageManagerMQLBridge.set(context, args);
		return "";
	}

	// START Class properties
	public String printCrawlerIndexProperty(Context context, String[] args) throws MatrixException {

		log("printCrawlerIndexProperty", context);
		init(Config.getTenant(context));
		if (args.length < 1) {
			return "";
		}

		List<String> list = CrawlerPageManagerMQLBridge.print(context, args);
		// The bridge's lines are joined with the platform separator for the return value and are
		// also printed one per line.
		String output = list.stream().map(String::valueOf).collect(Collectors.joining(System.lineSeparator()));

		list.forEach((line) -> System.out.println(line));
		return output;
	}

	// START setServerHostPort
	/**
	 * Update the search server host and port in the config. Not allowed for tenants.
	 * 
	 * @param context
	 * @param args
	 * @return
	 * @throws MatrixException
	 */
	public String setServerHostPort(Context context, String[] args) throws MatrixException {

		log("setServerHostPort", context);
		init(Config.getTenant(context));
		ConfigModeler cm = new ConfigModeler(context);
		// Tenant contexts are refused before any argument is read: a warning is logged and printed
		// and null is returned.
		if (context.isTenant()) {
			OLOGGER.warn(Log.getTenantMarker(context), "tenant not allowed to change server:port config setting: {}", Config.getTenant(context));
			System.out.println("Warn: tenant not allowed to change server:port config setting -> " + Config.getTenant(context));
			return null;
		}

		// Positional arguments, so at least four elements are needed. args[0] is a host:port
		// qualifier and only its host part is used. args[1] is the new host:port. args[2] is
		// skipped. args[3] goes through Boolean.valueOf, so anything but "true" in any case counts
		// as false.
		int no = 0;

		String arg_qual = args[no++].toLowerCase();
		String arg = args[no++].trim();
		// the third argument is not used
		no++;
		boolean attrValue = Boolean.valueOf(args[no++]);

		// Example: {"OLD:9000","new:9100","x","false"} gives argh[0]="old" after lowercasing,
		// arga[0]="new" and port 9100. A non-numeric port makes Integer.valueOf throw
		// NumberFormatException.
		String[] argh = arg_qual.split(":");
		String[] arga = arg.split(":");

		boolean needCommit = cm.updSrvHostPort(argh[0], // Hostname
				arga[0], // Hostname
				Integer.valueOf(arga[1]) // Port
		);

		// The config is committed only when updSrvHostPort reports a change, and the schema
		// checkpoint is then refreshed unless the fourth argument was true.
		if (needCommit) {
			cm.commitConfigToDB(context, false);
			if (!attrValue) {
				boolean b = _indexer.updateIndexSchemaCheckPoint(context);
				if (BLOGGER.isDebugEnabled()) {
					BLOGGER.debug(Log.getTenantMarker(context), "update index schema checkpoint. Return: {}", b);
				}

			}
		}

		return null;
	}

	public String setIndexProperty(Context context, String[] args) throws MatrixException {

		log("setIndexProperty", context);
		init(Config.getTenant(context));
		String content = "";
		String file = null;
		boolean force = false;
		boolean tidy = false;
		int custom = 0;
		// octree and relationship hold the requested on/off state, while the is* flags below
		// record whether each key was given at all.
		boolean octree = false;
		boolean relationship = false;
		boolean isOctree = false; // To make sure whether extra action need to execute, depend on octree arg existence
		boolean isRelationship = false;
		// Same pair layout as above. Keys are lowercased, so "FILE" matches "file", and values are
		// trimmed. An unknown key throws MatrixException before anything has been changed.
		for (int i = 0; i < args.length / 2; i++) {

			int kdx = (i * 2);
			int vdx = (kdx + 1);

			String key = args[kdx].toLowerCase();
			String value = args[vdx].trim();
			switch (key) {
			case "file":
				file = value;
				break;
			case "force":
				force = Boolean.valueOf(value);
				break;
			case "tidy":
				tidy = Boolean.valueOf(value);
				break;
			case "octree":
				// Only "on" or "off", in any case, are accepted. Anything else is logged with its
				// argument index and raised as MatrixException.
				if (!value.equalsIgnoreCase("on") && (!value.equalsIgnoreCase("off"))) {
					OLOGGER.error(Log.getTenantMarker(context), "{}. args[{}]: {}", "set searchindex: bad value with argument for 'octree'!", vdx, value);
					throw new MatrixException("set searchindex: bad value with argument for 'octree'!");
				}
				if (value.equalsIgnoreCase("on")) {
					octree = true;
				} else if (value.equalsIgnoreCase("off")) {
					octree = false;
				}
				isOctree = true;
				break;
			case "relationship":
				if (!value.equalsIgnoreCase("on") && (!value.equalsIgnoreCase("off"))) {
					OLOGGER.error(Log.getTenantMarker(context), "{}. args[{}]: {}", "set searchindex: bad value with argument for 'relationship'!", vdx, value);
					throw new MatrixException("set searchindex: bad value with argument for 'relationship'!");
				}
				if (value.equalsIgnoreCase("on")) {
					relationship = true;
				} else if (value.equalsIgnoreCase("off")) {
					relationship = false;
				}
				isRelationship = true;
				break;
			default:
				OLOGGER.error(Log.getTenantMarker(context), "set searchindex: invalid key of arguments: {}", Arrays.toString(args));
				throw new MatrixException("Invalid key of arguments");
			}
		}

		// mode1, search index file gets updated
		if (!isOctree && !isRelationship) {
			// Reached only when neither octree nor relationship was given. Any exception inside,
			// including one caused by a missing file key, is logged and wrapped in
			// MatrixException.
			try {
				OLOGGER.info(Log.getTenantMarker(context), "Starting \"set system searchindex file {}\" with force: {} on tenant:{} ", file, force, Config.getTenant(context));

				// read XML file to String
				content = ConfigParserUtil.XMLFileToString(new File(file), true);

				if (content != null && !content.isEmpty()) {
					String envOverrideHostName = "X3D_FTS_SERVER_CONFIGXML";
					// When the override environment variable holds a value, the literal
					// "localhost" is replaced by that value. This happens only if the literal
					// occurs exactly once, that is, when its first and last index are equal and
					// not -1. Zero or several occurrences leave the content unchanged and print a
					// notice.
					String hostname = System.getenv(envOverrideHostName);
					if (hostname != null && !hostname.isEmpty()) {
						if (BLOGGER.isDebugEnabled()) {
							BLOGGER.debug(Log.getTenantMarker(context), "config.xml hostname override property {} found {}", envOverrideHostName, hostname);
						}
						String original = "localhost";
						int firstIndex = content.indexOf(original);
						int lastIndex = content.lastIndexOf(original);
						if (firstIndex != -1 && firstIndex == lastIndex) {
							content = content.replaceAll(original, hostname);
							System.out.println("updating hostname from " + original + " to " + hostname);
						} else {
							if (BLOGGER.isTraceEnabled()) {
								BLOGGER.trace(Log.getTenantMarker(context), "config.xml provided is: {}", content);
							}
							BLOGGER.info(Log.getTenantMarker(context), "multiple instances of string localhost found in config file or ServeName is not localhost, using default hostname present in the config file");
							System.out.println("multiple instances of string localhost found in config file or ServeName is not localhost, using default hostname present in the config file");
						}
					}
					if (BLOGGER.isDebugEnabled()) {
						BLOGGER.debug(Log.getTenantMarker(context), "No updates to config file. using as provided");
					}
				}
				// Null or empty content returns "" without calling the delegate.
				if (content == null || content.isEmpty()) {
					return "";
				}
				// The delegate gets the XML, possibly with the hostname substituted, plus the
				// force flag, and its result becomes this command's return value.
				return _indexer.setIndexProperty(context, content, force);
			} catch (Exception e) {
				OLOGGER.error(Log.getTenantMarker(context), "Error while setting searchindex!", e);
				throw new MatrixException(e);
			}
		}

		// mode2, search index in database gets modified(octree or relationship values gets updated)
		if (!ConfigModeler.isSearchconfigured(context)) {
			return "";
		}

		ConfigModeler cm = new ConfigModeler(context);
		if (context.isTenant()) {
			OLOGGER.warn(Log.getTenantMarker(context), "Tenant is not allowed to change OCTREE/RELATIONSHIP config setting: {}", Config.getTenant(context));
			System.out.println("Warn: tenant not allowed to change OCTREE/RELATIONSHIP config setting -> " + Config.getTenant(context));
			return null;
		}

		boolean octreeUpdated = false;
		boolean relationshipUpdated = false;

		if (isOctree) {

			if (BLOGGER.isDebugEnabled()) {
				BLOGGER.debug(Log.getTenantMarker(context), "OCTREE value will be updated to: {}", octree);
			}
			// The boolean returned here, together with relationshipUpdated, decides below whether
			// a commit happens at all.
			octreeUpdated = cm.setElementAttributeValue("OCTREE", null, "active", Boolean.toString(octree));

			// The result of the forced RELATIONSHIP update is not recorded, so octreeUpdated alone
			// drives the commit in that case.
			if (octreeUpdated && octree == true) {
				// turning OCTREE on also turns RELATIONSHIP on
				cm.setElementAttributeValue("RELATIONSHIP", null, "active", "true");
			}
		}

		if (isRelationship) {

			// The crawler configuration is parsed from cm's customized configuration, and its
			// octree flag decides whether the relationship request is applied or ignored.
			CrawlerConfig crawlerConfig = new CrawlerConfigParser(Config.getTenant(context)).parse(context, cm.getCustomizedConfig(), false);
			if (crawlerConfig.isDoOctree()) {
				// No action needed given that relationship always on when octree is on
				if (BLOGGER.isDebugEnabled()) {
					BLOGGER.debug(Log.getTenantMarker(context), "OCTREE is ON, which forces turn on RELATIONSHIP. Argument in this MQL command to turn on/off relationship will be ignored!");
				}
			} else {

				if (BLOGGER.isDebugEnabled()) {
					BLOGGER.debug(Log.getTenantMarker(context), "OCTREE is OFF. RELATIONSHIP value is going to be updated to: {}", relationship);
				}
				relationshipUpdated = cm.setElementAttributeValue("RELATIONSHIP", null, "active", Boolean.toString(relationship));
			}
		}

		// One commit and one checkpoint refresh cover both settings, and they run only when at
		// least one attribute update reported success.
		if ((octreeUpdated || relationshipUpdated) && !context.isTenant()) {
			cm.commitConfigToDB(context, false);
			boolean b = _indexer.updateIndexSchemaCheckPoint(context);
			if (BLOGGER.isDebugEnabled()) {
				BLOGGER.debug(Log.getTenantMarker(context), "update index schema checkpoint. Return: {}", b);
			}
		}

		return null;

	}

	/**
	 * Declared to throw Exception, so delegate failures propagate without being wrapped.
	 */
	public void setCheckpoint(Context context, String checkpointName, String checkpointValue) throws Exception {
		log("setCheckpoint", context);
		init(Config.getTenant(context));
		_indexer.setCheckpoint(context, checkpointName, checkpointValue);
	}

	public String getCheckpoint(Context context, String checkpointName) throws Exception {
		log("setCheckpoint", context);
		init(Config.getTenant(context));
		return _indexer.getCheckpoint(context, checkpointName);
	}

	public String setCustomIndexProperty(Context context, String[] args) throws MatrixException {

		log("setCustomIndexProperty", context);
		init(Config.getTenant(context));
		String content = "";
		String file = null;
		boolean force = false;
		// Same pair parsing as setIndexProperty. Here "tidy" is accepted and ignored, and any
		// other unknown key throws.
		for (int i = 0; i < args.length / 2; i++) {

			int kdx = (i * 2);
			int vdx = (kdx + 1);

			String key = args[kdx].toLowerCase();
			String value = args[vdx].trim();
			switch (key) {
			case "file":
				file = value;
				break;
			case "force":
				force = Boolean.valueOf(value);
				break;
			case "tidy":
				break;
			default:
				OLOGGER.error(Log.getTenantMarker(context), "set searchindexcustom: invalid key of arguments: {}", Arrays.toString(args));
				throw new MatrixException("Invalid key of arguments");
			}
		}
		// There are three cases. With a file, its bytes are published. Without a file but with
		// force, the custom config stored in the database is published again. With neither,
		// nothing is published and "" is returned. The published content is returned in the first
		// two cases.
		if (file != null) {
			OLOGGER.info(Log.getTenantMarker(context), "Starting \"set system searchindexcustom file {}\" with force: {} on tenant:{} ", file, force, Config.getTenant(context));
			try {
				// The String(byte[]) constructor decodes with the platform default charset.
				content = new String(Files.readAllBytes(Paths.get(file)));
				if (content == null || content.isEmpty()) {
					return "";
				}
				_indexer.setCustomIndexProperty(context, content, force);
			} catch (IOException e) {
				OLOGGER.error(Log.getTenantMarker(context), "Error whild readding file {}", file);
				throw new MatrixException(e);
			}
		} else if (force) {
			// re-publish the copy present in the database again, hence file argument is null.
			content = ConfigParserUtil.readConfigCustomInXML(context);
			if (content == null || content.isEmpty()) {
				return "";
			}
			_indexer.setCustomIndexProperty(context, content, force);
		}
		return content;
	}

	/**
	 * count full
	 * @param context
	 * @param args
	 * @return
	 * @throws MatrixException
	 */
	public String countFull(Context context, String[] args) throws MatrixException {
		// Only args[0] is used as the lattice, so an empty array throws
		// ArrayIndexOutOfBoundsException.
		return runIndexingCount(context, true, args[0]);
	}

	/**
	 * count partial
	 * @param context
	 * @param args
	 * @return
	 * @throws MatrixException
	 */
	public String countPartial(Context context, String[] args) throws MatrixException {
		return runIndexingCount(context, false, args[0]);
	}

	public String runIndexingCount(Context context, boolean fullIndex, String lattice) throws MatrixException {
		log("runIndexingCount", context);
		init(Config.getTenant(context));
		return _indexer.runIndexingCount(context, fullIndex, lattice);
	}

	/**
	 * Like updateFieldValues, this builds a fresh instance, so each reset constructs a new
	 * delegate.
	 */
	public static void reset(Context context) throws MatrixException {
		IndexerImpl ii = new IndexerImpl();
		ii.init(Config.getTenant(context));
		ii._indexer.reset(context);
	}
}
