/*
 * Checks an indexer XML config for consistency and writes a health report for each vault pattern.
 * The constructor loads the main config text, which must exist and be non-empty, plus an optional
 * ignore file. check() unmarshals the text into an INDEXER bean with JAXB, validates the global
 * settings, and collects business-object and relationship fields per vault pattern into maps
 * shared across the instance. For each pattern it merges both lists and reports three problems:
 * same-named fields with differing definitions, attribute selects used by several fields, and sixw
 * tags whose fields disagree on settings. A second check() on the same instance finds the
 * lattice-name sets already filled and throws on the first BOTYPEFIELDS name it sees again.
 */
package com.calnera.search.index.config.checker;

import com.calnera.jdom.Element;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.Field;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.config.parser.ConfigParserUtil;
import com.calnera.search.index.config.parser.bean.ACCESS;
import com.calnera.search.index.config.parser.bean.ADDWILDCARD;
import com.calnera.search.index.config.parser.bean.CONSOLIDATIONSERVER;
import com.calnera.search.index.config.parser.bean.INDEXEDVAULTS;
import com.calnera.search.index.config.parser.bean.INDEXER;
import com.calnera.search.index.config.parser.bean.Latticetypefield;
import com.calnera.search.index.config.parser.bean.MAXPARVALUES;
import com.calnera.search.index.config.parser.bean.MODE;
import com.calnera.search.index.config.parser.bean.PAGE;
import com.calnera.search.index.config.parser.bean.PLMPARAM;
import com.calnera.search.index.config.parser.bean.PROVIDER;
import com.calnera.search.index.config.parser.bean.SEARCH;
import com.calnera.search.index.config.parser.bean.SERVER;
import com.calnera.search.index.config.parser.bean.SUGGEST;
import com.calnera.util.MxXMLUtils;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

/**
 * Holds the collected per-vault state that parseFields(INDEXER, ...) fills and check() reads back
 * for the report.
 */
public class ConfigCheckerInternal {

	/** map store fields per vault pattern <FIELDS> part */
	Map<String, List<Field>> vaultBOFields = new HashMap<String, List<Field>>();
	/**
	 * Relationship-lattice fields keyed by the INDEXEDVAULTS names string, built the same way as
	 * vaultBOFields.
	 */
	Map<String, List<Field>> vaultRELFields = new HashMap<String, List<Field>>();
	/**
	 * Lattice names seen per vault pattern, used to reject a repeated name under the same pattern
	 * string. This applies even across two INDEXEDVAULTS entries that share the pattern.
	 * relFieldSetNames does the same for relationship lattices, kept apart so a BO and a REL
	 * lattice may share a name.
	 */
	Map<String, Set<String>> boFieldSetNames = new HashMap<String, Set<String>>();
	Map<String, Set<String>> relFieldSetNames = new HashMap<String, Set<String>>();

	/** list stores all vaults pattern presented in config */
	List<String> vaultList = new ArrayList<String>();
	/**
	 * Used only to print the canonical config path in the report header.
	 */
	private final String configFileName;

	/**
	 * Non-null and non-empty once the constructor returns; check() parses it.
	 */
	private String xmlContent = null;
	/**
	 * Stays null when the ignore file does not exist, which makes parseIgnoreFields a no-op.
	 */
	private String ignoreContent = null;

	/**
	 * A missing main file raises IOException and empty content raises Exception, so a built
	 * instance always has config text. The ignore file is read line by line, and each line is
	 * re-terminated with "\n". A read error is only printed, and ignoreContent then holds whatever
	 * lines were appended before it.
	 */
	public ConfigCheckerInternal(String actualConfigName, String ignoreConfigName) throws Exception {
			super();
			configFileName = actualConfigName;

			File configFile = new File(actualConfigName);
			File ignoreXMLFile = new File(ignoreConfigName);
			if (!configFile.exists()) {
				throw new IOException("main config file not found: " + configFile.getCanonicalPath());
			}
			xmlContent = ConfigParserUtil.XMLFileToString(configFile, true);
			if (xmlContent == null || xmlContent.isEmpty()) {
				throw new Exception("config file is empty.");
			}			

			if (ignoreXMLFile.exists()) {
				StringBuilder contentBuilder = new StringBuilder();

				// try-with-resources closes the line stream that Files.lines keeps open on the
				// file.
				try (Stream<String> stream = Files.lines(Paths.get(ignoreConfigName))) {
					stream.forEach(s -> contentBuilder.append(s).append("\n"));
				
				} catch (IOException e) {
					e.printStackTrace();
				}
				ignoreContent = contentBuilder.toString();
			}
		}

	public void closeAllFiles() {

	}

	/**
	 * get a list of vault patterns, includes all patterns presented in the config
	 */
	public List<String> getAllVaults() {
		// Returns the field itself, not a copy, so callers see later additions and can change the
		// checker's own list.
		return vaultList;
	}

	/**
	 * get business object fields per vault pattern
	 * 
	 */
	public Map<String, List<Field>> getBOFieldsPerVault() {
		return vaultBOFields;
	}

	public Map<String, List<Field>> getRELFieldsPerVault() {
		return vaultRELFields;
	}

	/**
	 * parseFields parse fields per indexer and store them in vaultBOFields and
	 * vaultRELFields
	 * 
	 * @param indexer
	 * @throws Exception
	 */
	private void parseFields(INDEXER indexer, List<String> cloudEnableVaulePatternList) throws Exception {
		List<INDEXEDVAULTS> vaultList = indexer.getINDEXEDVAULTS();
		for (INDEXEDVAULTS vault : vaultList) {
			String vauleName = vault.getNames();
			this.vaultList.add(vauleName);

			FieldParser boParser = new FieldParser(LatticeType.BUSINESSOBJECT);
			FieldParser relParser = new FieldParser(LatticeType.RELATIONSHIP);
			// parse BO fields
			List<Latticetypefield> boFieldList = vault.getBOTYPEFIELDS();
			for (Latticetypefield boField : boFieldList) {
				String vauleName4BO = boField.getName();
				// The first lattice name under a pattern creates the set; later names rely on
				// Set.add returning false to detect a repeat.
				if (boFieldSetNames.get(vauleName) == null) {
					Set<String> fieldSetNameSet = new HashSet<String>();
					fieldSetNameSet.add(vauleName4BO);
					boFieldSetNames.put(vauleName, fieldSetNameSet);
				} else {
					if (!boFieldSetNames.get(vauleName).add(vauleName4BO)) {
						throw new Exception("duplicate " + "<BOTYPEFIELDS name = " + vauleName4BO + "> ITEM in XML config");
					}
				}

				// The list is created lazily so several lattices and several entries with the same
				// pattern append to one list.
				if (vaultBOFields.get(vauleName) == null) {
					List<Field> aFieldList = new ArrayList<Field>();
					vaultBOFields.put(vauleName, aFieldList);
				}
				vaultBOFields.get(vauleName).addAll(parseOneBoRelTypeFields(boParser, boField, cloudEnableVaulePatternList));
			}

			// parse REL fields
			List<Latticetypefield> relationshipFieldList = vault.getRELATIONSHIPTYPEFIELDS();
			// The same duplicate rule and accumulation as for BO lattices, against the
			// relationship maps.
			for (Latticetypefield relField : relationshipFieldList) {
				String vauleName4REL = relField.getName();
				if (relFieldSetNames.get(vauleName) == null) {
					Set<String> relFieldSetNameSet = new HashSet<String>();
					relFieldSetNameSet.add(vauleName4REL);
					relFieldSetNames.put(vauleName, relFieldSetNameSet);
				} else {
					if (!relFieldSetNames.get(vauleName).add(vauleName4REL)) {
						throw new Exception("duplicate " + "<BOTYPEFIELDS name = " + vauleName4REL + "> ITEM in XML config");
					}
				}

				if (vaultRELFields.get(vauleName) == null) {
					List<Field> aFieldList = new ArrayList<Field>();
					vaultRELFields.put(vauleName, aFieldList);
				}
				vaultRELFields.get(vauleName).addAll(parseOneBoRelTypeFields(relParser, relField, cloudEnableVaulePatternList));
			}

		}
	}

	/**
	 * combine fields and taxonomies of one lattice type
	 * 
	 * @param parser
	 * @param curlattice
	 * @param cloudEnableVaulePatternList
	 * @return
	 * @throws Exception
	 */
	private List<Field> parseOneBoRelTypeFields(FieldParser parser, Latticetypefield curlattice, List<String> cloudEnableVaulePatternList)
			throws Exception {
		List source = curlattice.getFIELD();
		List source4Taxonomy = curlattice.getTAXONOMY();
		List source4TagTaxonomy = curlattice.getTAGTAXONOMY();
		
		String vauleName4Lattice = curlattice.getName();
		String latticeUsage = curlattice.getUsage();

		List<Field> result = new ArrayList<Field>();
		result.addAll(parser.parseFields(source, vauleName4Lattice, latticeUsage, cloudEnableVaulePatternList));
		result.addAll(parser.parseTaxonomies(source4Taxonomy, vauleName4Lattice, cloudEnableVaulePatternList));
		result.addAll(parser.parseTaxonomies(source4TagTaxonomy, vauleName4Lattice, cloudEnableVaulePatternList));
		return result;
	}

	/**
	 * parse and validate global settings under <INDEXER />
	 * 
	 * @param indexer
	 * @throws Exception
	 */
	private void parseGlobalSettings(INDEXER indexer) throws Exception {

		List<SERVER> serverList = indexer.getSERVER();
		if (serverList == null) {
			throw new Exception("<SERVER/> element is not set in config.xml. This is a mandatory element.");
		}
		for (SERVER server : serverList) {
			if (server.getHost() == null) {
				throw new Exception("Must set host value in the config.xml.");
			}
			int baseport = ConfigParserUtil.parseInteger("SERVER", "", "baseport", server.getBaseport());
			int nbslices = ConfigParserUtil.parseInteger("SERVER", "", "nbslices", server.getNbSlices());
			int timeout = ConfigParserUtil.parseInteger("SERVER", "", "timeout", server.getTimeout());

			PROVIDER provider = indexer.getPROVIDER();
			
			// With no PROVIDER element https is false; otherwise its https attribute is parsed as
			// a boolean.
			Config.https =  (provider == null) ? false : ConfigParserUtil.parseBoolean("PROVIDER", "", "https", provider.getHttps());
			Config.login = null;
			Config.password = null;
			// A baseport of 0 skips the range check entirely.
			if (baseport != 0) {
				ConfigParserUtil.testValidity("SERVER:baseport", baseport, 1024, 65535);
			}
		}

		final String fieldName = "eventmonitor";
		String fieldObjName = "CONSOLIDATIONSERVER";
		CONSOLIDATIONSERVER consolidationServer = indexer.getCONSOLIDATIONSERVER();
		if (consolidationServer != null) {
			// The parsed values here and below are held only in locals. When an element is
			// present, its attributes still go through the ConfigParserUtil parse calls; when it
			// is absent, the literal default is used and nothing is parsed.
			boolean eventmonitor = ConfigParserUtil.parseBoolean(fieldObjName, "", fieldName, consolidationServer.getEventmonitor());
			boolean prettyprinting = ConfigParserUtil.parseBoolean(fieldObjName, "", "prettyprinting", consolidationServer.getPrettyprinting());
		}

		fieldObjName = "ACCESS";
		ACCESS access = indexer.getACCESS();
		if (access != null) {
			boolean checkreadaccess = ConfigParserUtil.parseBoolean(fieldObjName, "", "checkreadaccess", access.getCheckreadaccess());
			boolean check = ConfigParserUtil.parseBoolean(fieldObjName, "", "check", access.getCheck());
			boolean useindexedsecurity = ConfigParserUtil.parseBoolean(fieldObjName, "", "useindexedsecurity", access.getUseindexedsecurity());
			boolean useipclassificationsecurity = ConfigParserUtil.parseBoolean(fieldObjName, "", "useipclassificationsecurity",
					access.getUseipclassificationsecurity());
			boolean includerevokeaccess = ConfigParserUtil.parseBoolean(fieldObjName, "", "includerevokeaccess", access.getIncluderevokeaccess());

		}

		fieldObjName = "SEARCH";
		SEARCH search = indexer.getSEARCH();
		int fillpages = (search == null ? 5 : ConfigParserUtil.parseInteger(fieldObjName, "", "fillpages", search.getFillpages()));
		int countthreshold = (search == null ? 1000000 : ConfigParserUtil.parseInteger(fieldObjName, "", "countthreshold", search.getCountthreshold()));
		boolean implicitwildcardsupport = (search == null ? false : ConfigParserUtil.parseBoolean(fieldObjName, "", "implicitwildcardsupport", search.getImplicitwildcardsupport()));
		boolean blocksinglecharqueries = (search == null ? true : ConfigParserUtil.parseBoolean(fieldObjName, "", "blocksinglecharqueries", search.getBlocksinglecharqueries()));

		fieldObjName = "MODE";
		MODE mode = indexer.getMODE();
		boolean objectnameweightedsearch = (mode == null ? false : ConfigParserUtil.parseBoolean(fieldObjName, "", "objectnameweightedsearch", mode.getObjectnameweightedsearch()));
		boolean evaluateconfigexcludes = (mode == null ? false : ConfigParserUtil.parseBoolean(fieldObjName, "", "evaluateconfigexcludes", mode.getEvaluateconfigexcludes()));
		boolean excludehiddentype = (mode == null ? true : ConfigParserUtil.parseBoolean(fieldObjName, "", "excludehiddentype", mode.getExcludehiddentype()));

		fieldObjName = "MAXPARVALUES";
		MAXPARVALUES maxparvalues = indexer.getMAXPARVALUES();
		// The default of 100 lies inside the 10 to 100000 range, so only an explicit size can fail
		// testValidity.
		int size = (maxparvalues == null ? 100 : ConfigParserUtil.parseInteger(fieldObjName, "", "size", maxparvalues.getSize()));
		ConfigParserUtil.testValidity("MAXPARVALUES:size", size, 10, 100000);

		fieldObjName = "PAGE";
		PAGE page = indexer.getPAGE();
		// PAGE size is parsed as a short and widened. Its upper bound of 32767 equals
		// Short.MAX_VALUE, so only zero or negative values can fail the range check. The default
		// is 1000.
		size = (page == null ? 1000 : (int) ConfigParserUtil.parseShort(fieldObjName, "", "size", page.getSize()));
		ConfigParserUtil.testValidity("PAGE:size", size, 1, 32767);

		fieldObjName = "SUGGEST";
		SUGGEST suggest = indexer.getSUGGEST();
		boolean active = (suggest == null ? false : ConfigParserUtil.parseBoolean(fieldObjName, "", "active", suggest.getActive()));
		int ngrams = (suggest == null ? 1 : ConfigParserUtil.parseInteger(fieldObjName, "", "ngrams", suggest.getNgrams()));
		int rebuildintervalhours = (suggest == null ? 4 : ConfigParserUtil.parseInteger(fieldObjName, "", "rebuildintervalhours", suggest.getRebuildintervalhours()));

		fieldObjName = "PLMPARAM";
		PLMPARAM plmparam = indexer.getPLMPARAM();
		boolean plmparamActive = (plmparam == null ? true : ConfigParserUtil.parseBoolean(fieldObjName, "", "active", plmparam.getActive()));

		fieldObjName = "ADDWILDCARD";
		ADDWILDCARD addWILDCARD = indexer.getADDWILDCARD();
		boolean addWILDCARDActive = (addWILDCARD == null ? true : ConfigParserUtil.parseBoolean(fieldObjName, "", "active", addWILDCARD.getActive()));

	}

	/**
	 * parse config file and also write health summary to a file. Detail info in
	 * ${fileName}. If ${fileName} is empty then a file named with time will be created.
	 * The file is kept only if isForTempFile is true.
	 * 
	 * @param fileName
	 * @param isForTempFile
	 * @throws Exception
	 * @throws IOException
	 */
	public void check(String fileName, boolean isForTempFile) throws Exception {
		fileName = fileName.isEmpty() ? "configcheck_error_" + Long.toString(System.currentTimeMillis()) + ".log" : fileName;
		
		File file = new File(fileName);
		// createNewFile returns false when the file already exists, so an existing report is never
		// overwritten and the call throws instead.
		boolean result = file.createNewFile();
		String absolutePath = file.getCanonicalPath();

		if (!result) {
			throw new IOException("Failed to create file: " + absolutePath);
		}

		
		
		JAXBContext jc = null;
		Unmarshaller unmarshaller;

		try {
			jc = JAXBContext.newInstance(INDEXER.class);
		} catch (JAXBException e) {
			throw new Exception(e);
		}

		XMLInputFactory xif = XMLInputFactory.newInstance();
		// External entity resolution is switched off on the stream reader before it parses the
		// config text.
		xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		XMLStreamReader reader;

		INDEXER indexer = null;
		try {
			reader = xif.createXMLStreamReader(new StringReader(xmlContent));
			unmarshaller = jc.createUnmarshaller();
			// Any reader or unmarshal failure is rethrown wrapped. The report file created above
			// then stays on disk, empty.
			indexer = (INDEXER) unmarshaller.unmarshal(reader);
		} catch (Exception e) {
			throw new Exception(e);
		}

		if (indexer == null) {
			throw new Exception("Indexer is null. Please double check the config.xml for <INDEXER/> element.");
		}

		// The writer uses the platform default charset because none is given.
		OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file));
		outputStreamWriter.write("*************Single config health check******************\n");
		outputStreamWriter.write("Config: " + new File(configFileName).getCanonicalPath() + "\n");
		List<String> cloudEnableVaulePatternList = new ArrayList<String>();

		// Global settings are validated before any fields, so a global error aborts before the
		// per-vault maps are touched.
		parseGlobalSettings(indexer);

		// Fills vaultList and the four per-vault maps; a repeated lattice name under one pattern
		// throws here.
		parseFields(indexer, cloudEnableVaulePatternList);

		// if we actually parse vault level fields and taxonomies, then we're here
		List<INDEXEDVAULTS> vaultList = indexer.getINDEXEDVAULTS();
		// Each INDEXEDVAULTS entry gets its own section, with BO fields first and then REL fields.
		// Two entries with the same pattern both print the full merged lists of that pattern. The
		// header has no newline because every message starts with "\n\n".
		for (INDEXEDVAULTS vault : vaultList) {
			String vauleName = vault.getNames();
			outputStreamWriter.write("VAULT pattern=\" " + vauleName + "\"");
			List<Field> allFields = new ArrayList<Field>();
			if (vaultBOFields.get(vauleName) != null) {
				allFields.addAll(vaultBOFields.get(vauleName));
			}
			if (vaultRELFields.get(vauleName) != null) {
				allFields.addAll(vaultRELFields.get(vauleName));
			}
			parseFields(outputStreamWriter, allFields);
			outputStreamWriter.flush();
		}

		outputStreamWriter.close();
		// The report is removed unless the caller asked to keep it.
		if (!isForTempFile) {
			file.delete();
		}

	}

	/**
	 * Every FIELD child adds name to type, and a later entry with the same name replaces the
	 * earlier one. Every TAG child adds its sixw attribute. The ignore text is parsed again on
	 * each call, so once per vault section.
	 */
	private void parseIgnoreFields(Map<String, String> fields, Set<String> tags) throws Exception {
		// the ignore file is optional
		if (ignoreContent == null) {
			return;
		}
		Element rootNode = MxXMLUtils.getSAXBuilder().build(new StringReader(ignoreContent)).getRootElement();

		List<Element> fieldList = rootNode.getChildren("FIELD");
		List<Element> tagList = rootNode.getChildren("TAG");

		fieldList.forEach(it -> {
			fields.put(it.getAttributeValue("name"), it.getAttributeValue("type"));
		});
		tagList.forEach(it -> {
			tags.add(it.getAttributeValue("sixw"));
		});
	}

	/**
	 * Runs three independent scans over one vault's merged fields and writes an ERROR or WARNING
	 * entry for each problem found. Fields whose names appear in the ignore file take part in none
	 * of them. Only the keys of ignoreFields are consulted; the type recorded in the ignore file
	 * plays no part.
	 */
	private void parseFields(OutputStreamWriter outputStreamWriter, List<Field> fields) throws Exception {
		// <name, type>
		Map<String, String> ignoreFields = new HashMap<String, String>();
		Set<String> ignoreTags = new HashSet<String>();
		parseIgnoreFields(ignoreFields, ignoreTags);

		Map<String, Field> fieldNames = new HashMap<String, Field>();
		Map<String, Set<Field>> duplicateFieldNames = new HashMap<String, Set<Field>>();
		Map<String, Set<Integer>> duplicateFieldMap = new HashMap<String, Set<Integer>>();
		
		Map<String, Field> selects = new HashMap<String, Field>();
		Map<String, Set<Field>> duplicateSelects = new HashMap<String, Set<Field>>();

		Map<String, Map<String, Set<Field>>> sixws = new HashMap<String, Map<String, Set<Field>>>();

		
		for (Field field : fields) {
			String fieldName = field.getName();

			if (ignoreFields.containsKey(fieldName)) {
				continue;
			}

			// On the second sighting of a name, the duplicate set is seeded with both the current
			// field and the first-seen one. Later sightings are simply added.
			if (fieldNames.keySet().contains(fieldName)) {
				Set<Field> fieldSet = duplicateFieldNames.get(fieldName);
				if (fieldSet != null) {
					fieldSet.add(field);
				} else {
					Set<Field> newSet = new HashSet<Field>();
					newSet.add(field);
					duplicateFieldNames.put(fieldName, newSet);
					newSet.add(fieldNames.get(fieldName));
				}

				// hash codes of the definitions without their lattice info, to detect differing definitions
				Set<Integer> duplicateDetectionSet = duplicateFieldMap.get(fieldName);
				// Definitions that agree on every copied property hash alike, so the set stays at
				// one entry. For example, "title" defined identically in two lattices gives size 1
				// and no error, while a differing type gives size 2.
				if (duplicateDetectionSet != null) {
					Field innerfield = new Field(field.name, null, null, field.type, field.parametric, field.isSortable(), field.getAttributes(), field.isSuggest(),
							field.getSummary(), field.isRetrievable(), field.isRamBased(), field.isOnlyForSDC(), field.isUseSimpleProperty(), field.isMultiValued(), field.isOnlyForSXI(), field.isUseForFTS(),
							field.isOverrideDefault(), field.getOverrideTypes(), field.isSearchable(), field.getSixw(), field.getSdcRulesAsString());
					duplicateDetectionSet.add(innerfield.hashCode());
				} else {
					Set<Integer> newDetectionSet = new HashSet<Integer>();
					Field innerfield = new Field(field.name, null, null, field.type, field.parametric, field.isSortable(), field.getAttributes(), field.isSuggest(),
							field.getSummary(), field.isRetrievable(), field.isRamBased(), field.isOnlyForSDC(), field.isUseSimpleProperty(), field.isMultiValued(), field.isOnlyForSXI(), field.isUseForFTS(),
							field.isOverrideDefault(), field.getOverrideTypes(), field.isSearchable(), field.getSixw(), field.getSdcRulesAsString());
					newDetectionSet.add(innerfield.hashCode());
					duplicateFieldMap.put(fieldName, newDetectionSet);

					// On the first duplicate, the first-seen definition is hashed too, so the set
					// covers every definition of the name.
					Field fielda = fieldNames.get(fieldName);
					Field innerfieldA = new Field(fielda.name, null, null, fielda.type, fielda.parametric, fielda.isSortable(), fielda.getAttributes(), fielda.isSuggest(),
							fielda.getSummary(), fielda.isRetrievable(), fielda.isRamBased(), fielda.isOnlyForSDC(), fielda.isUseSimpleProperty(), fielda.isMultiValued(), fielda.isOnlyForSXI(), fielda.isUseForFTS(),
							fielda.isOverrideDefault(), fielda.getOverrideTypes(), fielda.isSearchable(), fielda.getSixw(), fielda.getSdcRulesAsString());
					newDetectionSet.add(innerfieldA.hashCode());
				}
			} else {
				// The first sighting is only recorded; it is compared once a second field with the
				// same name appears.
				fieldNames.put(fieldName, field);
			}

			String select = field.getSelectable();
			// For a select such as "attribute[Title].value", the text between the first "[" and
			// the first "]" gives "Title". Fields with the same select are flagged even when their
			// names match too. A select starting with "attribute" that lacks "]" makes substring
			// throw.
			if (select.startsWith("attribute")) {
				String attributeName = select.substring(select.indexOf("[") + 1, select.indexOf("]"));
				if (selects.keySet().contains(attributeName)) {
					Set<Field> fieldSet = duplicateSelects.get(attributeName);
					if (fieldSet != null) {
						fieldSet.add(field);
					} else {
						Set<Field> newSet = new HashSet<Field>();
						newSet.add(field);
						duplicateSelects.put(attributeName, newSet);
						newSet.add(selects.get(attributeName));
					}

				} else {
					selects.put(attributeName, field);
				}
			}

			// Fields are grouped by sixw tag and then by encoded settings. For type 3, not
			// RAM-based, used for FTS, the key is "3_0_1". If the tag is listed in the ignore
			// file, RAM-based is forced on and the key becomes "3_1_1". Fields with a null sixw
			// are skipped.
			String sixw = field.getSixw();
			if (sixw != null) {
				int type = field.getType();
				boolean rambased = field.isRamBased();
				// overwrite inner tag field
				if (ignoreTags.contains(sixw)) {
					rambased = true;
				}
				String flattenName = encodeFieldSetting(type, rambased, field.isUseForFTS());
				
				if (sixws.containsKey(sixw)) {

					Map<String, Set<Field>> exsitings = sixws.get(sixw);
					Set<Field> fieldSet = exsitings.get(flattenName);
					if (fieldSet != null) {
						fieldSet.add(field);
					} else {
						fieldSet = new HashSet<Field>();
						fieldSet.add(field);
						exsitings.put(flattenName, fieldSet);
					}
				} else {
					Map<String, Set<Field>> exsitings = new HashMap<String, Set<Field>>();
					Set<Field> fieldSet = new HashSet<Field>();
					fieldSet.add(field);
					exsitings.put(flattenName, fieldSet);
					sixws.put(sixw, exsitings);
				}

			}

		}

		// A name is reported only when its definitions produced more than one distinct hash. Every
		// field sharing the name is then listed, except fields whose name is "sdccode".
		if (duplicateFieldMap.keySet().size() > 0) {
			for (String duplicateFieldName : duplicateFieldMap.keySet()) {

				if (duplicateFieldMap.get(duplicateFieldName).size() > 1) {
					Set<Field> errorLogFields = duplicateFieldNames.get(duplicateFieldName);
					for (Field field : errorLogFields) {
						if ("sdccode".equals(field.name)) {
							continue;
						}
						outputStreamWriter.write("\n\nERROR!Inconsistent FIELD definition!FIELD NAME=\"" + duplicateFieldName + "\"!" + field.toString());
					}
				}
			}
		}

		// Every field sharing an attribute select is listed, including the first-seen one that
		// seeded the set.
		if (duplicateSelects.keySet().size() > 0) {
			for (String atrributeName : duplicateSelects.keySet()) {
				Set<Field> errorLogFields = duplicateSelects.get(atrributeName);
				for (Field field : errorLogFields) {
					outputStreamWriter.write("\n\nWARNING!Duplicate SELECT attribute!select=\"" + atrributeName + "\"!" + field.toString());
				}
			}
		}

		if (sixws.keySet().size() > 0) {
			for (String tagKeyNode : sixws.keySet()) {
				Map<String, Set<Field>> tagSettings = sixws.get(tagKeyNode);
				// A tag whose fields all share one setting key is consistent. With two or more
				// keys, every field under every key is listed with its decoded settings.
				if (tagSettings.size() < 2) {
					continue;
				}

				for (String flattenSetting : tagSettings.keySet()) {
					Set<Field> errorFields = tagSettings.get(flattenSetting);
					for (Field field : errorFields) {
						outputStreamWriter.write("\n\nERROR!Inconsistent DS6W field!sixw=\"" + tagKeyNode + "\" " + decodeFieldSetting(flattenSetting) + "!Field name=\"" + field.getName() + "\"");
					}
				}
			}
		}

		outputStreamWriter.flush();

	}

	/**
	 * Packs type, RAM-basing and FTS use into "type_r_f", with each flag written as 1 or 0. This
	 * lets one string key group fields that agree on all three.
	 */
	private String encodeFieldSetting(int type, boolean rambased, boolean isUseForFTS) {
		return type + "_" + (rambased ? 1 : 0) + "_" +(isUseForFTS? 1 :0);
	}

	/**
	 * Reverses encodeFieldSetting: "3_1_0" yields the type text for 3 from parseFieldTypeValue,
	 * ramBased "true" and fts "false".
	 */
	private String decodeFieldSetting(String setting) {
		String[] components = setting.split("_");

		String type = ConfigParserUtil.parseFieldTypeValue(Integer.valueOf(components[0]));
		String rambased = components[1].equalsIgnoreCase("1") ? "true" : "false";
		String isUseForFTS = components[2].equalsIgnoreCase("1") ? "true" : "false";
		return "type=\"" + type + "\" ramBased=\"" + rambased+"\" fts=\""+isUseForFTS +"\"";
	}
}
