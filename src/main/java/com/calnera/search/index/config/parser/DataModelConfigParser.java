package com.calnera.search.index.config.parser;

import com.lanvebex.search.index.processor.PathsHelper;
import com.lanvebex.search.index.processor.clazz.RuleProcessorUtil;
import com.calnera.search.Log;
import com.calnera.search.index.ConfigModeler;
import com.calnera.search.index.CrawlerCache;
import com.calnera.search.index.config.BOIndexedType;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.ConfigBasics;
import com.calnera.search.index.config.Connection;
import com.calnera.search.index.config.DataModelConfig;
import com.calnera.search.index.config.Field;
import com.calnera.search.index.config.IndexedVault;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.config.RelIndexedType;
import com.calnera.search.index.config.TagTaxonomy;
import com.calnera.search.index.config.Taxonomy;
import com.calnera.search.index.config.management.ModelerConfigSetting;
import com.calnera.search.index.config.parser.bean.ADDWILDCARD;
import com.calnera.search.index.config.parser.bean.APPLICATION;
import com.calnera.search.index.config.parser.bean.Aggregationrule;
import com.calnera.search.index.config.parser.bean.CRAWLER;
import com.calnera.search.index.config.parser.bean.EXTENSION;
import com.calnera.search.index.config.parser.bean.INDEXEDVAULTS;
import com.calnera.search.index.config.parser.bean.INDEXER;
import com.calnera.search.index.config.parser.bean.Latticetype;
import com.calnera.search.index.config.parser.bean.Latticetypeextfield;
import com.calnera.search.index.config.parser.bean.Latticetypefield;
import com.calnera.search.index.config.parser.bean.MAXPARVALUES;
import com.calnera.search.index.config.parser.bean.MODE;
import com.calnera.search.index.config.parser.bean.PERF;
import com.calnera.search.index.config.parser.bean.PLMPARAM;
import com.calnera.search.index.config.parser.bean.PROVIDER;
import com.calnera.search.index.config.parser.bean.SEARCH;
import com.calnera.search.index.config.parser.bean.SERVER;
import com.calnera.search.index.config.parser.bean.SUGGEST;
import com.calnera.search.index.config.parser.bean.TRANSLATESYMBOLIC;
import com.calnera.search.index.config.parser.bean.Tagtaxonomy;
import com.calnera.search.index.flattening.AggregationRuleDefinition;
import com.calnera.search.index.flattening.AggregationRuleParser;
import com.calnera.search.index.fts.relevancy.RelevancyParser;
import com.calnera.search.index.impl.IndexingUtils;
import com.calnera.search.index.impl.RelationshipLineage;
import com.calnera.search.index.impl.TypeLineage;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import matrix.db.Context;
import matrix.db.JPO;
import matrix.util.MatrixException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DataModelConfigParser {

	private String tenant;

	public DataModelConfigParser(Context ctx) {
		tenant = Config.getTenant(ctx);
	}

	public DataModelConfigParser(String tenant) {
		this.tenant = tenant;
	}

	public DataModelConfig parse(Context ctx, String elementToParse, boolean notused)
			throws MatrixException {
		if (Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Begin parsing and loading datamodel config...");
		}
		Document xmlDoc = ConfigModeler.getDocument(elementToParse);
		NodeList inodelist = xmlDoc.getElementsByTagName("INDEXED-VAULT");
		Document indexedVaultDoc = ConfigModeler.getDocument("<INDEXER></INDEXER>");
		for (Node onevault : ConfigModeler.nodeListToList(inodelist)) {
			if (onevault.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			} else {
				indexedVaultDoc.getDocumentElement().appendChild(indexedVaultDoc.importNode(onevault, true));
			}
		}
		String config_digest = IndexingUtils.getHash(ConfigModeler.documentToString(indexedVaultDoc));
		long started = System.currentTimeMillis();
		INDEXER indexer = ConfigParserUtil.parseIndexerConfig(elementToParse);
		List<IndexedVault> viec = parseIndexedVault(ctx, indexer);
		if (Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "End parsing and loading datamodel config...");
		}
		ModelerConfigSetting settings = parseModelerConfigSetting(indexer);
		DataModelConfig dataModel = new DataModelConfig(viec.toArray(new IndexedVault[0]), settings, config_digest);
		float sd = (System.currentTimeMillis() - started) / 1000.0F;
		if (Log.OLOGGER.isTraceEnabled()) {
			Log.BLOGGER.info(Log.getTenantMarker(tenant), "Time taken to parse datamodel config in second : {}",
					String.format("%.2f", sd));
		}
		return dataModel;
	}

	public ModelerConfigSetting parseModelerConfigSetting(INDEXER indexer) throws MatrixException {

		List<Connection> connections = new ArrayList<>();
		List<SERVER> servers = indexer.getSERVER();
		if(servers == null){
			throw new MatrixException("<SERVER/> element is not set in config.xml. This is a mandatory element.");
		}
		for (SERVER server : servers) {
			final String h = server.getHost();
			if (h == null) {
				throw new MatrixException("Must set host value in the config.xml.");
			}
			String bg = server.getBuildgroup();

			if(bg != null && bg.startsWith("bg")) {
				bg = "sxi" + bg;
			}

			final String finalbg = bg;
			String st = server.getSearchtarget();
			if(st != null && st.startsWith("st")){
				st = "sxi" + st;
			}
			final String finalst = st;
			int basePort = ConfigParserUtil.parseInteger("SERVER", "", "baseport",
					server.getBaseport());
			int nbslices = ConfigParserUtil.parseInteger("SERVER", "", "nbslices",
					server.getNbSlices());
			int timeout = ConfigParserUtil.parseInteger("SERVER", "", "timeout",
					server.getTimeout());

			PROVIDER provider = indexer.getPROVIDER();
			Config.https = null == provider ? false : ConfigParserUtil.parseBoolean("PROVIDER", "", "https",
					provider.getHttps());

			Config.login =  null;
			Config.password = null;

			if (basePort != 0) {
				ConfigParserUtil.testValidity("SERVER:baseport", basePort, 1024,
						65535);

				final int clientPort = basePort + 10;
				final int adminPort = basePort + 3;
				final int controlPort = basePort + 11;
				final int trackingPort = basePort + 52;
				final String status = server.getDefault();
				final String group = server.getCollabspacegroup();
				connections.add(new Connection(h, finalbg, finalst, clientPort, adminPort, controlPort,
						trackingPort, nbslices, Config.https, timeout, status, group));
			}
		}
		if (connections.isEmpty()) {
			throw new MatrixException("Must set <SERVER host=\"\"/> in config.xml");
		}

		PERF perf = indexer.getPERF();
		int maxHitsPerSlice = null == perf ? 100000 : ConfigParserUtil.parseInteger("PERF", "", "maxHitsPerSlice",
				perf.getMaxHitsPerSlice());
		int maxQueryTimeMS = null == perf ? 16000 : ConfigParserUtil.parseInteger("PERF", "", "maxQueryTimeMS",
				perf.getMaxQueryTimeMS());
		int maxTotalTimeMS = null == perf ? 16000 + 2005 : ConfigParserUtil.parseInteger("PERF", "", "maxTotalTimeMS",
				perf.getMaxTotalTimeMS());
		int maxSentenceSegments = null == perf ? 3 : ConfigParserUtil.parseInteger("PERF", "", "maxSentenceSegments",
				perf.getMaxSentenceSegments());
		int maxBytesToProcess = null == perf ? 8 << 10 : ConfigParserUtil.parseInteger("PERF", "", "maxBytesToProcess",
				perf.getMaxBytesToProcess());
		final boolean perfEnabled = null == perf ? false
				: ConfigParserUtil.parseBoolean("PERF", "", "enabled", perf.getEnabled());

		SEARCH search = indexer.getSEARCH();
		int policiesthreshold = null == search ? 1000000
				: ConfigParserUtil.parseInteger("SEARCH", "", "countthreshold", search.getCountthreshold());

		int patternmaxmatches = null == search ? 20000
				: ConfigParserUtil.parseInteger("SEARCH", "", "patternmaxmatches", search.getPatternmaxmatches());

		boolean caseinsensitive = null == search ? true
				: ConfigParserUtil.parseBoolean("SEARCH", "", "caseinsensitive", search.getCaseinsensitive());

		boolean advancedtokenization = null == search ? true
				: ConfigParserUtil.parseBoolean("SEARCH", "", "advancedtokenization", search.getAdvancedtokenization());

		boolean approximation = null == search ? false
				: ConfigParserUtil.parseBoolean("SEARCH", "", "approximation", search.getApproximation());

		boolean needOntology = null == search ? false
				: ConfigParserUtil.parseBoolean("SEARCH", "", "needOntology", search.getNeedOntology());

		MODE mode = indexer.getMODE();
		boolean objectnameweightedsearch = null == mode ? false
				: ConfigParserUtil.parseBoolean("MODE", "", "objectnameweightedsearch",
						mode.getObjectnameweightedsearch());

		boolean cleanupContent = null == mode ? false
				: ConfigParserUtil.parseBoolean("MODE", "", "cleanupContent",
						mode.getCleanupcontent());

		MAXPARVALUES maxparvalues = indexer.getMAXPARVALUES();
		int maxsize = null == maxparvalues ? 100
				: ConfigParserUtil.parseInteger("MAXPARVALUES", "", "size", maxparvalues.getSize());
		ConfigParserUtil.testValidity("MAXPARVALUES:size", maxsize, 10, 100000);

		PLMPARAM plmparam = indexer.getPLMPARAM();
		boolean plmActive = null == plmparam ? true : ConfigParserUtil.parseBoolean("PLMPARAM", "", "active",
				plmparam.getActive());

		ADDWILDCARD addwildcard = indexer.getADDWILDCARD();
		boolean addWildCardActive = null == addwildcard ? true : ConfigParserUtil.parseBoolean("ADDWILDCARD", "",
				"active", addwildcard.getActive());

		SUGGEST suggest = indexer.getSUGGEST();
		boolean suggestActive = null == suggest ? false : ConfigParserUtil.parseBoolean("SUGGEST", "", "active",
				suggest.getActive());
		int ngrams = null == suggest ? 1 : ConfigParserUtil.parseInteger("SUGGEST", "", "ngrams", suggest.getNgrams());

		int rebuildintervalhours = null == suggest ? 4
				: ConfigParserUtil.parseInteger("SUGGEST", "", "rebuildintervalhours", suggest.getRebuildintervalhours());

		List relevancyList = new ArrayList<>();
		for (INDEXEDVAULTS indexedVault : indexer.getINDEXEDVAULTS()) {
			List relevancy = indexedVault.getRELEVANCY();
			if (relevancy != null && !relevancy.isEmpty()) {
				relevancyList.addAll(relevancy);
			}
		}

		RelevancyParser.validate(relevancyList);

		return new ModelerConfigSetting(objectnameweightedsearch, maxsize, suggestActive, ngrams, rebuildintervalhours,
				policiesthreshold, patternmaxmatches, caseinsensitive, advancedtokenization, approximation,
				needOntology, relevancyList, plmActive, addWildCardActive, maxHitsPerSlice, maxQueryTimeMS,
				maxTotalTimeMS, maxSentenceSegments, maxBytesToProcess, perfEnabled, cleanupContent);
	}

	public List<IndexedVault> parseIndexedVault(Context ctx, INDEXER indexer)
			throws MatrixException {
		List<String> applis = new LinkedList<>();
		List<APPLICATION> appliList = indexer.getAPPLICATION();
		if (appliList != null) {
			for (APPLICATION appli : appliList) {
				String name = appli.getName();
				if (ConfigParserUtil.parseBoolean("APPLICATION", name, "active",
						appli.getActive())) {
					applis.add(name);
				}
			}
		}
		TRANSLATESYMBOLIC translateSymbolic = indexer.getTRANSLATESYMBOLIC();
		String program = translateSymbolic == null ? null : translateSymbolic.getProgram();
		String method = translateSymbolic == null ? null : translateSymbolic.getMethod();

		final FieldParser bofp = new FieldParser(ctx, program, method, LatticeType.BUSINESSOBJECT);
		final FieldParser rofp = new FieldParser(ctx, program, method, LatticeType.RELATIONSHIP);

		List<IndexedVault> vaults = new LinkedList<>();
		List<INDEXEDVAULTS> indexedvaults = indexer.getINDEXEDVAULTS();
		if(indexedvaults == null){
			throw new MatrixException("<INDEXED-VAULTS/> is not set in the config.xml. This is a mandatory element.");
		}
		for (INDEXEDVAULTS vault : indexedvaults) {
			String names = vault.getNames();
			String excluded = vault.getExcludevaults();
			ArrayList<String> inheritedboWhiteFields = new ArrayList<>();
			ArrayList<String> inheritedroWhiteFields = new ArrayList<>();
			HashMap<String, Set<Field>>  botypeFieldsOverrideTable= new HashMap<>();
			HashMap<String, Set<Field>>  reltypeFieldsOverrideTable= new HashMap<>();
			List<Latticetypefield> botypefields = new ArrayList();
			if (vault.getBOTYPEFIELDS() != null) {
				botypefields.addAll(vault.getBOTYPEFIELDS());
			}
			if (ConfigBasics.getMIBShadowObjectsElement() != null) {
				botypefields.add(ConfigBasics.getMIBShadowObjectsElement());
			}
			MapOfFields botfp = parseTypeFields(ctx, bofp, botypefields, applis, "BOTYPEFIELDS",
					inheritedboWhiteFields, ConfigBasics.getBOBasicsElement(), "bo_defaultbasics", botypeFieldsOverrideTable, CrawlerCache.loadLinkTypes(ctx));
			MapOfFields rotfp = parseTypeFields(ctx, rofp, vault.getRELATIONSHIPTYPEFIELDS(), applis,
					"RELATIONSHIPTYPEFIELDS", inheritedroWhiteFields, ConfigBasics.getROBasicsElement(), "rel_defaultbasics", reltypeFieldsOverrideTable, CrawlerCache.loadLinkTypes(ctx));

			List<Latticetype> boTypes = vault.getBOTYPE();
			List<Latticetype> rotypes = vault.getRELATIONSHIPTYPE();

			List<Latticetypeextfield> boTypesExtFields = vault.getBOTYPEEXTFIELDS();
			List<Latticetypeextfield> roTypesExtFields = vault.getRELATIONSHIPTYPEEXTFIELDS();
			List<AggregationRuleDefinition> aggregationRules = new ArrayList<>();
			List<Aggregationrule> aggregrationrules = vault.getAGGREGATIONRULE();
			int id = 0;
			for (Aggregationrule aggregrulexml : aggregrationrules) {
				id++;
				AggregationRuleDefinition aggregationRuleDefinition = AggregationRuleParser.parseAggregationElement(aggregrulexml, id);
				if (aggregationRuleDefinition != null) {
					aggregationRules.add(aggregationRuleDefinition);
				}
			}
			//Add MIBAccess type to exclude in object crawl
			Latticetype mibShadowInfo = new Latticetype();
			mibShadowInfo.setActive("false");
			mibShadowInfo.setName("__MIBAccess__");
			mibShadowInfo.setSearchable("false");
			mibShadowInfo.setIndexfile("false");
			mibShadowInfo.setIncludes("shadowObjectBasics");

			boTypes.add(mibShadowInfo);

			List formats = vault.getFORMAT();
			List stores = vault.getSTORE();
			EXTENSION extensions = vault.getEXTENSION();
			final List<String> excludebotypes = new ArrayList<>();
			Set<String> boTypeSet = new HashSet<>();
			final List<String> excludereltypes = new ArrayList<>();
			Set<String> relTypeSet = new HashSet<>();
			final List<String> excludeattribute = new ArrayList<>();
			Set<String> excludeAttributeSet = new HashSet<>();
			for (CRAWLER crawler : vault.getCRAWLER()) {
				String excludebotype = crawler.getExcludebotypes();
				if (null != excludebotype && !excludebotype.isEmpty()) {
					boTypeSet.addAll((Arrays.asList(excludebotype.split(","))));
				}
				String excludereltype = crawler.getExcludereltypes();
				if (null != excludereltype && !excludereltype.isEmpty()) {
					relTypeSet.addAll((Arrays.asList(excludereltype.split(","))));
				}
				String excludeAttribute = crawler.getExcludeattribute();
				if (null != excludeAttribute && !excludeAttribute.isEmpty()) {
					excludeAttributeSet.addAll(Arrays.asList(excludeAttribute.split(",")).stream().map(attr -> RuleProcessorUtil.escapeFieldName("attribute[" + attr + "]")).collect(Collectors.toSet()));
				}
			}
			excludebotypes.addAll(boTypeSet);
			excludereltypes.addAll(relTypeSet);
			excludeattribute.addAll(excludeAttributeSet);

			HashMap<String, Set<BOIndexedType>> boLookupTable = new HashMap<String, Set<BOIndexedType>>();
			HashMap<String, Set<RelIndexedType>> roLookupTable = new HashMap<String, Set<RelIndexedType>>();
			//option to set what files should be crawled (default is all) && extension for other type
			vaults.add(new IndexedVault(names, excluded,
					parseBoIndexedTypes(ctx, boTypes, botfp, botypeFieldsOverrideTable, boLookupTable, boTypesExtFields, inheritedboWhiteFields),
					parseRelIndexedTypes(ctx, rotypes, rotfp, reltypeFieldsOverrideTable, roLookupTable, roTypesExtFields, inheritedroWhiteFields),
					bofp.map, rofp.map, botfp, rotfp, boLookupTable, roLookupTable, aggregationRules, excludebotypes,
					excludereltypes, excludeattribute, CrawlerConfigParser.parseFormatIndexedTypes(formats),
					CrawlerConfigParser.parseStoreIndexedTypes(stores), CrawlerConfigParser.getExtensions(extensions)));
		}
		return vaults;
	}

	private Map<String, TypeDefinition> sortTypebyLineage(Context ctx, Map<String, TypeDefinition> types)throws MatrixException{
		return sortTypebyLineage(ctx, types, true);
	}

	/* 
	 * Returns the type definitions ordered by lineage, ancestors before their descendants.
	 */
	private Map<String, TypeDefinition> sortTypebyLineage(Context ctx, Map<String, TypeDefinition> types, boolean isBO)
			throws MatrixException {

		Map<String, TypeDefinition> sortedMap = new LinkedHashMap<String, TypeDefinition>();

		for (String type : types.keySet()) {
			String fullLineage = isBO ? TypeLineage.getFullLineage(ctx, type) : RelationshipLineage.getFullLineage(ctx, type);
			if (sortedMap.containsKey(fullLineage) || null == fullLineage || fullLineage.isEmpty()) {
				continue;
			}
			String[] lineageSplit = fullLineage.split("\u0007");
			for (String part : lineageSplit) {
				if ((!sortedMap.containsKey(part) && types.get(part.trim()) != null)) {
					sortedMap.put(part, types.get(part));
				}
			}
		}
		return sortedMap;
	}
	
	public BOIndexedType[] parseBoIndexedTypes(Context ctx, List<Latticetype> typeList,
			MapOfFields allFields, Map<String, Set<Field>> overrideFieldsMap, Map<String, Set<BOIndexedType>> boLookupTable, List<Latticetypeextfield> boTypesExtFields, List<String> inheritedboWhiteFields)
			throws MatrixException {
		final BOIndexedType[] indexedTypes;
		final Set<String> nameSet = new HashSet<String>();
		Map<String, TypeDefinition> typeMap = new HashMap<String, TypeDefinition>();

		if (null != typeList) {
			for (Latticetype type : typeList) {
				final String name = type.getName();
				if (!nameSet.add(name)) {
					throw new MatrixException("config contains duplicate BOTYPE <<" + name + ">>");
				}
				final boolean bActive = ConfigParserUtil
						.parseBoolean("BOTYPE", name, "active", type.getActive());
				final String excludetypes = type.getExcludetypes();
				final String excludepolicies = type.getExcludepolicies();
				final String excludestates = type.getExcludestates();
				final String excludeFieldList = type.getExcludefields();
				final boolean bIndexFile = ConfigParserUtil.parseBoolean(
						"BOTYPE",
						name,
						"indexfile",
						"notset".equals(type.getIndexfile()) ? "true" : type
								.getIndexfile());
				final boolean bIndexFileExplicitlySet = !"notset".equals(type.getIndexfile());
				final boolean isIndexed = ConfigParserUtil.parseBoolean("BOTYPE", name, "isIndexed", type.getIsIndexed());
				boolean isReplace = type.isReplace();
				final String staleData = type.getStaledata();
				final String searchable = type.getSearchable();
				final String includes = type.getIncludes();
				final String inheritfields = type.getInheritfields();
				final String[] aExtension;
				String strExtension = type.getExtension(); // possible file name extensions
				if (strExtension == null) {
					aExtension = null;
				} else {
					aExtension = strExtension.toUpperCase().split(","); // comma-separated extensions
				}
				typeMap.put(
						name,
						new TypeDefinition(bActive, name, excludetypes, excludepolicies,
								excludestates, bIndexFile, bIndexFileExplicitlySet, includes,
								inheritfields, excludeFieldList, aExtension, isIndexed,
								isReplace, staleData, searchable));
			}
		}

		final Map<String, TypeDefinition> sortedMap = null == typeList || typeList.isEmpty() ? typeMap : sortTypebyLineage(ctx, typeMap);
		//Clear the exclude Types. config with exclude types is not supported anymore
		clearExcludeTypes(ctx, sortedMap);
		updateTypeExtFields(ctx, sortedMap, boTypesExtFields);
		updateTypeExclusion(ctx, sortedMap, true);
		updateTypeInheritFields(ctx, sortedMap, true);
		updateBoTypeIndexFile(ctx, sortedMap);
		updateBoTypeFileExtension(ctx, sortedMap);
		updateTypeStaleData(ctx, sortedMap, true);
		updateSearchable(ctx, sortedMap, true);
		updateExcludepolicies(ctx, sortedMap);

		List<BOIndexedType> indextypeList = new ArrayList<BOIndexedType>();
		for (final String name : sortedMap.keySet()) {
			final TypeDefinition typeDef = sortedMap.get(name);
			if(inheritedboWhiteFields.size() > 0){
				typeDef.includes = typeDef.includes  + "," + inheritedboWhiteFields.toString().replace("[", "").replace("]", "").replace(", ", ",");
			}
			typeDef.includes = typeDef.includes +  ",bo.defaultbasics";
			if (typeDef.includes == null || typeDef.includes.isEmpty()) {
				Log.BLOGGER.warn(Log.getTenantMarker(tenant),
						"Warning: BOTYPE <<{}>> does not include any field for indexing! Only required field will be indexed!",
						typeDef.name);
			}
			
			if (!typeDef.bActive) {
				typeDef.isIndexed = typeDef.bActive;
			}
			String[] includes = typeDef.includes.split(",");
			boolean staleData = true;
			try {
				if (null != typeDef.staleData) {
					staleData = Boolean.valueOf(typeDef.staleData);
				}
			} catch (Exception ex) {
				Log.BLOGGER.warn(Log.getTenantMarker(tenant),
						"Warning: BOTYPE \"{}\" has typo on \"staledata\" attribute. Valid values are \"true\" or \"false\"",
						typeDef.name);
			}
			final Set<Field> overrideFields = getInheritOverrideFields(ctx, overrideFieldsMap, typeDef, true);
			final BOIndexedType indexType = new BOIndexedType(allFields.taxonomies(includes, overrideFields),
					allFields.fields(includes, typeDef.excludefields, overrideFields), name, typeDef.excludetypes,
					typeDef.excludepolicies, typeDef.excludestates, typeDef.bIndexFile, typeDef.aExtension,
					typeDef.isIndexed, typeDef.isReplace, staleData, typeDef.searchableByFTS);
			indextypeList.add(indexType);
			for (final String include : includes) {
				final String type = include.trim();
				Set<BOIndexedType> boTypes = boLookupTable.get(type);
				if (Objects.isNull(boTypes)) {
					boTypes = new HashSet<>();
					boLookupTable.put(type, boTypes);
				}
				boTypes.add(indexType);
			}
		}
		final Map<String, String> customizedfld = new HashMap<>();
		Field typeField = new Field("sdccode", "explicittag", "CONST:explicittag", ConfigParserUtil.parseType("STRING"), false, customizedfld,
				false, "false", false, false, false, false, false, true, false, false, "", false, "", null);
		indextypeList.add(new BOIndexedType(new Taxonomy[0], new Field[] { typeField }, "RDFResource", null, null,null, false, null, false, false, true, false));
		indexedTypes = indextypeList.toArray(new BOIndexedType[indextypeList.size()]);
		return indexedTypes;
	} 

	public RelIndexedType[] parseRelIndexedTypes(Context ctx, List<Latticetype> typeList,
			MapOfFields allFields, Map<String, Set<Field>> overrideFieldsMap,  Map<String, Set<RelIndexedType>> roLookupTable, List<Latticetypeextfield> rosTypesExtFields, List<String> inheritedboWhiteFields)
			throws MatrixException {
		final RelIndexedType[] indexedTypes;
		final int typeNum = null == typeList ? 0 : typeList.size();
		final Set<String> nameSet = new HashSet<String>();
		Map<String, TypeDefinition> typeMap = new HashMap<String, TypeDefinition>();
		if (null != typeList) {
			for (final Latticetype type : typeList) {
				final String name = type.getName();
				if (!nameSet.add(name)) {
					throw new MatrixException("config contains duplicate RELATIONSHIPTYPE <<" + name + ">>");
				}
				final boolean bActive = ConfigParserUtil.parseBoolean("RELATIONSHIPTYPE", name, "active",
						type.getActive());
				final String excludefields = type.getExcludefields();
				final String excludetypes = "";
				final String includes = type.getIncludes();
				final String inheritfields = type.getInheritfields();
				final boolean isIndexed = ConfigParserUtil.parseBoolean("RELATIONSHIPTYPE", name, "isIndexed", type.getIsIndexed());
				final boolean isReplace = type.isReplace();
				final String staleData = type.getStaledata();
				final String searchable = type.getSearchable();

				typeMap.put(
						name,
						new TypeDefinition(bActive, name, excludetypes, "", "", false, false, includes,
								inheritfields, excludefields, null, isIndexed, isReplace, staleData, searchable));
			}
		}

		final Map<String, TypeDefinition> sortedMap = typeNum > 1 ? sortTypebyLineage(ctx, typeMap, false) : typeMap;
		//Clear the exclude Types. config with exclude types is not supported anymore
		clearExcludeTypes(ctx, sortedMap);
		updateTypeExtFields(ctx, sortedMap, rosTypesExtFields);
		updateTypeExclusion(ctx, sortedMap, false);
		updateTypeInheritFields(ctx, sortedMap, false);
		updateTypeStaleData(ctx, sortedMap, false);
		updateSearchable(ctx, sortedMap, false);

		final List<RelIndexedType> indextypeList = new ArrayList<RelIndexedType>();
		for (final String name : sortedMap.keySet()) {
			final TypeDefinition typeDef = sortedMap.get(name);
			if(inheritedboWhiteFields.size() > 0){
				typeDef.includes = typeDef.includes  + "," + inheritedboWhiteFields.toString().replace("[", "").replace("]", "").replace(", ", ",");
			}
			typeDef.includes = typeDef.includes +  ",ro.defaultbasics";
			if (typeDef.includes == null || typeDef.includes.isEmpty()) {
				Log.BLOGGER
				.warn(Log.getTenantMarker(tenant),
						"Warning: RELATIONSHIPTYPE <<{}>> does not include any field for indexing! Only required field will be indexed!",
						typeDef.name);
			}
			if (!typeDef.bActive) {
				typeDef.isIndexed = typeDef.bActive;
			}
			String[] includes = typeDef.includes.split(",");
			boolean staleData = true;
			try {
				if (null != typeDef.staleData) {
					staleData = Boolean.valueOf(typeDef.staleData);
				}
			} catch (Exception ex) {
				Log.BLOGGER.warn(Log.getTenantMarker(tenant),
						"Warning: RELATIONSHIPTYPE \"{}\" has typo on \"staledata\" attribute. Valid values are \"true\" or \"false\"",
						typeDef.name);
			}
			
			final Set<Field> overrideFields = getInheritOverrideFields(ctx, overrideFieldsMap, typeDef, false);
			final RelIndexedType indexType = new RelIndexedType(allFields.taxonomies(includes, overrideFields),
					allFields.fields(includes, typeDef.excludefields, overrideFields), name, typeDef.excludetypes,
					typeDef.isIndexed, typeDef.isReplace, staleData, typeDef.searchableByFTS);
			indextypeList.add(indexType);
			for (final String include : includes) {

				Set<RelIndexedType> relTypes = roLookupTable.get(include);
				if (Objects.isNull(relTypes)) {
					relTypes = new HashSet<>();
					roLookupTable.put(include, relTypes);
				}
				relTypes.add(indexType);
			}
		}

		indexedTypes = indextypeList.toArray(new RelIndexedType[indextypeList.size()]);
		return indexedTypes;
	}

	private void clearExcludeTypes(Context ctx, Map<String, TypeDefinition> typeMap) {
		for (TypeDefinition type : typeMap.values()) {
			final String excludetypes = type.excludetypes;
			if (null != excludetypes && excludetypes.length() > 0) {
				Log.BLOGGER.warn(Log.getTenantMarker(tenant),
						"Warning: BOTYPE \"{}\" excludetypes is not supported anymore", type.name);
				type.excludetypes = "";
			}
		}
	}

	private void updateBoTypeFileExtension(Context ctx, Map<String, TypeDefinition> typeMap) throws MatrixException {
		for (TypeDefinition type : typeMap.values()) {
			String name = type.name;
			if (null == type.aExtension) {
				final String fullLineage = TypeLineage.getFullLineage(ctx, name);
				if (null != fullLineage) {
					String[] lineageSplit = fullLineage.split("\u0007");
					for (int index = lineageSplit.length - 2; index >= 0; index--) {
						TypeDefinition baseType = typeMap.get(lineageSplit[index].trim());
						if (null != baseType && null != baseType.aExtension) {
							type.aExtension = baseType.aExtension;
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Change the "indexfile" attribute for the description. for all type not
	 * explicitly setting the indexfile attribute, check if their parent has the
	 * indexfile set and and if yes, inherit the value.
	 * 
	 * @param typeMap
	 * @throws MatrixException
	 */
	private void updateBoTypeIndexFile(Context ctx, Map<String, TypeDefinition> typeMap) throws MatrixException {
		for (TypeDefinition type : typeMap.values()) {
			String name = type.name;
			if (!type.bIndexFileExplicitlySet) {
				final String fullLineage = TypeLineage.getFullLineage(ctx, name);
				if (null == fullLineage) {
					continue;
				}

				String[] lineageSplit = fullLineage.split("\u0007");
				for (int index = lineageSplit.length - 2; index >= 0; index--) {
					TypeDefinition baseType = typeMap.get(lineageSplit[index].trim());
					if (null == baseType) {
						continue;
					}
					if (baseType.bIndexFileExplicitlySet) {
						type.bIndexFile = baseType.bIndexFile;
						break; // break out the parent type loop
					}
				}
			}
		}
	}

	/**
	 * Update the "excludepolicies" attribute for description types. if a type
	 * without explicit indexfile setting has no excludepolicies, copy them from
	 * the nearest parent that has excludepolicies set.
	 * 
	 * @param typeMap
	 * @throws MatrixException
	 */
	private void updateExcludepolicies(Context ctx, Map<String, TypeDefinition> typeMap) throws MatrixException {
		for (TypeDefinition type : typeMap.values()) {
			if (null != type.excludepolicies && !type.excludepolicies.isEmpty()) {
				continue;
			}
			String name = type.name;
			if (!type.bIndexFileExplicitlySet) {
				final String fullLineage = TypeLineage.getFullLineage(ctx, name);
				if (null == fullLineage) {
					continue;
				}
				String[] lineageSplit = fullLineage.split("\u0007");
				for (int index = lineageSplit.length - 2; index >= 0; index--) {
					TypeDefinition baseType = typeMap.get(lineageSplit[index].trim());
					if (null == baseType) {
						continue;
					}
					if (null != baseType.excludepolicies && !baseType.excludepolicies.isEmpty()) {
						type.excludepolicies = baseType.excludepolicies;
						break; // break out the parent search loop
					}
				}
			}
		}
	}

	private Set<Field> getInheritOverrideFields(Context ctx, Map<String, Set<Field>> overrideFieldsMap,
			TypeDefinition type, boolean isBO) throws MatrixException {
		Set<Field> modifiableTypes = overrideFieldsMap.get(type.name);
		if (!Objects.isNull(modifiableTypes)) {
			return modifiableTypes;
		}
		if (type.inheritfields.equalsIgnoreCase("true")) {
			final String fullLineage = isBO ? TypeLineage.getFullLineage(ctx, type.name)
					: RelationshipLineage.getFullLineage(ctx, type.name);
			if (null != fullLineage && !fullLineage.isEmpty()) {
				String[] lineageSplit = fullLineage.split("\u0007");
				for (int index = lineageSplit.length - 2; index >= 0; index--) {
					modifiableTypes = overrideFieldsMap.get(lineageSplit[index].trim());
					if (!Objects.isNull(modifiableTypes)) {
						return modifiableTypes;
					}
				}
			}
		}
		return new HashSet<>();
	}

	private void updateTypeInheritFields(Context ctx, Map<String, TypeDefinition> typeMap, boolean isBO)
			throws MatrixException {
		List<String> toRemove = new ArrayList<>();
		for (TypeDefinition type : typeMap.values()) {
			String name = type.name;
			String wlist = type.includes;
			if (type.inheritfields.equalsIgnoreCase("true")) {
				final String fullLineage = isBO ? TypeLineage.getFullLineage(ctx,name) : RelationshipLineage.getFullLineage(ctx,name);
				if (null == fullLineage || fullLineage.isEmpty()) {
					continue;
				}
				String[] lineageSplit = fullLineage.split("\u0007");
				for (int index = lineageSplit.length - 2; index >= 0; index--) {
					TypeDefinition baseType = typeMap.get(lineageSplit[index].trim());
					if (null == baseType) {
						continue;
					}

					if (wlist.isEmpty() && baseType.searchableByFTS == type.searchableByFTS && baseType.isIndexed == type.isIndexed) {
						toRemove.add(name);
					}

					String basewlist = baseType.includes;
					if (!basewlist.isEmpty()) {
						HashSet<String> basFields = new HashSet<String>(Arrays.asList(basewlist.split(",")));
						HashSet<String> typFields = new HashSet<>(Arrays.asList(type.includes.split(",")));
						typFields.addAll(basFields);
						type.includes = String.join(",", typFields);
					}

					//Stop at an ancestor that does not inherit fields itself
					if(baseType.inheritfields.equalsIgnoreCase("false")){
						break;
					}
				}
			}
		}
		for (String obj : toRemove) {
			typeMap.remove(obj);
		}
	}

	private void updateTypeExtFields(Context ctx, Map<String, TypeDefinition> typeMap, List<Latticetypeextfield> rosTypesExtFields)
	{
		if(rosTypesExtFields == null)
		{
			return;
		}
		Latticetypeextfield[] rosTypesExtFieldsA = rosTypesExtFields.toArray(new Latticetypeextfield[0]);
		for(int i = rosTypesExtFieldsA.length-1; i >= 0; i--)
		{
			String name = rosTypesExtFieldsA[i].getName();
			for(TypeDefinition type : typeMap.values())
			{
				String wlist = type.includes;
				if(!type.name.equals(name))
				{
					continue;
				}
				String[] extFields = rosTypesExtFieldsA[i].getIncludes().split(",");
				for(String extField : extFields)
				{
					if(("," + wlist + ",").indexOf("," + extField + ",") < 0)
					{
						wlist = wlist.isEmpty() ? extField : wlist + "," + extField;
					}
				}
				type.includes = wlist;
				break;
			}
		}
	}


	private void updateTypeExclusion(Context ctx, Map<String, TypeDefinition> typeMap, boolean isBO) throws MatrixException {

		for (TypeDefinition type : typeMap.values()) {
			if(type.bActive){
				continue;
			}
			final String name = type.name;
			final String fullLineage = isBO ? TypeLineage.getFullLineage(ctx,name) : RelationshipLineage.getFullLineage(ctx,name);
			if (null == fullLineage || fullLineage.isEmpty()) {
				continue;
			}
			String[] lineageSplit = fullLineage.split("\u0007");
			for (int index = lineageSplit.length - 2; index >= 0; index--) {
				TypeDefinition baseType = typeMap.get(lineageSplit[index].trim());
				if (null == baseType) {
					continue;
				}

				final String excludetypes = baseType.excludetypes;
				if (("," + excludetypes + ",").indexOf("," + name + ",") < 0) {
					baseType.excludetypes = excludetypes.isEmpty() ? name : excludetypes + "," + name;
				}
			}
		}
	}


	private void updateTypeStaleData(Context ctx, Map<String, TypeDefinition> typeMap, boolean isBO)
			throws MatrixException {
		for (TypeDefinition type : typeMap.values()) {
			if (null != type.staleData) {
				continue; // the staledata attribute of the type defined in the config.xml
				// will be used.
			}
			final String name = type.name;
			final String fullLineage = isBO ? TypeLineage.getFullLineage(ctx, name) : RelationshipLineage.getFullLineage(
					ctx, name);
			if (null == fullLineage || fullLineage.isEmpty()) {
				continue;
			}
			String[] lineageSplit = fullLineage.split("\u0007");
			if (lineageSplit == null || lineageSplit.length < 2) {
				if (null == type.staleData || type.staleData.isEmpty()) {
					type.staleData = "true";
				}
				continue;
			}

			TypeDefinition baseType = null;
			for (int index = lineageSplit.length - 2; index >= 0; index--) {
				baseType = typeMap.get(lineageSplit[index].trim());
				if (null == baseType) {
					type.staleData = "true";
					continue;
				}
				final String staledata = baseType.staleData;
				if (!staledata.isEmpty() && "false".equalsIgnoreCase(staledata)) {
					type.staleData = "false";
					break;
				}
				type.staleData = "true";
				break;
			}
		}
	}


	private Set<String> getHiddenLatticeTypes(Context ctx, String latticeType) {
		Set<String> hiddenTypes = new HashSet<>();
		try {
			String listCmdResult = IndexingUtils.runCommand(ctx, "list $1 where $2 ",
					new String[] { latticeType, "hidden" });
			BufferedReader reader = new BufferedReader(new StringReader(listCmdResult));
			String line = null;
			while ((line = reader.readLine()) != null) {
				hiddenTypes.add(line);
			}
		} catch (Exception e) {
			Log.OLOGGER.error(Log.getTenantMarker(tenant),
					"An error happened while computing hidden types set: '" + e.getMessage() + "'", e);
		}
		return hiddenTypes;
	}

	/**
	 * Update the "searchable" attribute for description types. if the child's
	 * searchable is not set and its parent's searchable is set, copy the
	 * parent's searchable.
	 *
	 * @param typeMap
	 * @throws MatrixException
	 */
	private void updateSearchable(Context ctx, Map<String, TypeDefinition> typeMap, boolean isBO)
			throws MatrixException {

		Set<String> hiddenLatticeTypes = getHiddenLatticeTypes(ctx, isBO ? "type" : "relationship");

		for (TypeDefinition type : typeMap.values()) {
			if (null != type.searchableByFTS) {
				continue; // keep the configuration from XML
			}
			// no searchable definition in XML, try to get searchable setting from parent
			final String name = type.name;

			if (hiddenLatticeTypes.contains(name)) {
				type.searchableByFTS = false;
				continue;
			}

			final String fullLineage = isBO ? TypeLineage.getFullLineage(ctx, name) : RelationshipLineage.getFullLineage(
					ctx, name);
			if (null == fullLineage || fullLineage.isEmpty()) {
				Log.BLOGGER.warn(Log.getTenantMarker(tenant),
						"Failed to retrieve type lineage for " + (isBO ? "BO " : "REL ") + name
						+ ", searchable value will be set to true");
				type.searchableByFTS = true;
				continue;
			}
			String[] lineageSplit = fullLineage.split("\u0007");
			TypeDefinition baseType = null;
			for (int index = lineageSplit.length - 2; index >= 0; index--) {
				baseType = typeMap.get(lineageSplit[index].trim());
				if (null == baseType || null == baseType.searchableByFTS) {
					continue;
				}
				type.searchableByFTS = baseType.searchableByFTS;
				break;
			}

			if (null == type.searchableByFTS) {
				type.searchableByFTS = true;
			}
		}
	}


	// handle only one BoType or one RelType
	private final setOfIndexedFields parseOneBoRelTypeFields(FieldParser fp, Latticetypefield ifs, List<String> allBoRoTypes)
			throws MatrixException {

		final List<com.calnera.search.index.config.parser.bean.Field> fieldList = ifs.getFIELD();
		final List<com.calnera.search.index.config.parser.bean.Taxonomy> taxonomyList = ifs.getTAXONOMY();
		final List<Tagtaxonomy> taglist = ifs.getTAGTAXONOMY();
		final String name = ifs.getName().trim();
		final String usage = ifs.getUsage();
		return new setOfIndexedFields(name, fp.parseFields(fieldList, name, usage, allBoRoTypes),
				fp.parseTaxonomies(taxonomyList, name), fp.parseTaxonomies(taglist, name));
	}


	private MapOfFields parseTypeFields(Context ctx, FieldParser fp,
			List<Latticetypefield> globalFieldList, List<String> appliList, String fullName,
			List<String> globalList, Latticetypefield defaultList, String defaultBasicListName, Map<String, Set<Field>> overrideFieldsMap, List<String> allBoRoTypes)
			throws MatrixException {
		String defaultBasicName = "";
		final MapOfFields maps = new MapOfFields();
		if(defaultList != null){
			defaultBasicName = defaultList.getName();
			final setOfIndexedFields basicSetFields = parseOneBoRelTypeFields(fp, defaultList, allBoRoTypes);
			maps.put(basicSetFields.name, basicSetFields);
		}
		if (null != globalFieldList) {
			for (final Latticetypefield itemlist : globalFieldList) {
				setOfIndexedFields re = null;
				if (ConfigParserUtil.parseBoolean(fullName, itemlist
						.getName(), "global", itemlist.getGlobal())) {
					re = parseOneBoRelTypeFields(fp, itemlist, allBoRoTypes);
					globalList.add(re.name);
				}
				final String appliname = itemlist.getApplication();
				if (null == appliname || appliname.length() <= 0) {
					final setOfIndexedFields tmpr = null != re ? re : parseOneBoRelTypeFields(fp,
							itemlist, allBoRoTypes);
					if (null != maps.put(tmpr.name, tmpr)) {
						throw new MatrixException("duplicate " + fullName
								+ " ITEM in XML config: " + tmpr.name);
					}
				} else {
					String[] appli = appliname.split(",");
					for (String a : appli) {
						if (appliList.contains(a)) {
							final setOfIndexedFields tmpr = null != re ? re : parseOneBoRelTypeFields(fp,
									itemlist, allBoRoTypes);
							if (null != maps.put(tmpr.name, tmpr)) {
								throw new MatrixException("duplicate " + fullName
										+ " ITEM in XML config: " + tmpr.name);
							}
							break;
						}
					}
				}
			}
		}
		if (defaultList != null && maps.containsKey(defaultBasicListName)) {
			overrideConfigBasics(ctx, maps, overrideFieldsMap, defaultBasicListName, defaultBasicName);
		}
		return maps;
	}

	/**
	 * Replace config defaultbasics contents by contents defined in overide rule
	 * @param boRoTypesFields Config fields map
	 * @param overrideFieldsMap 
	 * @param defaultBasicFieldsName
	 * @param configBasicsName
	 */
	private void overrideConfigBasics(Context ctx, MapOfFields boRoTypesFields, Map<String, Set<Field>> overrideFieldsMap, 
			String defaultBasicFieldsName, String configBasicsName) {
		setOfIndexedFields defaultFields = boRoTypesFields.remove(defaultBasicFieldsName);
		if(defaultFields != null){
			setOfIndexedFields configFields = boRoTypesFields.get(configBasicsName);
			List<? extends Field> finalDefaultFields = overrideFields(ctx,configFields.fields, defaultFields.fields, overrideFieldsMap);
			List<? extends Field> finalDefaultTaxo = overrideFields(ctx,configFields.taxonomies, defaultFields.taxonomies, overrideFieldsMap);
			List<? extends Field> finalDefaultAttributes = overrideFields(ctx,configFields.tagtaxonomies, defaultFields.tagtaxonomies, overrideFieldsMap);
			boRoTypesFields.put(configBasicsName, new setOfIndexedFields(configFields.name, 
					finalDefaultFields != null ? finalDefaultFields.toArray(new Field[0]) : configFields.fields, 
							finalDefaultTaxo != null ? finalDefaultTaxo.toArray(new Taxonomy[0]) : configFields.taxonomies, 
									finalDefaultAttributes != null ? finalDefaultAttributes.toArray(new TagTaxonomy[0]) : configFields.tagtaxonomies));
		}

	}

	/**
	 * Replaces fields of fieldList by the same-named fields of overrideList that override the default,
	 * and records the fields restricted to override types in the types table
	 * @param ctx 
	 * @param fieldList
	 * @param overrideList Override Fields list
	 * @param boRoTypesTypesTable 
	 * @return
	 */
	private List<? extends Field> overrideFields(Context ctx, Field[] fieldList, Field[] overrideList, Map<String, Set<Field>> boRoTypesTypesTable) {
		List<Field> finalField = new ArrayList<Field>();
		Map<String, Field> overridelistHST = new HashMap<>();
		for(Field modifFields : overrideList){
			String overrideTypes = modifFields.getOverrideTypes();
			if(overrideTypes== null || overrideTypes.isEmpty()) {
				overridelistHST.put(modifFields.getName(), modifFields);
			}
			if(overrideTypes != null && overrideTypes.length() > 0) {
				for(String overrideType : overrideTypes.split(",")) {
					try {
						//Get all Derived types of override type
						Set<String> derivedBOTypes = CrawlerCache.getDerivedBOTypes(ctx).get(overrideType);
						
						if(derivedBOTypes != null) {
							//Create an override table for each a child type
							for(String boType : derivedBOTypes){
								if(boRoTypesTypesTable.get(boType) == null){
									boRoTypesTypesTable.put(boType, new HashSet<Field>());
								}
								boRoTypesTypesTable.get(boType).add(modifFields);
							}
						}
					} catch (MatrixException e) {
						Log.OLOGGER.error(Log.getTenantMarker(tenant),"unable to get child types of type: {} ",overrideType, e);
					}
					

					if(boRoTypesTypesTable.get(overrideType) == null){
						boRoTypesTypesTable.put(overrideType, new HashSet<Field>());
					}
					boRoTypesTypesTable.get(overrideType).add(modifFields);
				}
			}
		} 
		for(Field field : fieldList) {			
			if(overridelistHST.containsKey(field.getName())) {
				Field overrideField = overridelistHST.get(field.getName());
				if(overrideField!= null && overrideField.isOverrideDefault()){
					finalField.add(overrideField);
				}else {
					finalField.add(field);
				}
			} else {
				finalField.add(field);
			}
		}

		return finalField;
	}

	public static final class setOfIndexedFields {

		public final String name;
		public final Field[] fields;
		public final Taxonomy[] taxonomies;
		public final Taxonomy[] tagtaxonomies;

		public setOfIndexedFields(String name, Field[] fields, Taxonomy[] taxonomies, Taxonomy[] tagtaxonomies) {
			this.name = name;
			this.fields = fields;
			this.taxonomies = taxonomies;
			this.tagtaxonomies = tagtaxonomies;
		}
	}

	public static final class MapOfFields extends HashMap<String, setOfIndexedFields> {
		private static final long serialVersionUID = 1;

		public Taxonomy[] taxonomies(final String[] wantedSetOfIndexedFields,
				Set<Field> overiddenSetOfIndedFields) {
			final List<Taxonomy> arrayList = new ArrayList<Taxonomy>();
			for (int i = 0; i < wantedSetOfIndexedFields.length; i++) {
				final setOfIndexedFields indexedFields = get(wantedSetOfIndexedFields[i].trim());
				if (indexedFields != null) {
					arrayList.addAll(Arrays.asList(indexedFields.taxonomies));
					final Taxonomy[] tagTaxonomies = indexedFields.tagtaxonomies;
					arrayList.addAll(Arrays.asList(tagTaxonomies));
				}
			}
			if(overiddenSetOfIndedFields != null ){
				List<Taxonomy> toBeRemoved = new ArrayList<Taxonomy>();
				Iterator<Taxonomy> it = arrayList.iterator();
				while(it.hasNext()){
					Taxonomy defaultField = (Taxonomy)it.next();
					for(Field overridenField: overiddenSetOfIndedFields ) {
						if(defaultField.getName().equals(overridenField.getName())) {
							toBeRemoved.add((Taxonomy)overridenField);
							it.remove();
						}
					}
				}
				arrayList.addAll(toBeRemoved);
			}
			return arrayList.toArray(new Taxonomy[0]);

		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		public Field[] fields(final String[] wantedSetOfIndexedFields,
				Set<String> disabledSetOfIndedFields, Set<Field> overiddenSetOfIndedFields) {
			final List arrayList = new ArrayList();
			for (int i = 0; i < wantedSetOfIndexedFields.length; i++) {
				final setOfIndexedFields indexedFields = get(wantedSetOfIndexedFields[i].trim());
				if (indexedFields != null) {
					arrayList.addAll(Arrays.asList(indexedFields.fields));
				}
			}

			if(disabledSetOfIndedFields != null){
				List< Field> toBeRemoved = new ArrayList<Field>();
				for(Field defaultField : (List<Field>)arrayList){
					for(String disabledField: disabledSetOfIndedFields ) {
						if(defaultField.getName().equals(disabledField)) {
							toBeRemoved.add(defaultField);
						}
					}
				}
				arrayList.removeAll(toBeRemoved);
			}
			if(overiddenSetOfIndedFields != null){
				List<Field> overriden = new ArrayList<Field>();
				List< Field> toBeRemoved = new ArrayList<Field>();
				for(Field defaultField : (List<Field>)arrayList){
					for(Field overridenField: overiddenSetOfIndedFields ) {
						if(defaultField.getName().equals(overridenField.getName())) {
							overriden.add(overridenField);
							toBeRemoved.add(defaultField);
						}
					}
				}
				arrayList.removeAll(toBeRemoved);
				arrayList.addAll(overriden);
			}
			return (Field[]) arrayList.toArray(new Field[0]);
		}
	}

	private static final class FieldParser {
		private final Map<String, Field> map;

		private final Context context;

		private final String translateProgram;

		private final String translateMethod;

		private final LatticeType latticeType;
		private String tenant;

		private FieldParser(Context context, String translateProgram,
				String translateMethod, LatticeType latticeType) {
			this.tenant = Config.getTenant(context);
			this.map = new HashMap<String, Field>();
			this.context = context;
			this.translateProgram = translateProgram;
			this.translateMethod = translateMethod;
			this.latticeType = latticeType;
		}

		private Taxonomy[] parseTaxonomies(final List<? extends com.calnera.search.index.config.parser.bean.Taxonomy> parsed_taxo,
				final String name) throws MatrixException {
			final List<Taxonomy> optionTaxo = new ArrayList<Taxonomy>();
			for (final com.calnera.search.index.config.parser.bean.Taxonomy taxonomy : parsed_taxo) {
				final String afield = taxonomy.getName();
				if (null == afield || afield.length() == 0) {
					throw new MatrixException("Missing name for taxonomy. Please check the config.xml");
				}
				final String suffixByBoType = taxonomy.getKey();
				String originalAFieldName = afield.toLowerCase();
				if (null != suffixByBoType && !suffixByBoType.isEmpty()) {
					originalAFieldName = afield.toLowerCase() + "\u0007" + suffixByBoType;
				}

				final String select = taxonomy.getSelect();
				if (null == select || select.length() == 0) {
					throw new MatrixException("Missing select for taxonomy <<"
							+ afield + ">>");
				}
				{
					if (map.containsKey(originalAFieldName) && !"bo_defaultbasics".equalsIgnoreCase(name)
							&& !"rel_defaultbasics".equalsIgnoreCase(name)) {
						switch (latticeType) {
						case BUSINESSOBJECT:
							if (ConfigBasics.isBOBasic(originalAFieldName)) {
								Log.BLOGGER.warn(Log.getTenantMarker(context),
										"Internal taxonomy: {} should not be defined as BOTYPEFIELDS in config.xml", originalAFieldName);
								continue;
							}
							break;
						case RELATIONSHIP:
							if (ConfigBasics.isROBasic(originalAFieldName)) {
								Log.BLOGGER
								.warn(Log.getTenantMarker(context),
										"Internal taxonomy: {} should not be defined as RELATIONSHIPTYPEFIELDS in config.xml",
										originalAFieldName);
								continue;
							}
							break;
						default:
							break;
						}
						final Object otherTaxonomyWithSameName = map
								.get(originalAFieldName);
						if (otherTaxonomyWithSameName instanceof Field && !(otherTaxonomyWithSameName instanceof Taxonomy)) {
							throw new RuntimeException(
									"invalid XML searchindex configuration: conflict between field & taxonomy named '"
											+ originalAFieldName + "'");
						} else if (!((Taxonomy) otherTaxonomyWithSameName)
								.getSelectable().equals(select)) {
							Log.BLOGGER
							.warn(Log.getTenantMarker(context),
									"invalid XML searchindex configuration: duplicate taxonomy '{}'",
									originalAFieldName);
						}
						Log.BLOGGER.warn(Log.getTenantMarker(context),
								"duplicate TAXONOMY in XML config: {}",
								originalAFieldName);
					}

					final boolean isTag = taxonomy instanceof Tagtaxonomy;
					final boolean onlyForSDC = ConfigParserUtil.parseBoolean(
							isTag ? "TAGTAXONOMY" : "TAXONOMY", originalAFieldName, "onlyForSDC", taxonomy.getOnlyForSDC());
					final boolean fts = ConfigParserUtil.parseBoolean(
							isTag ? "TAGTAXONOMY" : "TAXONOMY", originalAFieldName, "fts", taxonomy.getFts());
					final boolean override = ConfigParserUtil.parseBoolean(
							isTag ? "TAGTAXONOMY" : "TAXONOMY", originalAFieldName, "override", taxonomy.getOverride());

					final String overrideTypes = taxonomy.getOverrideTypes();
					Taxonomy t = null;
					if (isTag) {
						t = new TagTaxonomy(afield, suffixByBoType, select, Collections.emptyMap(), onlyForSDC, fts, override, overrideTypes, null);
					} else {
						t = new Taxonomy(afield, suffixByBoType, select, Collections.emptyMap(), onlyForSDC, fts, override, overrideTypes, null);
					}

					if (map.containsKey(originalAFieldName)
							&& (!map.containsKey(originalAFieldName) || !("bo_defaultbasics".equalsIgnoreCase(name)
									|| "rel_defaultbasics".equalsIgnoreCase(name)) || !override)) {
						continue;
					}
					optionTaxo.add(t);
					map.put(originalAFieldName, t);
				}

			}
			return (Taxonomy[]) optionTaxo.toArray(new Taxonomy[optionTaxo.size()]);
		}

		@SuppressWarnings("unchecked")
		Field[] parseFields(final List<com.calnera.search.index.config.parser.bean.Field> parsed_fields, final String name,
				final String usage, List<String> allBoRoTypes) throws MatrixException {
			final List<Field> optionfields = new ArrayList<Field>();
			Set<String> paths = new HashSet<>();
			for (final com.calnera.search.index.config.parser.bean.Field field : parsed_fields) {
				final String afield = field.getName();
				if (null == afield || afield.length() == 0) {
					throw new MatrixException("Missing name for field. Please check the config.xml");
				}
				final String suffixByBoType = field.getKey();
				String originalAFieldName = afield.toLowerCase();
				if (null != suffixByBoType && !suffixByBoType.isEmpty()) {
					originalAFieldName = afield.toLowerCase() + "\u0007" + suffixByBoType;
				}

				if (Config.INTERNAL_FIELD_NAMES.contains(originalAFieldName)) {
					throw new MatrixException(
							"Declaration of field name '" + originalAFieldName + "' is forbidden, used internally.");
				}

				final String select = new DataModelConfigParser(tenant).translateSymbolic(context, translateProgram,
						translateMethod, field.getSelect());
				if (select == null || select.length() == 0) {
					throw new MatrixException("Missing select for field <<" + afield + ">>");
				}

				if (null != usage && "path".equalsIgnoreCase(usage) && select.startsWith("paths[")) {
					String usefulPart = select.substring("paths[".length(), select.indexOf("]"));
					if (paths.add(usefulPart)) {
						int fieldType = ConfigParserUtil.parseType("STRING");
						if ("SemanticRelation".equalsIgnoreCase(usefulPart)) {
							optionfields.add(new Field("pathsr", usefulPart, "CONST:", fieldType, false, null, false, "", true, false, false, false,
									false, false, false, false, null, true, null, null));
						} else {
							optionfields.add(new Field("internal_path_" + usefulPart, usefulPart, "CONST:", fieldType, false, null, false, "", true, false, false,
									false, false, false, false, false, null, true, null, null));
						}
						optionfields.add(new Field("sdccode", usefulPart, "CONST:internalpaths", fieldType, false, null, false, "", false, false, false, false,
								false, true, false, false, null, false, null, null));
						Set<String> allPathAttributes = new HashSet<>();
						allPathAttributes.addAll(Arrays.asList(".path", ".path.id", ".path.attribute[Role]", ".path.attribute[Semantics]", ".path.attribute[IDRel]", ".path.attribute[RoleSemantics]", ".path.attribute[AppIndex]"));
						if ("SemanticRelation".equalsIgnoreCase(usefulPart)) {
							for (PathsHelper.OptionalPathAttribute attribute : EnumSet.of(PathsHelper.OptionalPathAttribute.SR_PGP_COLOR_RGB,
									PathsHelper.OptionalPathAttribute.SR_PGP_INHERITANCE,
									PathsHelper.OptionalPathAttribute.SR_PGP_LINE_TYPE,
									PathsHelper.OptionalPathAttribute.SR_PGP_OPACITY,
									PathsHelper.OptionalPathAttribute.SR_PGP_PICK,
									PathsHelper.OptionalPathAttribute.SR_PGP_SHOW,
									PathsHelper.OptionalPathAttribute.SR_PGP_WIDTH,
									PathsHelper.OptionalPathAttribute.SR_PMR_MATH_CONVENTION_MATRIX,
									PathsHelper.OptionalPathAttribute.SR_SR_IDENTIFIER,
									PathsHelper.OptionalPathAttribute.SR_SR_ACTOR_TYPE,
									PathsHelper.OptionalPathAttribute.SR_SR_POSITION_MATRIX)) {
								allPathAttributes.add(".path.attribute[" + attribute.getAttributeFullName() + "]");
								allPathAttributes.add(".path.attribute[" + attribute.getAttributeFullName() + "].size");
								allPathAttributes.add(".path.interface[" + attribute.getInterfaceName() + "]");
							}
						}
						allPathAttributes.forEach(pathAttribute -> {
							optionfields.add(new Field(usefulPart, pathAttribute, select + pathAttribute, fieldType, false, null, false, "", false, false, false, false,
									false, true, false, false, null, false, field.getSixw(), null));
						});
					}
					continue;
				}

				if ("sdccode\u0007internallinks".equals(originalAFieldName)) {
					int type = ConfigParserUtil.parseType(field.getType());
					for (String type2 : allBoRoTypes) {
						optionfields.add( new Field("internal_link_" + type2, type2, "CONST:", type, false, null, false, "", true, false, false,
								false, false, false, false, false, null, true, null, null));
					}
				}

				final String type = field.getType();
				if (type == null || type.length() == 0) {
					throw new MatrixException("Missing type for field <<" + afield + ">>");
				}
				{
					final boolean parametric = type.toLowerCase().endsWith(
							"parametric")
							|| type.toLowerCase().endsWith("classification");
					final int t = ConfigParserUtil.parseType(type);
					boolean sortable = ConfigParserUtil.parseBoolean("FIELD",
							afield, "sortable", field.getSortable());
					if (!sortable) { // sortable default is false, if sortable is not set then try to read fastsort attribute
						sortable = ConfigParserUtil.parseBoolean("FIELD",
								afield, "fastsort", field.getFastsort());
					}

					if (this.map.containsKey(originalAFieldName) && !"bo_defaultbasics".equalsIgnoreCase(name)
							&& !"rel_defaultbasics".equalsIgnoreCase(name)) {
						switch (latticeType) {
						case BUSINESSOBJECT:
							if (ConfigBasics.isBOBasic(afield)) {
								Log.BLOGGER
								.warn(Log.getTenantMarker(context),
										"Internal field: {} should not be defined as BOTYPEFIELDS in config.xml",
										afield);
								continue;
							}
							break;
						case RELATIONSHIP:
							if (ConfigBasics.isROBasic(afield)) {
								Log.BLOGGER
								.warn(Log.getTenantMarker(context),
										"Internal field: {} should not be defined as RELATIONSHIPTYPEFIELDS in config.xml",
										afield);
								continue;
							}
							break;
						default:
							break;
						}
						final Object otherFieldWithSameName = this.map
								.get(originalAFieldName);
						if (otherFieldWithSameName instanceof Taxonomy) {
							Log.BLOGGER
							.warn(Log.getTenantMarker(context),
									"invalid XML searchindex configuration: conflict between field & taxonomy named '{}'",
									afield);
						}
						Field otherFieldWithSameNameCast = (Field) otherFieldWithSameName;
						if (!otherFieldWithSameNameCast.getName().equals(afield) ||
								!otherFieldWithSameNameCast.getSelectable()
								.equals(select)
								|| otherFieldWithSameNameCast.getType() != t
								|| otherFieldWithSameNameCast.isParametric() != parametric
								|| otherFieldWithSameNameCast.isSortable() != sortable) {
							Log.BLOGGER
							.warn(Log.getTenantMarker(context),
									"invalid XML searchindex configuration: duplicate field '{} {}'",
									afield, otherFieldWithSameNameCast.getName());
						}
						Log.BLOGGER.warn(Log.getTenantMarker(context),
								"duplicate FIELD in XML config: {}", afield);
					}

					Map<String, String> attributeSet = new HashMap<String, String>();
					String sixw = field.getSixw();
					if (sixw != null) {
						attributeSet.put("sixw", field.getSixw());
					}

					Map<QName, String> otherAttributes = field.getOtherAttributes();
					if (otherAttributes != null) {
						for (final QName n : otherAttributes.keySet()) {
							attributeSet.put(n.getLocalPart(), otherAttributes.get(n));
						}
					}
					
					final String summary = field.getSummary();
					boolean searchable = ConfigParserUtil.parseBoolean("FIELD",
							afield, "searchable", field.getSearchable());
					boolean retrievable = ConfigParserUtil.parseBoolean("FIELD",
							afield, "retrievable", field.getRetrievable());
					boolean ramBased = ConfigParserUtil.parseBoolean("FIELD",
							afield, "ramBased", field.getRamBased());
					boolean onlyForSDC = ConfigParserUtil.parseBoolean("FIELD",
							afield, "onlyForSDC", field.getOnlyForSDC());
					boolean onlyForSXI = ConfigParserUtil.parseBoolean("FIELD",
							afield, "onlyForSXI", field.getOnlyForSXI());
					boolean suggest = ConfigParserUtil.parseBoolean("FIELD",
							afield, "suggest", field.getSuggest());
					boolean simpleproperty = ConfigParserUtil.parseBoolean("FIELD",
							afield, "useSimpleProperty", field.getUseSimpleProperty());
					boolean fts = ConfigParserUtil.parseBoolean("FIELD",
							afield, "fts", field.getFts());
					boolean override = ConfigParserUtil.parseBoolean("FIELD", afield, "override", field.getOverride());

					final String overrideTypes = field.getOverrideTypes();
					String multivalued = field.getMultiValued();
					boolean bMultivalued = multivalued == null ? ConfigParserUtil.defaultMultiValuedSetting(t)
							: Boolean.valueOf(multivalued);
					String fieldCondition = field.getSdcRule();

					Field f = new Field(afield, suffixByBoType, select, t, parametric, sortable,
							attributeSet, suggest, summary, retrievable, ramBased, onlyForSDC,
							simpleproperty, bMultivalued, onlyForSXI, fts, override, overrideTypes, searchable,
							sixw, fieldCondition);
					if (this.map.containsKey(originalAFieldName)
							&& (!this.map.containsKey(originalAFieldName) || !("bo_defaultbasics".equalsIgnoreCase(name)
									|| "rel_defaultbasics".equalsIgnoreCase(name)) || !override)) {
						continue;
					}
					optionfields.add(f);
					this.map.put(originalAFieldName, f);
				}
			}
			return (Field[]) optionfields.toArray(new Field[optionfields.size()]);
		}
	}

	/**
	 * This class is used internally to model the include/override field
	 * inheritance structure of the types.
	 *
	 */
	private static final class TypeDefinition {
		public String name;
		public String excludetypes;
		public String excludepolicies;
		public String excludestates;
		public String includes;
		public String inheritfields;
		public Set<String> excludefields = null;
		public boolean bActive = true;
		public Boolean searchableByFTS = null;

		public boolean bIndexFile = true; // only for BOTYPE
		public boolean bIndexFileExplicitlySet = false; // only for BOTYPE
		public String[] aExtension = null; // only for BOTYPE
		public boolean isIndexed = true;
		public boolean isReplace = false;

		private String staleData = null;

		public TypeDefinition(final boolean bActive, final String name, final String excludetypes,
				final String excludepolicies, final String excludestates, final boolean bIndexFile,
				final boolean bIndexFileExplicitlySet, final String includes, final String inheritfields,
				final String excludeFieldList, final String[] aExtension, final boolean isIndexed, final boolean isReplace,
				final String staleData, final String searchable) {
			this.name = name;
			this.excludetypes = excludetypes;
			this.excludepolicies = excludepolicies;
			this.excludestates = excludestates;
			this.bIndexFile = bIndexFile;
			this.bIndexFileExplicitlySet = bIndexFileExplicitlySet;
			this.bActive = bActive;
			this.isIndexed = isIndexed;
			this.isReplace = isReplace;
			this.includes = includes;
			this.inheritfields = inheritfields;
			this.aExtension = aExtension;
			this.staleData = staleData;

			if (null != searchable && !searchable.isEmpty() && (searchable.equalsIgnoreCase("true") || searchable.equalsIgnoreCase("false"))) {
				this.searchableByFTS = Boolean.valueOf(searchable);
			} else if (null != searchable && !searchable.isEmpty()) {
				Log.BLOGGER.warn(Log.getTenantMarker(), "Warning: BOTYPE \"{}\" has typo on \"searchable\" attribute. Valid values are \"true\" or \"false\"", name);
				this.searchableByFTS = null;
			} else {
				this.searchableByFTS = null;
			}

			if (null != excludeFieldList) {
				this.excludefields = new HashSet<String>();
				final StringTokenizer st = new StringTokenizer(excludeFieldList,",");
				while (st.hasMoreTokens()) {
					this.excludefields.add(st.nextToken());
				}
			}
		}
	}

	protected String translateSymbolic(final Context context,
			final String program, final String method, final String symbolic)
					throws MatrixException {
		String result = symbolic;
		try {
			if (context != null && program != null && program.length() > 0 && method != null && method.length() > 0
					&& symbolic != null
					&& symbolic.length() > 0) {
				result = (String) JPO.invoke(context, program, null, method, JPO.packArgs(symbolic), String.class);
			}
		} catch (Exception e) {
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while translating symbolic!!!!", e);
			throw new MatrixException(e);
		}
		return result;
	}

}
