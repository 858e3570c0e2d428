/*
 * Checks one indexer XML config for consistency and writes the findings to a timestamped log file.
 * The constructor only loads the file text; reportSXIFieldDS6WFieldTypeConsistency unmarshals it
 * with JAXB into an INDEXER bean. It then validates the global settings and fills the per-vault BO
 * and relationship field maps through parseFields. Finally it runs checkFields on each vault's
 * combined field list. A second report call on the same instance finds the field item names
 * already recorded in boFieldSetNames and throws the duplicate exception.
 */
package com.calnera.search.index;

import com.calnera.search.index.config.Field;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.config.checker.FieldParser;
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

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

public class ConfigChecker {

	/**
	 * Keyed by the exact names string of each INDEXEDVAULTS element; fields from every
	 * BOTYPEFIELDS item of that vault pattern are appended to one list, so two vault elements with
	 * the same names string share a single list.
	 */
	Map<String,List<Field>> vaultBOFields = new HashMap<String,List<Field>>();
	Map<String,List<Field>> vaultRELFields = new HashMap<String,List<Field>>();
	/**
	 * Item names already seen per vault pattern, kept only so parseFields can reject a repeated
	 * BOTYPEFIELDS item name within the same pattern.
	 */
	Map<String,Set<String>> boFieldSetNames = new HashMap<String,Set<String>>();
	Map<String,Set<String>> relFieldSetNames = new HashMap<String,Set<String>>();
	/**
	 * Vault name strings in document order, repeats included; empty until a report has run
	 * parseFields.
	 */
	List<String> vaultList = new ArrayList<String>();
	private final String configFileName;
	private String xmlContent = null;
	
	/**
	 * Reads the whole file into memory once, so later parsing works from xmlContent and ignores
	 * changes to the file; a null or empty result is rejected here, letting the report assume
	 * content exists.
	 */
	public ConfigChecker(String configFileName) throws Exception {
		this.configFileName = configFileName;
		File file = new File(configFileName);
		xmlContent = ConfigParserUtil.XMLFileToString(file, true);
		if (xmlContent==null || xmlContent.isEmpty()) {
			throw new Exception("config file is empty.");
		}
	}

	//Accessors
	public List<String> getAllVaults(){
		// Returns the live internal list rather than a copy, so callers see and can alter the
		// checker's own state.
		return this.vaultList;
	}

	public Map<String,List<Field>> getBOFieldsPerVault(){
		return this.vaultBOFields;
	}


	public Map<String,List<Field>> getRELFieldsPerVault(){
		return this.vaultRELFields;
	}	
	
	/**
	 * Walks every vault, building two FieldParser instances per vault, and appends each BO and
	 * relationship item's parsed fields to the per-vault maps; issues reported by FieldParser are
	 * collected into otherIssues for the report.
	 */
	private void parseFields(INDEXER indexer, List<String> otherIssues) throws Exception {
		List<INDEXEDVAULTS> vaults = indexer.getINDEXEDVAULTS();

		for (INDEXEDVAULTS vault : vaults) {
			String vaultNames = vault.getNames();
			vaultList.add(vaultNames);
			FieldParser fp_bo = new FieldParser(LatticeType.BUSINESSOBJECT);
			FieldParser fp_rel = new FieldParser(LatticeType.RELATIONSHIP);

			List<Latticetypefield> boFields = vault.getBOTYPEFIELDS();
			List<Field> flist = null;			
			for (Latticetypefield boFieldItem : boFields) {
				String fieldItemName = boFieldItem.getName();
				// The first item of a vault creates its name set; for later items, Set.add
				// returning false means the name was already present, which aborts the whole parse
				// with an exception.
				if (boFieldSetNames.get(vaultNames)==null) {
					Set<String> fieldSetNames = new HashSet<String>();
					fieldSetNames.add(fieldItemName);
					boFieldSetNames.put(vaultNames, fieldSetNames);
				} else {
					boolean done = boFieldSetNames.get(vaultNames).add(fieldItemName);
					if (!done) {
						throw new Exception("duplicate <BOTYPEFIELDS name = " + fieldItemName + "> ITEM in XML config");
					}
				}
				// The list is created on the vault's first item and then re-read from the map on
				// every item, so flist always refers to the list stored for this vault.
				if (vaultBOFields.get(vaultNames)==null) {
					flist = new ArrayList<Field>();
					vaultBOFields.put(vaultNames, flist);
				}
				flist = vaultBOFields.get(vaultNames);
				flist.addAll(parseOneBoRelTypeFields(fp_bo, boFieldItem, otherIssues));
			}

			List<Latticetypefield> relFields = vault.getRELATIONSHIPTYPEFIELDS();
			for (Latticetypefield relFieldItem : relFields) {
				String fieldItemName = relFieldItem.getName();
				// Same duplicate detection as for BO items, but with a separate name set, so a BO
				// item and a relationship item may share a name without error.
				if (relFieldSetNames.get(vaultNames)==null) {
					Set<String> fieldSetNames = new HashSet<String>();
					fieldSetNames.add(fieldItemName);
					relFieldSetNames.put(vaultNames, fieldSetNames);
				} else {
					boolean done = relFieldSetNames.get(vaultNames).add(fieldItemName);
					if (!done) {
						throw new Exception("duplicate <BOTYPEFIELDS name = " + fieldItemName + "> ITEM in XML config");
					}
				}
				if (vaultRELFields.get(vaultNames)==null) {
					flist = new ArrayList<Field>();
					vaultRELFields.put(vaultNames, flist);					
				}
				flist = vaultRELFields.get(vaultNames);
				flist.addAll(parseOneBoRelTypeFields(fp_rel, relFieldItem, otherIssues));				
			}
		}
	}

	/**
	 * Concatenates, in this order, the fields parsed from the item's FIELD, TAXONOMY and
	 * TAGTAXONOMY children; only FIELD parsing receives the item's usage value, and both taxonomy
	 * kinds go through the same parseTaxonomies call.
	 */
	private List<Field> parseOneBoRelTypeFields(FieldParser fieldParser, Latticetypefield relFieldItem, List<String> otherIssues) throws Exception {

		List fieldList = relFieldItem.getFIELD();
		List taxList = relFieldItem.getTAXONOMY();
		List tagtaxList = relFieldItem.getTAGTAXONOMY();
		String relFieldName = relFieldItem.getName();
		String usage = relFieldItem.getUsage();
		List<Field> returnFields = new ArrayList<Field>();
		//Parse FIELD Element
		returnFields.addAll(fieldParser.parseFields(fieldList, relFieldName, usage, otherIssues));			
		//Parse TAXONOMY Element
		returnFields.addAll(fieldParser.parseTaxonomies(taxList, relFieldName, otherIssues));
		//Parse TAGTAXONOMY Element
		returnFields.addAll(fieldParser.parseTaxonomies(tagtaxList, relFieldName, otherIssues));			
		return returnFields;
	}


	/**
	 * Validates the global settings of the config; throws on
	 * missing mandatory elements or invalid values.
	 * @param indexer
	 * @throws Exception
	 */
	private void parseGlobalSettings(INDEXER indexer) throws Exception {

		List<String> otherIssues = new ArrayList<String>();
		String s;  
		int i;
		// Per <SERVER> Element
		List<SERVER> servers = indexer.getSERVER();
		// Only a null list is rejected; an empty SERVER list passes and the loop below simply does
		// not run.
		if (servers == null) {
			throw new Exception("<SERVER/> element is not set in config.xml. This is a mandatory element.");      	     
		}
		for (SERVER sm : servers) {
			// host
			s = sm.getHost();
			if (s == null) {
				throw new Exception("Must set host value in the config.xml.");
			}

			// baseport
			i = ConfigParserUtil.parseInteger("SERVER", "", "baseport", sm.getBaseport());

			// nbslices
			int nbSlices = ConfigParserUtil.parseInteger("SERVER", "", "nbslices", sm.getNbSlices());


			// timeout
			ConfigParserUtil.parseInteger("SERVER", "", "timeout", sm.getTimeout());    	    

			// Sets static values on Config as a side effect of validation, once per SERVER
			// element, so the last iteration wins; https defaults to false without PROVIDER, and
			// login and password are always reset to null.
			PROVIDER provider = indexer.getPROVIDER();
			com.calnera.search.index.config.Config.https = (provider != null) ? 
					ConfigParserUtil.parseBoolean("PROVIDER", "", "https", provider.getHttps()) : false;
			com.calnera.search.index.config.Config.login = null;
			com.calnera.search.index.config.Config.password = null;
			// Testing port is in proper range.
			if (i != 0) {
				// A baseport of 0 skips the range check; any other value, for example 80 or 8080,
				// is tested against the bounds 1024 to 65535.
				ConfigParserUtil.testValidity("SERVER:baseport", i, 1024, 65535);
			}
		}



		// Per <CONSOLIDATIONSERVER> Element
		boolean evntmntr, prttyprntng, chkdns;    	
		CONSOLIDATIONSERVER cnsldtnSrvr = indexer.getCONSOLIDATIONSERVER();
		// Without a CONSOLIDATIONSERVER element nothing here is parsed; with one, each attribute
		// goes through ConfigParserUtil.parseBoolean.
		if (cnsldtnSrvr != null) {
			evntmntr = ConfigParserUtil.parseBoolean("CONSOLIDATIONSERVER", "", "eventmonitor", cnsldtnSrvr.getEventmonitor());

			prttyprntng = ConfigParserUtil.parseBoolean("CONSOLIDATIONSERVER", "", "prettyprinting", cnsldtnSrvr.getPrettyprinting());
		}



		// Per <ACCESS> Element
		ACCESS access = indexer.getACCESS();
		// Each ACCESS attribute is parsed in turn into the same local, so each parseBoolean call
		// runs on its own attribute.
		if (access != null) {
			chkdns = ConfigParserUtil.parseBoolean("ACCESS", "", "checkreadaccess", access.getCheckreadaccess());    		

			chkdns = ConfigParserUtil.parseBoolean("ACCESS", "", "check", access.getCheck());

			chkdns = ConfigParserUtil.parseBoolean("ACCESS", "", "useindexedsecurity", access.getUseindexedsecurity());

			chkdns = ConfigParserUtil.parseBoolean("ACCESS", "", "useipclassificationsecurity", access.getUseipclassificationsecurity());

			chkdns = ConfigParserUtil.parseBoolean("ACCESS", "", "includerevokeaccess", access.getIncluderevokeaccess());
		}


		// Per <SEARCH> Element
		int searchfillpages, searchcountthreshold;
		boolean tmpb, tmpb2;

		SEARCH search = indexer.getSEARCH();
		// Defaults when SEARCH is absent: 5 fill pages, a count threshold of 1000000, implicit
		// wildcard support off and single-character queries blocked.
		searchfillpages = (search == null) ? 5 : ConfigParserUtil.parseInteger("SEARCH", "", "fillpages", search.getFillpages());

		searchcountthreshold = (search == null) ? 1000000 : ConfigParserUtil.parseInteger("SEARCH", "", "countthreshold", search.getCountthreshold());

		tmpb = (search == null) ? false : ConfigParserUtil.parseBoolean("SEARCH", "", "implicitwildcardsupport", search.getImplicitwildcardsupport());

		tmpb2 = (search==null) ? true : ConfigParserUtil.parseBoolean("SEARCH", "", "blocksinglecharqueries", search.getBlocksinglecharqueries());



		// Per <MODE> Element
		boolean objectnameweightedsearch;
		boolean evaluateConfigExcludes;
		boolean excludeHiddenType;

        MODE mode = indexer.getMODE();
		// Defaults when MODE is absent: name-weighted search off, config excludes not evaluated,
		// hidden types excluded.
		objectnameweightedsearch = (mode == null) ? false : ConfigParserUtil.parseBoolean("MODE", "", "objectnameweightedsearch", mode.getObjectnameweightedsearch());

		evaluateConfigExcludes = (mode == null) ? false : ConfigParserUtil.parseBoolean("MODE", "", "evaluateconfigexcludes", mode.getEvaluateconfigexcludes());

		excludeHiddenType = (mode == null) ? true : ConfigParserUtil.parseBoolean("MODE", "", "excludehiddentype", mode.getExcludehiddentype());

			
		// Per <MAXPARVALUES> Element
		int maxPARvalues;

		MAXPARVALUES maxparvalues = indexer.getMAXPARVALUES();
		// The default of 2000 is also put through the 10 to 100000 range test, so the check runs
		// whether or not the element is present.
		maxPARvalues = (maxparvalues == null) ? 2000 : ConfigParserUtil.parseInteger("MAXPARVALUES", "", "size", maxparvalues.getSize());
		
		ConfigParserUtil.testValidity("MAXPARVALUES:size", maxPARvalues, 10, 100000);


		// Per <PAGE> Element
		short pagesize;
		
		PAGE page = indexer.getPAGE();
		// Parsed as a short, and the upper bound 32767 equals Short.MAX_VALUE; the default page
		// size is 1000.
		pagesize = (page == null) ? 1000 : ConfigParserUtil.parseShort("PAGE", "", "size", page.getSize());
		
		ConfigParserUtil.testValidity("PAGE:size", pagesize, 1, 32767); 


		// Per <SUGGEST> Element
		boolean suggactive;
		int ngrams;  

		SUGGEST suggest = indexer.getSUGGEST();
		// Defaults when SUGGEST is absent: inactive, 1 ngram and a rebuild interval of 4 hours.
		suggactive = suggest == null ? false : ConfigParserUtil.parseBoolean("SUGGEST", "", "active", suggest.getActive());

		ngrams = suggest == null ? 1 : ConfigParserUtil.parseInteger("SUGGEST", "", "ngrams", suggest.getNgrams());

		int suggrebuildintervalhours;
		suggrebuildintervalhours = suggest == null ? 4 : ConfigParserUtil.parseInteger("SUGGEST", "", "rebuildintervalhours", suggest.getRebuildintervalhours());


		// Per <PLMPARAM> Element
		boolean plmactive;

		PLMPARAM plmParam = indexer.getPLMPARAM();
		// PLMPARAM and ADDWILDCARD both default to active when the element is missing.
		plmactive = plmParam == null ? true : ConfigParserUtil.parseBoolean("PLMPARAM", "", "active", plmParam.getActive());


		// Per <ADDWILDCARD> Element
		boolean addwildcardactive;

		ADDWILDCARD addwildcard = indexer.getADDWILDCARD();
		addwildcardactive = addwildcard == null ? true : ConfigParserUtil.parseBoolean("ADDWILDCARD", "", "active", addwildcard.getActive());
	}	
	/**
	 * Runs the full pipeline and writes the log in the working directory; createNewFile returns
	 * false if a file with the same millisecond timestamp already exists, which ends the run with
	 * an IOException. The writer uses the platform default charset.
	 */
	public void reportSXIFieldDS6WFieldTypeConsistency() throws Exception {
					
		String configHealthCheckFile = "single_config_healthcheck_"+Long.toString(System.currentTimeMillis())+".log";
		File f = new File(configHealthCheckFile);
		boolean success = f.createNewFile();
		String absolutePath = f.getCanonicalPath();
		if (!success) {
			throw new IOException("Failed to create file: "+absolutePath);
		}
		OutputStreamWriter outf = new OutputStreamWriter(new FileOutputStream(f));
		outf.write("*************Single config health check******************\n");
		outf.write("Config: "+ (new File(this.configFileName)).getCanonicalPath()+"\n");		
		//Parse config file and get access to config bean structure		
		JAXBContext jaxbContext = null;			
		// Each early failure closes the writer before rethrowing, leaving the header lines already
		// written in the log file.
		try {
			jaxbContext = JAXBContext.newInstance(INDEXER.class);
		} catch (JAXBException e) {
			outf.close();
			throw new Exception(e);
		}
		XMLInputFactory xif = XMLInputFactory.newInstance();
		XMLStreamReader xsr = null;
		INDEXER indexer = null;  
		try {
			// Unmarshals from the content cached by the constructor rather than rereading
			// configFileName.
			xsr = xif.createXMLStreamReader(new StringReader(this.xmlContent));
			Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
			indexer = (INDEXER) unmarshaller.unmarshal(xsr);
		} catch (Exception ex) {			
			outf.close();
			throw new Exception(ex);
		}
		// Guards the case where unmarshalling yields null, for example when the root element does
		// not map to INDEXER.
		if (indexer == null) {
			outf.close();
			throw new Exception("Indexer is null. Please double check the config.xml for <INDEXER/> element.");
		}		
		
		//PARSE	
		List<String> issues = new ArrayList<String>();
		// Global settings are validated before any field parsing, so a bad global value stops the
		// run before the per-vault maps are filled.
		parseGlobalSettings(indexer);
		parseFields(indexer, issues);
		
		// Parse Each Vault  or pattern 
		List<INDEXEDVAULTS> vaults = indexer.getINDEXEDVAULTS();		
		// Vaults are iterated in document order; two vault elements with the same names string
		// each look up the same merged lists, so their findings are written twice.
		for (INDEXEDVAULTS vault : vaults) {
			String vaultNames = vault.getNames();
			// No newline follows this header; each finding written by checkFields starts with a
			// blank line instead.
			outf.write("VAULT pattern=\" "+ vaultNames+"\"");
			List<Field> fields = new ArrayList<Field>();
			//BO 
			List<Field> boFields = this.vaultBOFields.get(vaultNames);
			if (boFields!=null) {				
				fields.addAll(boFields);
			}
			//REL
			List<Field> relFields = this.vaultRELFields.get(vaultNames);
			if (relFields!=null) {				
				fields.addAll(relFields);
			}
			//Do the checking
			checkFields(outf, fields);
			outf.flush();
		}
		// The issues list is filled only by FieldParser during parseFields and is appended after
		// every vault's findings.
		if (issues!=null && issues.size()>0) {
			outf.write("\n\n"+"####### Other Issues ###################################");
			for (String issue : issues) {
				outf.write("\n"+issue);
			}
		}
		outf.close();
	}
	/**
	 * Makes one pass over the fields, grouping them three ways: by field name, by the alias inside
	 * an attribute select, and by sixw name with its type, ramBased and FTS setting. It then
	 * writes errors or warnings for the groups that conflict.
	 */
	private void checkFields(OutputStreamWriter out, List<Field> fields) throws Exception {
		Map<String,Field> name2Field = new HashMap<String,Field>();
		Map<String,Set<Field>> fieldName2ConflictingFields = new HashMap<String,Set<Field>>();
		Map<String,Set<Integer>> fieldName2HashCodes = new HashMap<String,Set<Integer>>();
		Map<String,Set<Field>> selectName2ConflictingFields = new HashMap<String,Set<Field>>();
		Map<String,Field> selectName2Field = new HashMap<String,Field>();
		Map<String,Map<String,Set<Field>>> sxi6wNameFieldSettings2Fields = new HashMap<String,Map<String,Set<Field>>>();		
		//Loop thru fields
		for (Field field : fields) {
			String fieldName = field.getName();
			//Check FIELD NAME
			if (name2Field.keySet().contains(fieldName)) {
				Set<Field> conflictingFields = fieldName2ConflictingFields.get(fieldName); 
				if (conflictingFields!=null) {
					conflictingFields.add(field);
				} else {
					conflictingFields = new HashSet<Field>();
					conflictingFields.add(field);
					fieldName2ConflictingFields.put(fieldName, conflictingFields);					
					conflictingFields.add(name2Field.get(fieldName));
				}
				// Name clashes are reported only when more than one distinct hashCode is recorded;
				// two "title" fields with equal hash codes leave a set of size 1 and print
				// nothing, while differing ones give size 2 and print every field in the conflict
				// set.
				Set<Integer> fieldNameHashCodes = fieldName2HashCodes.get(fieldName);
				if (fieldNameHashCodes!=null) {
					fieldNameHashCodes.add(field.hashCode());
				} else {
					fieldNameHashCodes = new HashSet<Integer>();
					fieldNameHashCodes.add(field.hashCode());
					fieldName2HashCodes.put(fieldName, fieldNameHashCodes);					
					fieldNameHashCodes.add(name2Field.get(fieldName).hashCode());
				}
			} else {
				name2Field.put(fieldName, field);
			}
			//Check FIELD SELECT ATTRIBUTE
			String selectVisibility = field.getSelectable();
			// getSelectable must not be null, and values starting with "attribute" must contain
			// "[" before "]". The alias is the text between the first "[" and the first "]", so
			// "attribute[Weight]" yields "Weight".
			if (selectVisibility.startsWith("attribute")) {
				String selectName = selectVisibility.substring(selectVisibility.indexOf("[")+1, selectVisibility.indexOf("]"));
				// Any second field using the same alias is a conflict, regardless of whether the
				// definitions match, and is later reported as a warning rather than an error.
				if (selectName2Field.keySet().contains(selectName)) {
					Set<Field> conflictingFields = selectName2ConflictingFields.get(selectName);
					if (conflictingFields!=null) {
						conflictingFields.add(field);
					} else {
						conflictingFields = new HashSet<Field>();
						conflictingFields.add(field);
						selectName2ConflictingFields.put(selectName, conflictingFields);
						conflictingFields.add(selectName2Field.get(selectName));
					}
				} else {
					//Add to selectName2Field map as first occurrence
					selectName2Field.put(selectName, field);
				}
			}
			//Check SXI:6W Field settings
			String SIX_w = field.getSixw();
			// Fields without a sixw value are left out of this check.
			if (SIX_w!=null) {
				int type = field.getType();
				boolean ramBased = field.isRamBased();
				boolean useForFTS = field.isUseForFTS();				
				// Packs the three settings into one key; type 3, ramBased true and useForFTS false
				// give "3_1_0", so fields differing in any of the three land under different keys.
				String code = encodeFieldSetting(type, ramBased, useForFTS);				
				if (sxi6wNameFieldSettings2Fields.containsKey(SIX_w)) {
					//Must check that same type, ramBased and useForFTS!!
					Map<String,Set<Field>> fieldSettings2Fields = sxi6wNameFieldSettings2Fields.get(SIX_w);
					//This test assume field setting 3-tuples (type,ramBased,useForFTS)
					// should map to one and only one Set, OR,
					// they are inconsistent!!!
					Set<Field> fields1 = fieldSettings2Fields.get(code);
					if (fields1!=null) {
						fields1.add(field);
					} else {
						fields1 = new HashSet<Field>();
						fields1.add(field);
						fieldSettings2Fields.put(code, fields1);
					}
					continue;					
				} else {
					// The first field for a sixw name starts its inner map with a single settings
					// key.
					Map<String,Set<Field>> fieldSettings2Fields = new HashMap<String,Set<Field>>();
					Set<Field> fields1 = new HashSet<Field>();
					fields1.add(field);
					fieldSettings2Fields.put(code, fields1);
					sxi6wNameFieldSettings2Fields.put(SIX_w,fieldSettings2Fields);			
				}				
			}			
		}
		//Report results
		//Report field name conflicts
		if (fieldName2HashCodes!=null && fieldName2HashCodes.keySet().size()>0) {
			int count = 0;
			for (String fieldName : fieldName2HashCodes.keySet()) {
				Set<Integer> fieldNameHashCodes = fieldName2HashCodes.get(fieldName);
				if (fieldNameHashCodes.size()>1) {
					count = 1;
					Set<Field> fields2 = fieldName2ConflictingFields.get(fieldName);
					for (Field field : fields2) {
						//Print conflict
						out.write("\n\n"+"ERROR!Inconsistent FIELD definition!"+
						"FIELD NAME="+"\""+fieldName+"\""+field.toString());
					}					
				}
			}
		}
		//Report duplicate select attribute alias
		if (selectName2ConflictingFields!=null && selectName2ConflictingFields.keySet().size()>0) {
			for (String selectName : selectName2ConflictingFields.keySet()) {
				Set<Field> fields2 = selectName2ConflictingFields.get(selectName);
				for (Field field : fields2) {
					//Print conflict
					out.write("\n\n"+"WARNING!Duplicate SELECT attribute!"+
					"select="+"\""+selectName+"\""+field.toString());
				}				
			}				
		}
		//Report SXI:6W Field settings
		if (sxi6wNameFieldSettings2Fields!=null && sxi6wNameFieldSettings2Fields.keySet().size()>0) {
			for (String sxi6wName : sxi6wNameFieldSettings2Fields.keySet()) {
				Map<String,Set<Field>> fieldSettings2Fields = sxi6wNameFieldSettings2Fields.get(sxi6wName);
				// A sixw name whose fields all share one settings key is consistent; with two or
				// more keys, every field under every key is printed with its decoded settings.
				if (fieldSettings2Fields.size()<2) {
					//only one settings combination, so consistent
					continue;
				}
				for (String code : fieldSettings2Fields.keySet()) {
					Set<Field> fields1 = fieldSettings2Fields.get(code);
					for (Field field : fields1) {
						//Print error
						out.write("\n\n"+"ERROR!Inconsistent DS6W field!"+
								"sixw="+"\""+sxi6wName+"\" "+decodeFieldSetting(code)+field.toString());
					}
				}				
			}
		}
		out.flush();
	}
	
	/**
	 * Produces the "type_ram_fts" key that decodeFieldSetting splits back on "_".
	 */
	private String encodeFieldSetting(int type, boolean ramBased, boolean useForFTS) {
	    return type+"_"+(ramBased?1:0)+"_"+(useForFTS?1:0);
	}

	/**
	 * Reverses encodeFieldSetting: for "3_1_0" it prints the type name that
	 * ConfigParserUtil.parseFieldTypeValue gives for 3, then ramBased="true" and fts="false".
	 */
	private String decodeFieldSetting(String setting) {
	    String[] tokens = setting.split("_");
	    return "type="+"\""+(ConfigParserUtil.parseFieldTypeValue(Integer.valueOf(tokens[0])))+"\""+" "+
	    		"ramBased="+"\""+(tokens[1].equalsIgnoreCase("1")?"true":"false")+"\""+" "+
	    		"fts="+"\""+(tokens[2].equalsIgnoreCase("1")?"true":"false")+"\"";
	}	
}
