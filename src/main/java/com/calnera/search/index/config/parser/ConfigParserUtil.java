/*
 * Loads the search-index configuration XML and hands the text to an IConfigParser. The text comes
 * either from a file on disk or from the SearchIndexDefault and SearchIndexCustom system
 * properties, which are read through MQL and can be merged by ConfigModeler. File reading splices
 * INCLUDE'd files into the text recursively, recording included names in a static list that every
 * call of the synchronized reader shares. The class also turns the tenant customization into
 * business-object and relationship lattice type lists for one indexed vault, and converts field
 * type names to and from the integer codes used by the indexer. It validates attribute values,
 * throwing MatrixException with a message that names the tag and attribute, and unmarshals an
 * INDEXER bean from XML with JAXB.
 */
package com.calnera.search.index.config.parser;

import com.calnera.search.Log;
import com.calnera.search.index.ConfigModeler;
import com.calnera.search.index.config.BOIndexedType;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.DataModelConfig;
import com.calnera.search.index.config.Field;
import com.calnera.search.index.config.IndexedVault;
import com.calnera.search.index.config.LatticeObjectIndexedType;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.config.RelIndexedType;
import com.calnera.search.index.config.Taxonomy;
import com.calnera.search.index.config.parser.bean.INDEXER;
import com.calnera.search.index.impl.IndexingUtils;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * This class contains all the utility functions used.
 */
public class ConfigParserUtil {
    /**
     * Canonical field type names. parseType matches them case-insensitively and
     * parseFieldTypeValue returns them, so each name pairs with exactly one integer code. Comma
     * forms such as NUM,PARAMETRIC are single names, not lists.
     */
    private static final String TYPE_GRAPH = "GRAPH";
    private static final String TYPE_VALUE = "VALUE";
    private static final String TYPE_BLOB = "BLOB";
    private static final String TYPE_MAPLIST = "MAPLIST";
    private static final String TYPE_IDENTIFIER = "IDENTIFIER";
    private static final String TYPE_ID = "ID";
    private static final String TYPE_MATCHSTRING = "MATCHSTRING";
    private static final String TYPE_INDEXSTRING = "INDEXSTRING";
    private static final String TYPE_CONTENT = "CONTENT";
    private static final String TYPE_TAGTAXONOMY = "TAGTAXONOMY";
    private static final String TYPE_TAXONOMY = "TAXONOMY";
    private static final String TYPE_STRING_CLASSIFICATION = "STRING,CLASSIFICATION";
    private static final String TYPE_STRING_PARAMETRIC = "STRING,PARAMETRIC";
    private static final String TYPE_STRING = "STRING";
    private static final String TYPE_BOOLEAN_CLASSIFICATION = "BOOLEAN,CLASSIFICATION";
    private static final String TYPE_BOOLEAN_PARAMETRIC = "BOOLEAN,PARAMETRIC";
    private static final String TYPE_BOOLEAN = "BOOLEAN";
    private static final String TYPE_DATETIME_PARAMETRIC = "DATETIME,PARAMETRIC";
    private static final String TYPE_DATETIME = "DATETIME";
    private static final String TYPE_DATE_CLASSIFICATION = "DATE,CLASSIFICATION";
    private static final String TYPE_DATE_PARAMETRIC = "DATE,PARAMETRIC";
    private static final String TYPE_DATE = "DATE";
    private static final String TYPE_NUM_CLASSIFICATION = "NUM,CLASSIFICATION";
    private static final String TYPE_NUM_PARAMETRIC = "NUM,PARAMETRIC";
    private static final String TYPE_DOUBLE = "DOUBLE";
    private static final String TYPE_INTEGER = "INTEGER";
    private static final String TYPE_REAL = "REAL";
    private static final String TYPE_REAL_PARAMETRIC = "REAL,PARAMETRIC";
    private static final String TYPE_NUM = "NUM";

    /**
     * Names of files included so far, shared by every XMLFileToString call. It is created on the
     * first include and emptied when each call returns.
     */
    private static List<String> xmlFileList = null;

    /**
     * This method is used for reading the new style config, if <code>isOOB = true</code>.
     * Otherwise, it's the old XML style.
     * 
     * @param context the Matrix Context
     * @param file the config file
     * @param isOOB whether it's a new style or not
     * @param configParser the parser object to use
     * 
     * @return a config object
     * @throws Exception
     */
    public static Config readConfig(Context context, File file, boolean isOOB, IConfigParser configParser) throws Exception {
        // The file is read with include expansion, and isOOB is passed on, so INCLUDE tags in
        // new-style files are honored only after INDEXED-VAULTS. The same flag then tells the
        // parser which style to expect.
        return configParser.parse(context, ConfigParserUtil.XMLFileToString(file, true), isOOB);
    }

    /**
     * This method is used for reading the new style config xml, if <code>isOOB = true</code>.
     * Otherwise, it's old style.
     * 
     * @param context the Matrix context to use
     * @param isOOB whether it's a new style or not
     * @param configParser the parser object to use
     * @return a config object
     * @throws MatrixException
     */
    public static Config readConfig(Context context, boolean isOOB, IConfigParser configParser) throws MatrixException {
        // Parses only the SearchIndexDefault content, without the tenant customization. An
        // unconfigured system fails inside readConfigInXML before the parser is called.
        return configParser.parse(context, ConfigParserUtil.readConfigInXML(context), isOOB);
    }

    /**
     * This method is used for reading the fully customized config, combining the default
     * and the local customized config.
     * 
     * @param context the Matrix context to use
     * @param isOOB whether it's a new style or not
     * @param configParser the parser object to use
     * @return a config object
     * @throws MatrixException
     */
    public static Config readFullCustomizedConfig(Context context, boolean isOOB, IConfigParser configParser) throws MatrixException {
        // Like the previous overload, except that the parser receives the default merged with the
        // tenant customization, or the default alone when there is no customization.
        return configParser.parse(context, ConfigParserUtil.readFullCustomizedConfigInXML(context), isOOB);
    }

    /**
     * This method returns the content of the <code>SearchIndexDefault</code> System Property.
     * 
     * @param context the Matrix context to use
     * @return the value in the <code>SearchIndexDefault</code> System Property.
     * @throws MatrixException
     */
    public static String readConfigInXML(Context context) throws MatrixException {
        // MQL prints the property as name=value, so cutting off the length of the
        // 'SearchIndexDefault=' prefix leaves the raw XML. For example, output
        // 'SearchIndexDefault=<INDEXER/>' yields '<INDEXER/>'.
        String xmlcontent = IndexingUtils.runCommand(context, "print system $1", new String[] { "SearchIndexDefault" })
                .substring("SearchIndexDefault=".length());
        // A property with no value leaves an empty string. That is treated as not configured and
        // stops every caller with a MatrixException.
        if (xmlcontent.length() == 0) {
            throw new MatrixException("advanced search is not configured! (see 'set system searchindex' in mql)");
        }
        return xmlcontent;
    }

    /**
     * This method returns the content of the <code>SearchIndexCustom</code> System Property.
     * 
     * @param context the Matrix context to use
     * @return the value in the <code>SearchIndexCustom</code> System Property.
     * @throws MatrixException if error occurs
     */
    public static String readConfigCustomInXML(Context context) throws MatrixException {
        // Read the local customization of the tenant.
        String customizedXML = IndexingUtils.runCommand(context, "print system $1", new String[] { "SearchIndexcustom" })
                .substring("SearchIndexCustom=".length());
        // Unlike the default, an empty customization is normal here. It is only logged, and the
        // empty string is returned, which readFullCustomizedConfigInXML treats as no
        // customization.
        if (customizedXML.length() == 0) {
            Log.BLOGGER.info(Log.getTenantMarker(context),
                    "local tenant searchindexcustom has no value! (see 'print system searchindexcustom' in mql)");
        }
        return customizedXML;
    }

    /**
     * This method returns the fully customized XML style config: combining the default config and
     * local customized config (from <code>searchindexcustom</code> System Property).
     * 
     * @param context the Matrix context to use
     * @return XML style config
     * @throws MatrixException if error occurs
     */
    public static String readFullCustomizedConfigInXML(Context context) throws MatrixException {
        // The default is read first. If it is unset, readConfigInXML throws, and the custom
        // property is never read.
        String defaultXML = readConfigInXML(context);
        String customizedXML = readConfigCustomInXML(context);
        // If the default config is empty, do not generate local customization. Return defaultXML(empty)
        if (defaultXML == null || defaultXML.length() == 0) {
            Log.BLOGGER.info(Log.getTenantMarker(context), "Read fully customized config XML: default config is empty!");
            return defaultXML;
        }
        // If the global config is not empty and the local customization is empty, return default config
        if (customizedXML == null || customizedXML.length() == 0) {
            Log.BLOGGER.info(Log.getTenantMarker(context), "Read fully customized config XML: no local customization. Use the global");
            return defaultXML;
        }
        // If the default config is not empty, and local customization is not empty
        try {
            // ConfigModeler performs the merge for this tenant. The last flag is true only when
            // the context is a tenant context and ConfigModeler reports a local custom config.
            return ConfigModeler.getCustomizedConfig(Config.getTenant(context), defaultXML, customizedXML,
                    context.isTenant() && ConfigModeler.isLocalCustomConfig(context));
        } catch (Exception e) {
            // Any merge failure is rethrown as MatrixException with the cause's text appended to
            // the message, so callers handle a single exception type.
            throw new MatrixException("error while reading customized config!" + e);
        }
    }

    /**
     * This method converts the config file to {@link String}.
     * 
     * @param file the config file to convert
     * @return XML {@link String}
     * @throws Exception
     */
    public static synchronized String XMLFileToString(File file, boolean isOOB) throws Exception {
        String line;

        // The file is read line by line and rebuilt with a newline after each kept line. For that
        // reason each INCLUDE element must sit on a line of its own.
        BufferedReader reader = new BufferedReader(new FileReader(file));

        line = reader.readLine();
        StringBuffer str = new StringBuffer(1024);
        // This flag gates INCLUDE. Old-style files allow includes from the first line. New-style
        // (isOOB) files allow them only once a line containing '<INDEXED-VAULTS' has been seen.
        // Within one call the flag never goes back to false.
        boolean includeTagAllowed = false;
        if (!isOOB) {
            // Default: <INCLUDE/> tags are always supported if we are reading old style config files
            includeTagAllowed = true;
        }
        while (line != null) {
            // If we reach the tag <INDEXED-VAULTS...> then it is OK to use <INCLUDE...>
            if (!line.startsWith("<--") && !line.endsWith("-->") && line.indexOf("<INDEXED-VAULTS") >= 0) {
                includeTagAllowed = true;
            }
            // An include line must contain both '<INCLUDE' and 'xmlsrc=', and must not start with
            // '<!--' or end with '-->'. The line itself is never copied to the output; it is
            // replaced by the included file's content, or by nothing.
            if (!line.startsWith("<!--") && !line.endsWith("-->") && line.indexOf("<INCLUDE") >= 0 && line.indexOf("xmlsrc=") >= 0) {
                // The line is parsed alone as a tiny XML document, so it must be well-formed by
                // itself, e.g. <INCLUDE xmlsrc="types.xml"/>; a malformed line makes parse throw
                // out of this method. External general and parameter entities are switched off
                // before the builder is created.
                DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                DocumentBuilder builder = builderFactory.newDocumentBuilder();
                InputSource src = new InputSource(new StringReader(line));
                Document doc = builder.parse(src);
                Element rootElement = doc.getDocumentElement();

                String xmlsrc = rootElement.getAttribute("xmlsrc");
                String warning = rootElement.getAttribute("warning");
                // DOM getAttribute returns an empty string for a missing attribute. A missing
                // include file is therefore reported only when warning="ON" (in any case) is
                // written on the tag.
                boolean warningOn = warning == null ? true : warning.equalsIgnoreCase("ON");

                // In a new-style file, an include placed before INDEXED-VAULTS is dropped with a
                // warning, and its file is not read.
                if (!includeTagAllowed) {
                    Log.BLOGGER.warn(Log.getTenantMarker(), "Warning: File inclusion ignored. File \"{}\" should be inlcluded inside tag <INDEXED-VAULTS>.", xmlsrc);
                } else {
                    // The shared list is created on first use and records each xmlsrc value. A
                    // name already recorded is skipped with a warning instead of being appended
                    // again.
                    if (xmlFileList == null) {
                        xmlFileList = new ArrayList<String>();
                    }
                    if (xmlFileList.contains(xmlsrc)) {
                        Log.BLOGGER.warn(Log.getTenantMarker(), "Warning: file {} is already included!", xmlsrc);
                    } else {
                        xmlFileList.add(xmlsrc);
                        String path = file.getParent();
                        // xmlsrc is resolved against the including file's directory. For example,
                        // conf/main.xml with xmlsrc="types.xml" reads conf/types.xml.
                        File xmlFile = new File(path, xmlsrc);
                        if (xmlFile.exists()) {
                            // The recursive call passes isOOB as false, so the included file may
                            // itself use INCLUDE anywhere. Its expanded text is spliced in at the
                            // position of the include line.
                            str.append(XMLFileToString(xmlFile, false));
                            str.append("\n");
                        } else if (warningOn) {
                            System.out.println("Warning: Cannot find the file specified \"" + xmlFile.getAbsolutePath() + "\"");
                            Log.BLOGGER.warn(Log.getTenantMarker(), "Warning: Cannot find the file specified \"{}\"", xmlFile.getAbsolutePath());
                        }
                    }
                }

            } else {
                str.append(line);
                str.append("\n");
            }
            line = reader.readLine();
        }
        // The shared list is emptied when each call returns, nested calls included, so the next
        // top-level read starts with no recorded includes.
        if (xmlFileList != null) {
            xmlFileList.clear();
        }
        reader.close();
        return str.toString();
    }

    /**
     * The pattern is non-greedy, so each find() on one matcher returns the next single-quoted run.
     * In a key holding 'v1' and later 'Part', the first find gives v1 and the second gives Part.
     */
    private static final String REGEX_SINGLE_QUOTES = "'(.*?)'";

    private static final Pattern PATTERN_SINGLE_QUOTES = Pattern.compile(REGEX_SINGLE_QUOTES);

    /**
     * This method extracts the customized configuration information (saved
     * as Tenant type: <code>searchindexcustom</code> System Property) and stores
     * it into a Map. This Map-form configuration is more readable to retrieve, apply
     * and construct the configuration.
     *
     * @param context the {@link Context} to use
     * @param customXml customized configuration XML string
     * @return Map representation of the Customized configuration.
     * @throws Exception
     */
    public static Map<String, List<LatticeObjectIndexedType>> getCustomizedLatticeObjects(Context context, String customXml, IndexedVault vault)
            throws Exception {
        // The result is keyed by LatticeType.toString() of BUSINESSOBJECT or RELATIONSHIP. Each
        // list holds copies of the vault's validated types plus types rebuilt from field and
        // taxonomy customizations.
        Map<String, List<LatticeObjectIndexedType>> configurationMap = new HashMap<>();

        // ConfigModeler parses the custom XML into a map from path-like keys to the elements found
        // under them. Only keys that mention INDEXED-VAULTS are used below.
        Map<String, Object> parsedConfiguration = ConfigModeler.getCustomizedConfiguration(Config.getTenant(context), customXml);
        String key;
        List<Element> elements;
        String type;
        String name;
        LatticeObjectIndexedType lattice = null;

        // Collects, across all keys, the vault types that a FIELD, TAXONOMY or TAGTAXONOMY element
        // refers to; they are rebuilt after the loop. Being a HashSet, it keeps entries that are
        // equal by equals and hashCode only once.
        Set<LatticeObjectIndexedType> latticeObjects = new HashSet<>();

        // Only keys whose first quoted value equals this vault's pattern are applied. Keys for
        // other vaults are skipped element by element.
        String indexedVaultsPattern = vault.getIndexedVaultsPattern();

        for (Iterator<String> iter = parsedConfiguration.keySet().iterator(); iter.hasNext(); ) {
            key = iter.next();
            if (key.indexOf("INDEXED-VAULTS") < 0) {
                continue;
            }
            elements = (List<Element>) parsedConfiguration.get(key);
            boolean isTaxonomy = false;
            boolean isBO = false;
            boolean isField = false;
            String vaultscopeToCompare = "";
            for (Element element : elements) {
                isBO = false;
                isField = false;
                // A fresh matcher per element restarts at the start of the key. Its first find()
                // always yields the vault scope, and any second find() yields the next quoted
                // value.
                Matcher matcher = PATTERN_SINGLE_QUOTES.matcher(key);
                if (matcher.find()) {
                    vaultscopeToCompare = matcher.group(1);
                }
                // A key without a quoted value, or with an empty one, fails the whole call rather
                // than being skipped.
                if (vaultscopeToCompare == null || vaultscopeToCompare.isEmpty()) {
                    name = "Invalid <INDEXED-VAULTS names=\"\"/> in searchindexcustom. Found names: " + vaultscopeToCompare;
                    Log.OLOGGER.error(Log.getTenantMarker(context), name);
                    throw new MatrixException(name);
                }
                if (!vaultscopeToCompare.equals(indexedVaultsPattern)) {
                    continue;
                }

                // The tag picks the branch. BOTYPE and RELATIONSHIPTYPE go on to the copy step
                // below. FIELD-like tags only queue referenced types and continue. BOTYPEFIELDS
                // and RELATIONSHIPTYPEFIELDS are skipped, and any other tag throws.
                type = element.getTagName();
                // Check for unsupported tags
                switch (type) {
                case "BOTYPE":
                    isBO = true;
                    break;
                case "RELATIONSHIPTYPE":
                    isBO = false;
                    break;
                // There is no break, so TAGTAXONOMY and TAXONOMY fall through into the FIELD
                // handling and are processed the same way.
                case "TAGTAXONOMY":
                case "TAXONOMY":
                    isTaxonomy = true;
                case "FIELD":
                    isField = true;
                    // The field name is the second quoted value of the key
                    String fieldName = "";
                    // This is the second find() on the same matcher, so it takes the quoted value
                    // after the vault scope as the name of the customized type.
                    if (matcher.find()) {
                        fieldName = matcher.group(1);
                    }
                    if (fieldName == null || fieldName.isEmpty()) {
                        type = "Customized BOTYPEFIELDS/RELATIONSHIPTYPEFIELDS doesn't have a valid name: " + fieldName;
                        Log.OLOGGER.error(Log.getTenantMarker(context), type);
                        throw new MatrixException(type);
                    }
                    // The last path segment tells business objects from relationships. A segment
                    // starting with BOTYPEFIELDS selects business objects, and anything else
                    // selects relationships.
                    int lastIndexOf = key.lastIndexOf("/");
                    String subKey = key.substring(lastIndexOf + 1);
                    boolean isBOTYPEFIELDS = subKey.startsWith("BOTYPEFIELDS");
                    LatticeType latticeType = isBOTYPEFIELDS ? LatticeType.BUSINESSOBJECT : LatticeType.RELATIONSHIP;
                    // Ensure latticeType list has been initialized.
                    List<LatticeObjectIndexedType> fieldLatticeList = configurationMap.get(latticeType.toString());
                    // Creating the list here means the merge loop finds a list for the kind whose
                    // includes are queued by this element.
                    if (fieldLatticeList == null) {
                        fieldLatticeList = new ArrayList<LatticeObjectIndexedType>();
                        configurationMap.put(latticeType.toString(), fieldLatticeList);
                    }
                    if (vault.getIndexedVaultsPattern().equals(vaultscopeToCompare)) {
                        Set<? extends LatticeObjectIndexedType> includes = null;
                        if (isBOTYPEFIELDS) {
                            // The type name is looked up in the vault's include map for that kind.
                            // A name with no entry contributes nothing, and the element is
                            // skipped.
                            includes = vault.getIncludeToBOTypesMap().get(fieldName);
                        } else {
                            includes = vault.getIncludeToRELTypesMap().get(fieldName);
                        }
                        if (Objects.isNull(includes)) {
                            continue;
                        }
                        // Every type in the looked-up set is queued for rebuilding. Nothing is
                        // added to the result lists during this pass.
                        latticeObjects.addAll(includes);
                    }
                    continue;
                // These wrapper tags are skipped without error, so they do not reach the default
                // branch's exception.
                case "BOTYPEFIELDS":
                case "RELATIONSHIPTYPEFIELDS":
                    // Fields are processed already, ignore this block
                    continue;
                // Any other tag aborts the whole customization with a logged MatrixException.
                default:
                    type = "Unsupported tag in searchindexcustom. Tag: " + type;
                    Log.OLOGGER.error(Log.getTenantMarker(context), type);
                    throw new MatrixException(type);
                }

                // Resetting lattice means that an element which fails validation below cannot
                // re-add the previous element's object.
                lattice = null;
                // Check whether this knows if it is a BO or REL
                LatticeType latticeType = isBO ? LatticeType.BUSINESSOBJECT : LatticeType.RELATIONSHIP;
                List<LatticeObjectIndexedType> list = configurationMap.get(latticeType.toString());
                if (list == null) {
                    list = new ArrayList<LatticeObjectIndexedType>();
                    configurationMap.put(latticeType.toString(), list);
                }

                // The name attribute is checked against the vault's data model. When
                // DataModelConfig throws, the name is logged as not found and the element is
                // skipped instead of failing the call.
                name = element.getAttribute("name");
                if (isBO) {
                    BOIndexedType[] BOIndexedTypes = null;
                    try {
                        BOIndexedTypes = DataModelConfig.validateTypes(vault, name);
                    } catch (MatrixException e) {
                        type = "No <BOTYPE/> found with name: " + name;
                        Log.OLOGGER.error(Log.getTenantMarker(context), type);
                        continue;
                    }
                    // Exactly one match is copied, value by value, into a new BOIndexedType.
                    // Several matches are only logged, and then nothing is added for this name.
                    if (BOIndexedTypes != null && BOIndexedTypes.length == 1) {
                        lattice = new BOIndexedType(BOIndexedTypes[0].taxonomies(), BOIndexedTypes[0].indexedFields(), BOIndexedTypes[0].getName(),
                                BOIndexedTypes[0].getExclude(), BOIndexedTypes[0].getExcludePolicies(), BOIndexedTypes[0].getExcludeStates(),
                                BOIndexedTypes[0].isIndexFile(), BOIndexedTypes[0].getExtensions(), BOIndexedTypes[0].isIndexed(), BOIndexedTypes[0].isReplace(),
                                BOIndexedTypes[0].getStaleData(), BOIndexedTypes[0].isFTSable());
                    } else if (BOIndexedTypes != null && BOIndexedTypes.length > 1) {
                        type = "Multiple <BOTYPE/> have the same name: " + name;
                        Log.OLOGGER.error(Log.getTenantMarker(context), type);
                    }
                } else {
                    RelIndexedType[] RelIndexedTypes = null;
                    try {
                        RelIndexedTypes = DataModelConfig.validateRels(vault, name);
                    } catch (MatrixException e) {
                        type = "No <RELATIONSHIPTYPE/> found with name: " + name;
                        Log.OLOGGER.error(Log.getTenantMarker(context), type);
                        continue;
                    }
                    // Relationships follow the same rules. One match is copied into a new
                    // RelIndexedType, a missing name is logged and skipped, and duplicates are
                    // logged and not added.
                    if (RelIndexedTypes != null && RelIndexedTypes.length == 1) {
                        lattice = new RelIndexedType(RelIndexedTypes[0].taxonomies(), RelIndexedTypes[0].indexedFields(), RelIndexedTypes[0].getName(),
                                RelIndexedTypes[0].getExclude(), RelIndexedTypes[0].isIndexed(), RelIndexedTypes[0].isReplace(), RelIndexedTypes[0].getStaleData(),
                                RelIndexedTypes[0].isFTSable());
                    } else if (RelIndexedTypes != null && RelIndexedTypes.length > 1) {
                        type = "Multiple <RELATIONSHIPTYPE/> have the same name: " + name;
                        Log.OLOGGER.error(Log.getTenantMarker(context), type);
                    }
                }
                if (lattice != null) {
                    list.add(lattice);
                }
            }
        }

        // In the second pass, each queued type either replaces its matching entry in the result
        // lists or is appended to them.
        List<LatticeObjectIndexedType> boList = configurationMap.get(LatticeType.BUSINESSOBJECT.toString());
        List<LatticeObjectIndexedType> relList = configurationMap.get(LatticeType.RELATIONSHIP.toString());
        for (LatticeObjectIndexedType latticeObjectIndexedType : latticeObjects) {
            // The runtime class picks both the list and the constructor: BOIndexedType instances
            // go to boList, and all others go to relList.
            boolean isBO = latticeObjectIndexedType instanceof BOIndexedType;
            // Prepare variables
            LatticeObjectIndexedType selected = null; // search for a selected object
            List<LatticeObjectIndexedType> originalList = isBO ? boList : relList;
            // This is a linear search by equals. The first equal entry is the one that gets
            // replaced.
            for (LatticeObjectIndexedType obj : originalList) {
                if (obj.equals(latticeObjectIndexedType)) {
                    selected = obj;
                    break;
                }
            }
            // The rebuilt type takes the queued type's custom fields and taxonomies, with
            // duplicates removed by the sets. Array order follows HashSet iteration, not the order
            // in the config.
            Set<Field> fields = new HashSet<>(Arrays.asList(latticeObjectIndexedType.customIndexedFields()));
            Set<Taxonomy> taxs = new HashSet<>(Arrays.asList(latticeObjectIndexedType.customTaxonomies()));
            LatticeObjectIndexedType updatedType = null;
            // When the type was also listed as BOTYPE or RELATIONSHIPTYPE, that copy is removed
            // and re-added with the custom fields. Its other settings are kept, and the entry ends
            // up at the end of the list.
            if (selected != null) {
                if (isBO) {
                    boList.remove(selected);
                } else {
                    relList.remove(selected);
                }
                if (isBO) {
                    updatedType = new BOIndexedType(taxs.toArray(new Taxonomy[0]), fields.toArray(new Field[0]), selected.getName(), selected.getExclude(),
                            ((BOIndexedType) selected).getExcludePolicies(),
                            ((BOIndexedType) selected).getExcludeStates(), ((BOIndexedType) selected).isIndexFile(), ((BOIndexedType) selected).getExtensions(),
                            selected.isIndexed(), selected.isReplace(), selected.getStaleData(), selected.isFTSable());
                } else {
                    updatedType = new RelIndexedType(taxs.toArray(new Taxonomy[0]), fields.toArray(new Field[0]), selected.getName(), selected.getExclude(),
                            selected.isIndexed(), selected.isReplace(), selected.getStaleData(), selected.isFTSable());
                }
            } else {
                // This is only for fields and taxonomies.
                if (isBO) {
                    // With no explicit entry, a new type is built from the name with fixed
                    // settings. By position these are: empty exclude, exclude policies and states,
                    // no file indexing, no extensions, indexed true, replace false, stale data
                    // true and FTS true.
                    updatedType = new BOIndexedType(taxs.toArray(new Taxonomy[0]), fields.toArray(new Field[0]), latticeObjectIndexedType.getName(), "",
                            "", "", false, new String[0], true, false, true, true);
                } else {
                    updatedType = new RelIndexedType(taxs.toArray(new Taxonomy[0]), fields.toArray(new Field[0]), latticeObjectIndexedType.getName(),
                            "", true, false, true, true);
                }
            }
            if (updatedType != null) {
                if (isBO) {
                    boList.add(updatedType);
                } else {
                    relList.add(updatedType);
                }
            }
        }

        // Because of the guard, the map is formatted only when debug logging is enabled.
        if (Log.BLOGGER.isDebugEnabled()) {
            Log.BLOGGER.debug(Log.getTenantMarker(context), "Customized Configuration built: {}", configurationMap);
        }
        Log.BLOGGER.info(Log.getTenantMarker(context), "Built customized configuration information");

        return configurationMap;
    }

    /**
     * This method simply encodes the string type into integral values recognized
     * by the indexer.
     * 
     * @param typeName type in the config file
     * @return integral type understood by the Indexer
     */
    public static final int parseType(String typeName) {
        // Matching is case-insensitive and stops at the first hit. A null or unknown name reaches
        // the RuntimeException at the end. Each name maps to a fixed code that parseFieldTypeValue
        // maps back; for example, "date,parametric" gives 4, and parseFieldTypeValue(4) gives
        // "DATE,PARAMETRIC".
        if (TYPE_NUM.equalsIgnoreCase(typeName)) {
            return 1;
        }
        if (TYPE_REAL.equalsIgnoreCase(typeName)) {
            return 15;
        }
        if (TYPE_INTEGER.equalsIgnoreCase(typeName)) {
            return 16;
        }
        if (TYPE_DOUBLE.equalsIgnoreCase(typeName)) {
            return 13;
        }
        if (TYPE_NUM_PARAMETRIC.equalsIgnoreCase(typeName)) {
            return 2;
        }
        if (TYPE_NUM_CLASSIFICATION.equalsIgnoreCase(typeName)) {
            return 1002;
        }
        if (TYPE_DATE.equalsIgnoreCase(typeName)) {
            return 3;
        }
        if (TYPE_DATE_PARAMETRIC.equalsIgnoreCase(typeName)) {
            return 4;
        }
        if (TYPE_DATE_CLASSIFICATION.equalsIgnoreCase(typeName)) {
            return 1004;
        }
        if (TYPE_DATETIME.equalsIgnoreCase(typeName)) {
            return 14;
        }
        if (TYPE_DATETIME_PARAMETRIC.equalsIgnoreCase(typeName)) {
            return 24;
        }
        if (TYPE_BOOLEAN.equalsIgnoreCase(typeName)) {
            return 6;
        }
        if (TYPE_BOOLEAN_PARAMETRIC.equalsIgnoreCase(typeName)) {
            return 7;
        }
        if (TYPE_BOOLEAN_CLASSIFICATION.equalsIgnoreCase(typeName)) {
            return 1007;
        }
        if (TYPE_STRING.equalsIgnoreCase(typeName)) {
            return 8;
        }
        if (TYPE_STRING_PARAMETRIC.equalsIgnoreCase(typeName)) {
            return 9;
        }
        if (TYPE_STRING_CLASSIFICATION.equalsIgnoreCase(typeName)) {
            return 1009;
        }
        if (TYPE_TAXONOMY.equalsIgnoreCase(typeName)) {
            return 10;
        }
        if (TYPE_TAGTAXONOMY.equalsIgnoreCase(typeName)) {
            return 17;
        }
        if (TYPE_CONTENT.equalsIgnoreCase(typeName)) {
            return 5;
        }
        if (TYPE_INDEXSTRING.equalsIgnoreCase(typeName)) {
            return 12;
        }
        if (TYPE_MATCHSTRING.equalsIgnoreCase(typeName)) {
            return 11;
        }
        if (TYPE_ID.equalsIgnoreCase(typeName)) {
            return 18;
        }
        if (TYPE_IDENTIFIER.equalsIgnoreCase(typeName)) {
            return 23;
        }
        if (TYPE_MAPLIST.equalsIgnoreCase(typeName)) {
            return 19;
        }
        if (TYPE_BLOB.equalsIgnoreCase(typeName)) {
            return 20;
        }
        if (TYPE_VALUE.equalsIgnoreCase(typeName)) {
            return 21;
        }
        if (TYPE_GRAPH.equalsIgnoreCase(typeName)) {
            return 22;
        }
        // The literal text is the same as TYPE_REAL_PARAMETRIC. It gives 25, which the matching
        // case in parseFieldTypeValue turns back into that constant.
        if ("REAL,PARAMETRIC".equalsIgnoreCase(typeName)) {
            return 25;
        }
        // The exception is unchecked, so callers need no throws clause, and the message quotes the
        // offending value.
        throw new RuntimeException("unexpected FIELD::type value <<" + typeName + ">>");
    }

    /**
     * This method simply encodes the integral types into {@link String}.
     * 
     * @param fieldType the type as understood by the Indexer
     * @return the type that can be understood by the {@link Config} class
     */
    public static final String parseFieldTypeValue(int fieldType) {
        // This is the inverse of parseType for every name, returning the canonical upper-case
        // constant. Any other code, such as 0, throws.
        switch (fieldType) {
        case 1:
            return TYPE_NUM;
        case 2:
            return TYPE_NUM_PARAMETRIC;
        case 1002:
            return TYPE_NUM_CLASSIFICATION;
        case 3:
            return TYPE_DATE;
        case 4:
            return TYPE_DATE_PARAMETRIC;
        case 1004:
            return TYPE_DATE_CLASSIFICATION;
        case 14:
            return TYPE_DATETIME;
        case 24:
            return TYPE_DATETIME_PARAMETRIC;
        case 6:
            return TYPE_BOOLEAN;
        case 7:
            return TYPE_BOOLEAN_PARAMETRIC;
        case 1007:
            return TYPE_BOOLEAN_CLASSIFICATION;
        case 8:
            return TYPE_STRING;
        case 9:
            return TYPE_STRING_PARAMETRIC;
        case 1009:
            return TYPE_STRING_CLASSIFICATION;
        case 10:
            return TYPE_TAXONOMY;
        case 17:
            return TYPE_TAGTAXONOMY;
        case 5:
            return TYPE_CONTENT;
        case 12:
            return TYPE_INDEXSTRING;
        case 11:
            return TYPE_MATCHSTRING;
        case 18:
            return TYPE_ID;
        case 19:
            return TYPE_MAPLIST;
        case 20:
            return TYPE_BLOB;
        case 21:
            return TYPE_VALUE;
        case 22:
            return TYPE_GRAPH;
        case 23:
            return TYPE_IDENTIFIER;
        case 15:
            return TYPE_REAL;
        case 16:
            return TYPE_INTEGER;
        case 13:
            return TYPE_DOUBLE;
        case 25:
            return TYPE_REAL_PARAMETRIC;
        default:
            throw new RuntimeException("unexpected FIELD::fieldType value <<" + fieldType + ">>");
        }
    }

    /**
     * This method sets the basic setting of whether it's single-valued or multi-valued field
     * for the field type.
     * 
     * @param fieldType the field type to check
     * @return <code>true</code> if it's one of the multi-valued fields, otherwise {@code false}.
     */
    public static final boolean defaultMultiValuedSetting(int fieldType) {
        // Codes not listed here, such as 2, 5, 18, 19, 22, 23 and 25, fall to default and count as
        // single-valued. For example, STRING (8) is multi-valued by default, while NUM (1) is not.
        switch (fieldType) {
        case 1:
        case 15:
        case 16:
        case 13:
        case 6:
        case 7:
        case 1002:
        case 1007:
            return false;
        case 3:
        case 4:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 14:
        case 17:
        case 20:
        case 21:
        case 24:
        case 1004:
        case 1009:
            return true;
        default:
            return false;
        } // end switch
    }

    /**
     * This method determines whether the field is a parametric field.
     * 
     * @param fieldType the field type to check
     * @return {@code true} if it's one of the parametric index field, otherwise <code>false</code>.
     */
    public static final boolean isParametricType(int fieldType) {
        // By De Morgan's law this is true exactly when the code equals 2, 4, 24, 7, 9, 1002, 1004,
        // 1007 or 1009. For example, 9 (STRING,PARAMETRIC) gives true and 8 (STRING) gives false.
        return !((fieldType != 2) && (fieldType != 4)
                && (fieldType != 24) && (fieldType != 7)
                && (fieldType != 9) && (fieldType != 1002)
                && (fieldType != 1004) && (fieldType != 1007)
                && (fieldType != 1009));
    }

    /**
     * Only "true" or "false", in any case, are accepted; null, empty or anything else is logged
     * and thrown. The message shows the attribute in context: tag FIELD, name title, attribute
     * indexed and value yes give <FIELD name="title" indexed=""/> ... Detected value: yes. Without
     * a name, the pair collapses to a single space.
     */
    public static boolean parseBoolean(String tag, String nameValue, String attrName, String toParse) throws MatrixException {
        if ((toParse != null) && ("true".equalsIgnoreCase(toParse) || "false".equalsIgnoreCase(toParse))) {
            return Boolean.parseBoolean(toParse);
        } else {
            String nameValuePair = " ";
            if ((nameValue != null) && !nameValue.isEmpty()) {
                nameValuePair = " name=\"" + nameValue + "\" ";
            }
            String message = "Valid values for attribute:" + attrName + " in <" + tag + nameValuePair + attrName + "=\"\"/> are \"true\" and \"false\". Detected value: "
                    + toParse;
            Log.OLOGGER.error(Log.getTenantMarker(), message);
            throw new MatrixException(message);
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException for null, empty, non-numeric or out-of-range
     * text such as "3000000000". Each of these is reported in the same message form as
     * parseBoolean.
     */
    public static int parseInteger(String tag, String nameValue, String attrName, String toParse) throws MatrixException {
        // TODO need more validation and improve error message!
        try {
            return Integer.parseInt(toParse);
        } catch (NumberFormatException e) {
            String nameValuePair = " ";
            if (nameValue != null && !nameValue.isEmpty()) {
                nameValuePair = " name=\"" + nameValue + "\" ";
            }
            String message = "Attribute:" + attrName + " in <" + tag + nameValuePair + attrName + "=\"\"/> expects integer value. Detected value: " + toParse;
            Log.OLOGGER.error(Log.getTenantMarker(), message, e);
            throw new MatrixException(message);
        }
    }

    /**
     * Any text Double.parseDouble accepts is allowed, including exponent forms such as "1e3". Text
     * it rejects with NumberFormatException is logged and rethrown like the other parsers.
     */
    public static double parseDouble(String tag, String nameValue, String attrName, String toParse) throws MatrixException {
        // TODO need more validation and improve error message!
        try {
            return Double.parseDouble(toParse);
        } catch (NumberFormatException e) {
            String nameValuePair = " ";
            if (nameValue != null && !nameValue.isEmpty()) {
                nameValuePair = " name=\"" + nameValue + "\" ";
            }
            String message = "Attribute:" + attrName + " in <" + tag + nameValuePair + attrName + "=\"\"/> expects double value. Detected value: " + toParse;
            Log.OLOGGER.error(Log.getTenantMarker(), message, e);
            throw new MatrixException(message);
        }
    }

    /**
     * Short.parseShort rejects values outside -32768..32767, so "40000" fails here even though it
     * is a valid int.
     */
    public static short parseShort(String tag, String nameValue, String attrName, String toParse) throws MatrixException {
        // TODO need more validation and improve error message!
        try {
            return Short.parseShort(toParse);
        } catch (NumberFormatException e) {
            String nameValuePair = " ";
            if (nameValue != null && !nameValue.isEmpty()) {
                nameValuePair = " name=\"" + nameValue + "\" ";
            }
            String message = "Attribute:" + attrName + " in <" + tag + nameValuePair + attrName + "=\"\"/> expects short value. Detected value: " + toParse;
            Log.OLOGGER.error(Log.getTenantMarker(), message, e);
            throw new MatrixException(message);
        }
    }

    /**
     * Same pattern for long values. Text beyond the 64-bit range raises NumberFormatException and
     * is reported.
     */
    public static long parseLong(String tag, String nameValue, String attrName, String toParse) throws MatrixException {
        // TODO need more validation and improve error message!
        try {
            return Long.parseLong(toParse);
        } catch (NumberFormatException e) {
            String nameValuePair = " ";
            if (nameValue != null && !nameValue.isEmpty()) {
                nameValuePair = " name=\"" + nameValue + "\" ";
            }
            String message = "Attribute:" + attrName + " in <" + tag + nameValuePair + attrName + "=\"\"/> expects long value. Detected value: " + toParse;
            Log.OLOGGER.error(Log.getTenantMarker(), message, e);
            throw new MatrixException(message);
        }
    }

    /**
     * Both bounds are inclusive: with min 1 and max 10, the values 1 and 10 pass and 11 throws.
     * Unlike the parsers, this failure is thrown without being logged.
     */
    public static int testValidity(String tag, int toParse, int min, int max) throws MatrixException {
        // TODO need more validation and improve error message!
        if (toParse >= min && toParse <= max) {
            return toParse;
        }
        throw new MatrixException(tag + " value <<" + toParse + ">> out of range: min <<" + min + ">> max <<" + max + ">>");
    }

    /**
     * A parse error surfaces from parseInteger, with its own message, before any range check runs.
     */
    public static int parseIntAndTestValidity(String tag, String nameValue, String attrName, String toParse, int min, int max) throws MatrixException {
        return testValidity(tag, parseInteger(tag, nameValue, attrName, toParse), min, max);
    }

    /**
     * Inclusive range check for a duration in the given unit; for example, unit minutes, value 0
     * and min 1 throws. Anything thrown inside the try is rethrown with the same message, which
     * names the UNINDEXEDOBJECTS unitoftime and duration attributes.
     */
    public static void testTimeValidity(String unit, int parseIntAndTestValidity, int min, int max) throws MatrixException {
        try {
            if (parseIntAndTestValidity < min || parseIntAndTestValidity > max) {
                throw new MatrixException("If UNINDEXEDOBJECTS:unitoftime value = " + unit + " then UNINDEXEDOBJECTS:duration value <<" + parseIntAndTestValidity + ">> out of range: min <<" + min + ">> max <<" + max + ">>");
            }
        } catch (Exception e) {
            throw new MatrixException("If UNINDEXEDOBJECTS:unitoftime value = " + unit + " then UNINDEXEDOBJECTS:duration value <<" + parseIntAndTestValidity + ">> out of range: min <<" + min + ">> max <<" + max + ">>");
        }
    }

    /**
     * Unmarshals the whole text into an INDEXER bean, using a JAXB context bound to that class and
     * a StAX reader with external entities turned off. Failures in creating the context or in
     * parsing are logged together with the XML and wrapped in MatrixException.
     */
    public static final INDEXER parseIndexerConfig(String xmlcontent) throws MatrixException {
        JAXBContext jaxbContext = null;
        XMLInputFactory xif = null;
        XMLStreamReader xsr = null;
        try {
            jaxbContext = JAXBContext.newInstance(new Class[] { INDEXER.class });
        } catch (JAXBException e) {
            Log.OLOGGER.error(Log.getTenantMarker(), "Error while creating JAXB context! xmlcontent={}", xmlcontent, e);
            throw new MatrixException(e);
        }
        xif = XMLInputFactory.newInstance();
        // The property is set before the reader is created, so it applies to the stream parsed
        // below.
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        INDEXER indexer = null;
        try {
            xsr = xif.createXMLStreamReader(new StringReader(xmlcontent));
            Unmarshaller u = jaxbContext.createUnmarshaller();
            indexer = (INDEXER) u.unmarshal(xsr);
        } catch (Exception e) { // XMLStreamException and JAXBException
            Log.OLOGGER.error(Log.getTenantMarker(), "Error while parsing config! xmlcontent={}", xmlcontent, e);
            throw new MatrixException(e);
        }
        // A null unmarshal result is turned into an explicit error that points at the INDEXER
        // element.
        if (indexer == null) {
            String error = "Indexer is null. Please double check the config.xml for <INDEXER/> element.";
            throw new MatrixException(error);
        }
        return indexer;
    }
}
