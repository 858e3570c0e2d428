package com.calnera.search.index.cv.docbuilder;

import com.exalead.dataintegration.sdc.sources.SDCHelpers;
import com.exalead.papi.helper.Document;
import com.calnera.search.index.Config.Field;
import com.calnera.search.index.Config.latticeObjectIndexedType;
import com.calnera.search.index.cv.docbuilder.SDCStructures.LatticeType;
import com.calnera.search.index.cv.docbuilder.SDCStructures.MimeType;
import com.calnera.search.index.cv.docbuilder.SDCStructures.PathElement;
import com.calnera.search.index.cv.docbuilder.SDCStructures.SDCRule;
import com.calnera.search.index.cv.docbuilder.SDCStructures.SemanticRelation;
import com.calnera.search.index.impl.IndexingUtils;
import com.calnera.search.index.impl.Record;
import com.calnera.search.index.impl.RelationshipLineage;
import com.calnera.search.index.impl.TypeLineage;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import matrix.db.Context;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SXISDCHelper {

    // Separators
    /** SEPARATOR_COLON ":" */
    public static final String SEPARATOR_COLON = ":";
    
    // URI prefixes
    /** ENO_BO_PREFIX "eno:bo" */
    public static final String ENO_BO_PREFIX = "eno:bo";
    /** ENO_CONNECTION_PREFIX "eno:co" */
    public static final String ENO_CONNECTION_PREFIX = "eno:co";
    /** ENO_ACCESSLIST_PREFIX "eno:acl" */
    public static final String ENO_ACCESSLIST_PREFIX = "eno:acl";
    /** ENO_FILE_PREFIX "eno:file" */
    public static final String ENO_FILE_PREFIX = "eno:file";
    /** ENO_FORMAT_PREFIX "eno:format" */
    public static final String ENO_FORMAT_PREFIX = "eno:format";
    /** ENO_NOPUSH_PREFIX "eno:nopush" */
    public static final String ENO_NOPUSH_PREFIX = "eno:nopush";

    // Various selects queried in Indexer
    /** SELECT_FROM_PHYSICAL_ID : from.physicalid*/
    public static final String SELECT_FROM_PHYSICAL_ID = "from.physicalid";
    /** SELECT_TO_PHYSICAL_ID : to.physicalid*/
    public static final String SELECT_TO_PHYSICAL_ID = "to.physicalid";

    /** SELECT_PHYSICALID : physicalid */
    public static final String SELECT_PHYSICALID = "physicalid";
    /** SELECT_LOGICALID : logicalid */
    public static final String SELECT_LOGICALID  = "logicalid";
    /** SELECT_MAJORID : majorid */
    public static final String SELECT_MAJORID    = "majorid";


    // Directives
    // SELECT_TYPE : type
    public static final String SELECT_TYPE = "type";
    // Modeling
    // SELECT_PATH_SR : paths[SemanticRelation].path.value
    public static final String SELECT_PATH_SR = "paths[SemanticRelation].path.value";

    // Dedicated to thumbnail
    // SELECT_SD : attribute[StreamDescriptors].value
    public static final String SELECT_SD = "attribute[StreamDescriptors].value";
    // SELECT_DERIVEDOF : attribute[PLMDerivedObjRepresentation.V_DerivedOf].value
    public static final String SELECT_DERIVEDOF = "attribute[PLMDerivedObjRepresentation.V_DerivedOf].value";
    // SD_FORMAT_2DTHUMBNAIL ---> 2DTHUMBNAIL
    public static final String SD_FORMAT_2DTHUMBNAIL = "6";
    // SELECT_FORMAT_FILE_THUMBNAIL : format2[6].file
    public static final String SELECT_FORMAT_FILE_THUMBNAIL = "format2[" + SD_FORMAT_2DTHUMBNAIL + "].file";
    // SELECT_STORE : .store
    public static final String SELECT_STORE = ".store";

    // Rules
    // SELECT_PATH_SR_ROLE : paths[SemanticRelation].path.attribute[Role].value
    public static final String SELECT_PATH_SR_ROLE = "paths[SemanticRelation].path.attribute[Role].value";
    // SELECT_PATH_SR_CATEGORIE : paths[SemanticRelation].path.attribute[Semantics].value
    public static final String SELECT_PATH_SR_CATEGORIE = "paths[SemanticRelation].path.attribute[Semantics].value";

    // Path direction
    /** EDGE_FROM_PREFIX "eno:from"*/
    public static final String EDGE_FROM_PREFIX = "eno:from";
    /** EDGE_TO_PREFIX "eno:to"*/
    public static final String EDGE_TO_PREFIX = "eno:to";

    // Edges
    // EDGE_SM_BO : eno:path:SemanticRelation:SM:bo
    public static final String EDGE_SM_BO = "eno:path:SemanticRelation:SM:bo";
    // EDGE_SM_REL : eno:path:SemanticRelation:SM:rel
    public static final String EDGE_SM_REL = "eno:path:SemanticRelation:SM:rel";
    // EDGE_MODEL : eno:path:SemanticRelation:model
    public static final String EDGE_MODEL = "eno:path:SemanticRelation:model";

    // EDGE_OBJECT_FORMAT_TXT :  eno:format:txt
    public static final String EDGE_OBJECT_FORMAT_TXT = ENO_FORMAT_PREFIX + SEPARATOR_COLON + "txt";
    public static final String EDGE_FORMAT_FILE = ENO_FILE_PREFIX;

    public static final String EDGE_THUMBNAIL = "eno:thumbnail";



    // Indexer directives (special directives in indexer.xml for fields and types) 
    // MARKER_SDC: sdccode
    /** MARKER_SDC */
    public static final String MARKER_SDC = getCVName("sdccode");
    // MARKER_SM: staticmapping
    public static final String MARKER_STATICMAPPING = "staticmapping";
    // MARKER_CONN_MODEL: connexionmodel
    public static final String MARKER_CONN_MODEL = "connexionmodel";
    // MARKER_SR: semanticrelation
    public static final String MARKER_SR = "semanticrelation";
    // MARKER_THUMBNAIL: dwhthumbnails
    public static final String MARKER_THUMBNAIL = "dwhthumbnails";
    // MARKER_REF: ref
    public static final String MARKER_REF = "ref";
    // MARKER_REP: rep
    public static final String MARKER_REP = "rep";
    // MARKER_INST: inst
    public static final String MARKER_INST = "inst";
    // MARKER_REPINST: repinst
    public static final String MARKER_REPINST = "repinst";
    // MARKER_MODEL: model
    public static final String MARKER_MODEL = "model";
    // MARKER_EDGE_*: edge<n>
    public static final String MARKER_EDGE1 = "edge1";
    public static final String MARKER_EDGE2 = "edge2";
    public static final String MARKER_EDGE3 = "edge3";
    public static final String MARKER_EDGE4 = "edge4";
    public static final String MARKER_EDGE5 = "edge5";
    public static final String MARKER_EDGE6 = "edge6";
    public static final String MARKER_EDGE7 = "edge7";
    public static final String MARKER_EDGE8 = "edge8";

    // CV names on DOC
    // META_CV_STATIC_MAPPING: staticmapping
    public static final String META_CV_STATIC_MAPPING = getCVName(MARKER_STATICMAPPING);
    // META_CV_PATHS_SR: pathsr
    public static final String META_CV_PATHS_SR = getCVName("pathsr");
    // META_CV_2DTHUMBNAIL: 2dthumbnail
    public static final String META_CV_2DTHUMBNAIL = getCVName("2dthumbnail");
    // META_CV_2DTHUMBNAILS: 2dthumbnails
    public static final String META_CV_2DTHUMBNAILS = getCVName("2dthumbnails");
    // META_CV_COMPOSITION_MATRICE: rules
    public static final String META_CV_COMPOSITION_MATRICE = getCVName("rules");

    // CV names on SDC
    // META_SDC_STATIC_MAPPING: sdcstaticmapping
    public static final String META_SDC_STATIC_MAPPING = getCVName("sdcstaticmapping");
    // META_SDC_PHYID: sdcphysicalid
    public static final String META_SDC_PHYID = getCVName("sdcphysicalid");
    // META_SDC_2DTHUMBNAIL: 2dthumbnailvvsurl
    public static final String META_SDC_2DTHUMBNAIL = getCVName("2dthumbnailvvsurl");
    // META_SDC_COMPOSITION_MATRICE: compobinary
    public static final String META_SDC_COMPOSITION_MATRICE = getCVName("compobinary");
    
    // keyword
    public static final String TYPE_BO_REF = "LPAbstractReference";
    public static final String TYPE_REL_PLMCONN_VOWNER = "VPLMrel/PLMConnection/V_Owner";

    // Rules
    public static final String RULES_DOC_TYPE = "docType()==";
    public static final String RULES_AND      = " && ";
    
    // RULES_PREFIX: sxirule
    public static final String RULES_PREFIX = "sxirule";

    public static final String PATH_SEPARATOR = ".";
    public static final String PATH_REVERSAL  = "-";
    public static final String SR_SEP_IN_PATH = " ";
    public static final String SR_SEP_PATH    = "turbosep";
    public static final String SR_MARKER_ROLE = "turborole";
    public static final String SR_MARKER_CAT  = "turbocategory";
    public static final String SR_MARKER_ISBO = "turbobo";
    public static final String SR_BEGIN_PATH  = "paf";
    public static final String SR_END_PATH    = "pasteque";

    /**  SR_OBJECT_BO "BO"*/
    public static final String SR_OBJECT_BO   = "BO";
    /**  SR_OBJECT_REL "REL"*/
    public static final String SR_OBJECT_REL  = "REL";
    
    static final Logger logger = LoggerFactory.getLogger(SXISDCHelper.class);


    
    /**
     * Rules used for SDC indexing delivery
     */
    public static final SDCRule[] SDC_RULES = new SDCRule[] {
                // Build URIs and type for push indexing
                new SDCRule(MimeType.GROOVY, SXISDCHelper.createGroovyRulePush(LatticeType.BO)),
                new SDCRule(MimeType.GROOVY, SXISDCHelper.createGroovyRulePush(LatticeType.REL)),
                new SDCRule(MimeType.GROOVY, SXISDCHelper.createGroovyRulePush(LatticeType.ACCESSLIST)),
                new SDCRule(MimeType.GROOVY, SXISDCHelper.createGroovyRuleFileConverter("mxfileinfo", "mxfileinfo")),
                
                // Build 3DStatic mapping meta
                new SDCRule(MimeType.GROOVY, SXISDCHelper.createGroovyRuleSM("LPAbstractInstance", META_SDC_STATIC_MAPPING, META_CV_STATIC_MAPPING)),
                new SDCRule(MimeType.GROOVY, SXISDCHelper.createGroovyRuleSM("LPAbstract3DRepInstance", META_SDC_STATIC_MAPPING, META_CV_STATIC_MAPPING)),
        
                // Bind the dico ids
                new SDCRule(MimeType.GROOVY, SXISDCHelper.createGroovyRuleDicoIds(META_SDC_PHYID, "cfgdicoid")),
        
                // Thumbails VVS URL
                new SDCRule(MimeType.GROOVY, SXISDCHelper.createGroovyRuleThumbnail("LPAbstractReference", META_SDC_2DTHUMBNAIL, META_CV_2DTHUMBNAIL)),
                new SDCRule(MimeType.GROOVY, SXISDCHelper.createGroovyRuleThumbnail("LPAbstract3DRepReference", META_SDC_2DTHUMBNAIL, META_CV_2DTHUMBNAIL)),
                
                // Composition matrice
                new SDCRule(MimeType.GROOVY, SXISDCHelper.createGroovyRuleCompositionMatrices1(META_SDC_COMPOSITION_MATRICE, META_CV_COMPOSITION_MATRICE)),
                new SDCRule(MimeType.GROOVY, SXISDCHelper.createGroovyRuleCompositionMatrices2(META_SDC_COMPOSITION_MATRICE, META_CV_COMPOSITION_MATRICE)),
                new SDCRule(MimeType.GROOVY, SXISDCHelper.createGroovyRuleCompositionMatrices3(META_SDC_COMPOSITION_MATRICE, META_CV_COMPOSITION_MATRICE))
        }; 


    public static String createUri(LatticeType type, String string) {
        return type + SEPARATOR_COLON + string;
    }
    
    
    private static String getNodeType(LatticeType type, String indexingName) {
        if ((indexingName!=null) && (! indexingName.isEmpty())) {
            return type + SEPARATOR_COLON + indexingName;
        }
        return type.toString();
    }
    private static String computeEdgeLabel(boolean from, String name) {
        return ((from) ? EDGE_FROM_PREFIX : EDGE_TO_PREFIX) + SEPARATOR_COLON + name;
    }
    
    
    private static String[] getTypeLineage(Context context, String normalizedName, LatticeType type) {
        String[] result;
        
        String res = null;
        try {
            switch (type) {
                case BO: {
                    // normalizedName is the indexing name
                    res = TypeLineage.getFullLineage(context, normalizedName);
                    break;
                }
                case REL: {
                    // normalizedName is the indexing name
                    res = RelationshipLineage.getFullLineage(context, normalizedName);
                    break;
                }
                default: {
                    // Not a relationship nor a BO => cannot compute lineages
                    result = new String[] {normalizedName};
                    return result;
                }
            }
        } catch (Exception e) {
            result = new String[] {normalizedName};
            return result;
        }
        result = res.split("\u0007");
        return result;
    }

    
    private static String getCVName(String cvName) {
        return IndexingUtils.escapeFieldName(cvName.toLowerCase());
    }
    
    /**
     * Add the type directives
     * @param context
     * @param document
     * @param indexingName
     * @param type
     * @param indexerConfiguration
     */
    public static void addTypeDirectives(Context context, Document document, String indexingName,
            LatticeType type, Map<Object,Object> indexerConfiguration) {
        if ((type!=null) && ((type == LatticeType.BO) || (type == LatticeType.REL))) {
            List<String> types = new ArrayList<String>();
    
            if ((indexingName!=null) && (! indexingName.isEmpty())) {
                latticeObjectIndexedType indexed_type = (latticeObjectIndexedType)indexerConfiguration.get(indexingName);
                
                // indexed_type == null --> indexingType is not declared explicitly in indexer.xml
                if (indexed_type == null) {
                    return;
                }
                if (!indexed_type.isIndexed()) {
                    // indexed_type is not indexed (=nopush) => Add type TypeNoPush
                    types.add(getNodeType(LatticeType.NOPUSH, indexingName));
                    SDCHelpers.setDocumentTypes(document, types);
                    return;
                }
            }

            getTypeLineage(context, indexingName, type);
            types.add(type.toString());
            SDCHelpers.setDocumentTypes(document, types);
        } else { // type == null || (type == LatticeType.ACCESSLIST || type == LatticeType.FILE)
            SDCHelpers.setDocumentTypes(document, Arrays.asList(getNodeType(type, indexingName)));
        }
    }

    /**
     * Add the relationship edges (does nothing)
     * @param context
     * @param document
     * @param physicalId_from
     * @param physicalId_to
     * @param isBO
     */
    public static void addRelEdges(Context context, Document document, String physicalId_from, String physicalId_to, boolean isBO) {
    }
    
    public static void addConvertedFileSDCDirectives(Document document, String physicalId, String store, String fileName) {
        // Set the file node URI
        document.setUri(createUri(LatticeType.FILE, physicalId + SEPARATOR_COLON + fileName + SEPARATOR_COLON + store));

        // Set the file node type
        SDCHelpers.setDocumentTypes(document, Arrays.asList(ENO_FILE_PREFIX));
    }

    /**
     * Add the format/file directives 
     * @param document
     * @param physicalId
     * @param stores
     * @param fileNames
     */
    public static void addFileSDCDirectives(Document document, String physicalId, String[] stores, String[] fileNames) {
        // Place holder for the pointed format/file element nodes
        String existingFormat = createUri(LatticeType.FORMAT, physicalId);
        SDCHelpers.delDocument(document, existingFormat);

        // Set the "new" ones
        if ((stores == null) || (fileNames == null) || (stores.length != fileNames.length) || stores.length == 0) {
            return;
        }
        for (int i=0; i < stores.length; i++) {
            String uniqueName = physicalId + SEPARATOR_COLON + fileNames[i] + SEPARATOR_COLON + stores[i];

            String uri_format = createUri(LatticeType.FORMAT, uniqueName);
            String uri_file = createUri(LatticeType.FILE, uniqueName);

            // Make the document file/format format/txt document/file
            SDCHelpers.addDocument(document, uri_format, ENO_FORMAT_PREFIX);
            SDCHelpers.addRelation(document, uri_format, EDGE_OBJECT_FORMAT_TXT);
            SDCHelpers.addRelation(document, uri_format, uri_file, EDGE_FORMAT_FILE);
        }
    }

    /**
     * Add the special consolidation directives declared as const fields
     * @param mapValues
     * @param document
     * @param marker
     * @param indexerConfiguration
     */
    public static void addSplConsolidationDirectives(Record mapValues, Document document, String marker, Map<Object,Object> indexerConfiguration) {
        StringList directives = new StringList();

        latticeObjectIndexedType indexed_type = (latticeObjectIndexedType)indexerConfiguration.get(mapValues.getSelectData(SELECT_TYPE));
        for (Field field : indexed_type.fieldsWithConstValues()) { // Deal with const fields 
            if (MARKER_SDC.equals(field.name)) {
                // A CONST is defined, we need to update the node according to it 
                String name = field.selectable;
                int index = name.indexOf("CONST:");
                name = name.substring(index + "CONST:".length());
                directives.add(name);
            }
        }
            
        // Special checks and new edges for some types
        for (int i=0; i<directives.size(); i++) {
            String directive = (String)directives.elementAt(i);
            if ((directive == null) || directive.isEmpty()) {
                continue;
            }
            try {
                if (directive.contentEquals(MARKER_STATICMAPPING)) {
                    // 3D representation
                    addDirectivesSMConnection(mapValues, document, marker);
                } else if (directive.contentEquals(MARKER_CONN_MODEL)) { /* TODO : to be tested : what is the point ? */
                    // Model Connection
                    addDirectivesModelConnection(mapValues, document, marker);
                } else if (directive.contentEquals(MARKER_SR)) {
                    addMetaSR(mapValues, document); 
                } else if (directive.contentEquals(MARKER_THUMBNAIL)) {                    
                    // Thumbnail File as a 2D representation node
                    addMetativeThumbnail(mapValues, document, marker);
                } else if (directive.contentEquals(MARKER_REF)) {
                    // A BO type
                    setSDCTypes(LatticeType.BO, document, TYPE_BO_REF);
                } else if (directive.contentEquals(MARKER_REP)) {
                    // A BO type
                    setSDCTypes(LatticeType.BO, document, "LPAbstract3DRepReference");
                } else if (directive.contentEquals(MARKER_INST)) {
                    // A instance
                    setSDCTypes(LatticeType.REL, document, "LPAbstractInstance");
                } else if (directive.contentEquals(MARKER_REPINST)) {
                    // A instance
                    setSDCTypes(LatticeType.REL, document, "LPAbstract3DRepInstance");
                } else if (directive.contentEquals(MARKER_MODEL)) {
                    // A BO type
                    setSDCTypes(LatticeType.BO, document, "Model");
                } else if (directive.contentEquals(MARKER_EDGE1)) {
                    addEdges(mapValues, document, "Products", marker);
                } else if (directive.contentEquals(MARKER_EDGE2)) {
                    addEdges(mapValues, document, "Child Composition Binary", marker);
                } else if (directive.contentEquals(MARKER_EDGE3)) {
                    addEdges(mapValues, document, "Series Master", marker);
                } else if (directive.contentEquals(MARKER_EDGE4)) {
                    addEdges(mapValues, document, "Managed Series", marker);
                } else if (directive.contentEquals(MARKER_EDGE5)) {
                    addEdges(mapValues, document, "Model Build", marker);
                } else if (directive.contentEquals(MARKER_EDGE6)) {
                    addEdges(mapValues, document, "Parent Composition Binary", marker);
                } else if (directive.contentEquals(MARKER_EDGE7)) {
                    addEdges(mapValues, document, "LPAbstract3DRepInstance", marker);
                } else if (directive.contentEquals(MARKER_EDGE8)) {
                    addEdges(mapValues, document, "VPLMrel/PLMConnection/V_Owner", marker);
                }
            } catch (Exception e) {
                logger.info("Failed to add special directive "+ directive +
                        " for document " + document.getUri() + " reason : " + e.getMessage());
            }
        }
    }
    
    private static void setSDCTypes(LatticeType leadingType, Document document, String typeName) throws Exception {
        List<String> types = new ArrayList<String>();
        types.add(getNodeType(leadingType, typeName));
        types.add(leadingType.toString());
        SDCHelpers.setDocumentTypes(document, types);
    }
    
    

    private static void addEdges(Record mapValues, Document document, String name, String marker) throws Exception {
        String fromId = mapValues.getSelectData(SELECT_FROM_PHYSICAL_ID);
        String toId = mapValues.getSelectData(SELECT_TO_PHYSICAL_ID);
        if ((fromId == null) || (fromId.length() != 32)
                || (toId == null) || (toId.length() !=32)) {
            // should never occur ... TODO : debug and info
            throw new Exception ("Missing or incorrect from.physicalid / to.physicalid");
        }

        SDCHelpers.addRelation(document, createUri(LatticeType.BO, fromId + marker), computeEdgeLabel(true, name));
        SDCHelpers.addRelation(document, createUri(LatticeType.BO, toId + marker), computeEdgeLabel(false, name));
    }

    private static void addDirectivesSMConnection(Record mapValues, Document document, String marker) throws Exception {
        StringList semanticRelationPaths = mapValues.getSelectDataList(SELECT_PATH_SR);

        String idBO = "";
        String idRel = "";
        if ((semanticRelationPaths==null) || (semanticRelationPaths.size()!=2)) {
            // should never occur ... TODO : debug info
            throw new Exception ("Expected to find 2 paths");
        } else {
            for (int i=0; i<semanticRelationPaths.size(); i++) {
                String path = (String)semanticRelationPaths.elementAt(i);
                
                SemanticRelation pathSR = new SemanticRelation(path);
                if (pathSR.getSizePath()!=1) {
                    // should never occur ... TODO : debug info
                    throw new Exception("Expected to find path of length=1");
                }
                if (pathSR.pointsToBO()) {
                    idBO = pathSR.getFirstPhyId();
                } else {
                    idRel = pathSR.getFirstPhyId();
                }
            }

            for (int i=0; i<semanticRelationPaths.size(); i++) {
                String path = (String)semanticRelationPaths.elementAt(i);
                logger.info("lolol " + i + " : " + path); 
            }

            SDCHelpers.clearSuccessors(document);
            if (! idBO.isEmpty() && ! idRel.isEmpty()) {
                SDCHelpers.addRelation(document, createUri(LatticeType.REL, idRel + marker), EDGE_SM_REL);
                SDCHelpers.addRelation(document, createUri(LatticeType.BO, idBO + marker), EDGE_SM_BO);
            }
        }
    }
    
    private static void addDirectivesModelConnection(Record mapValues, Document document, String marker) throws Exception {
        StringList semanticRelationPaths = mapValues.getSelectDataList(SELECT_PATH_SR);

        SDCHelpers.clearSuccessors(document);
        if (semanticRelationPaths==null) {
            return;
        }
        
        SemanticRelation[] valid_pathSR =  new SemanticRelation[semanticRelationPaths.size()];

        for (int i=0; i<semanticRelationPaths.size(); i++) {
            String path = (String)semanticRelationPaths.elementAt(i);
            SemanticRelation pathSR = new SemanticRelation(path);
            if (pathSR.getSizePath()!=1) {
                // should never occur ... TODO : debug info
                throw new Exception("Expected to find path of length=1");
            }
            valid_pathSR[i] = pathSR;
        }

        for (SemanticRelation pathSR : valid_pathSR) {
            SDCHelpers.addRelation(document, createUri(LatticeType.BO, pathSR.getFirstPhyId() + marker), EDGE_MODEL);
        }    
    }
    
    private static void addMetaSR(Record mapValues, Document document) throws Exception {
        StringList semanticRelationPaths = mapValues.getSelectDataList(SELECT_PATH_SR);
        StringList semanticRelationRoles = mapValues.getSelectDataList(SELECT_PATH_SR_ROLE);
        StringList semanticRelationCategories = mapValues.getSelectDataList(SELECT_PATH_SR_CATEGORIE);
        if ((semanticRelationPaths==null) || (semanticRelationRoles==null) || (semanticRelationCategories==null)
                || (semanticRelationPaths.size()!=semanticRelationRoles.size())
                || (semanticRelationPaths.size()!=semanticRelationCategories.size())) {
            return;
        }
        
        StringBuffer value = new StringBuffer();
        for (int i=0; i < semanticRelationPaths.size(); i++) {
            String path = (String)semanticRelationPaths.elementAt(i);
            String role = (String)semanticRelationRoles.elementAt(i);
            String category = (String)semanticRelationCategories.elementAt(i);
            
            SemanticRelation pathSR = new SemanticRelation(path);
            if (i>0) {
                value.append(SR_SEP_IN_PATH);
                value.append(SR_SEP_PATH);
                value.append(SR_SEP_IN_PATH);
            }
            value.append(pathSR.dump(role, category));
        }
        document.addMeta(META_CV_PATHS_SR, value.toString());
    }

    @SuppressWarnings("unchecked")
    private static void addMetativeThumbnail(Record mapValues, Document document, String marker) throws Exception {
        SDCHelpers.clearSuccessors(document);

        String idBo = mapValues.getSelectData(SELECT_DERIVEDOF);
        if ((idBo ==null) || (idBo.isEmpty())) {
            return;             
        }

        SDCHelpers.addRelation(document, createUri(LatticeType.BO, idBo + marker), EDGE_THUMBNAIL);
        
        String physicalId = mapValues.getSelectData(SELECT_PHYSICALID);
        String logicalId  = mapValues.getSelectData(SELECT_LOGICALID);
        String majorId    = mapValues.getSelectData(SELECT_MAJORID);
        String type       = mapValues.getSelectData(SELECT_TYPE);
        
        String sd       = mapValues.getSelectData(SELECT_SD);
        String store    = null;
        // Find the select key of the thumbnail file store
        for (String key : (Vector<String>)mapValues.getSelectKeys()) {
            if (key.startsWith(SELECT_FORMAT_FILE_THUMBNAIL) && key.endsWith(SELECT_STORE)) {
                store = key;
                break;
            }
        }
        if (store == null) {
            return;
        }
        store = mapValues.getSelectData(store);
        if ((sd==null) || (store==null) || (sd.isEmpty()) || (store.isEmpty())) {
            return;
        }

        // Then need to create the url
        Class<?> classPLMID           = Class.forName("com.calnera.plmql.cmd.PLMID");
        Class<?> classStreamDesc      = Class.forName("com.calnera.plmql.cmd.StreamDescriptor");
        Class<?> classFCSURLServices  = Class.forName("com.calnera.plmql.cmd.FCSURLServices");

        // Builds the PLMID object
        Class<?>[] argsPLMID = new Class<?>[] {String.class, String.class, String.class, String.class};
        Object plmId = classPLMID.getConstructor(argsPLMID).newInstance(
                new Object[] {type, physicalId, logicalId, majorId});
        
        // Scan the array of StreamDescriptor to find the correct one (the one with format SD_FORMAT_2DTHUMBNAIL)
        Object streamDescriptor2DThumbnail = null;
        Method parse=classStreamDesc.getMethod("parse", new Class<?>[]{String.class});
        Method getFormat=classStreamDesc.getMethod("getFormat", new Class<?>[] {});
        String[] streamsDescriptors = sd.split("\\:");
        for (String mSd : streamsDescriptors) {
            Object streamDescriptorIter = parse.invoke(null, new Object[]{mSd});
            if (SD_FORMAT_2DTHUMBNAIL.equals(getFormat.invoke(streamDescriptorIter, new Object[]{}))) {
                streamDescriptor2DThumbnail = streamDescriptorIter;
                break;
            }
        }
        if (streamDescriptor2DThumbnail == null) {
            return;
        }
        
        // Make the URL
        Method computeVVSURL = classFCSURLServices.getMethod("computeVVSURL",
                new Class<?>[] {classPLMID, classStreamDesc, String.class});
        String thumbnailURL = (String)computeVVSURL.invoke(null, new Object[] {plmId, streamDescriptor2DThumbnail, store});
        document.addMeta(META_SDC_2DTHUMBNAIL, thumbnailURL);
    }


    /**
     * Create a groovy rule which only yields the nodes of the given type
     * @param type
     * @return
     */
    private static String createGroovyRulePush(LatticeType type) {
        return createGroovyRuleMetaSet(null, type, null, null, null);
    }

    /**
     * Create a groovy rule which adds the static mapping meta to an instance
     * @param indexingName
     * @param sdcMetaName
     * @param cvMetaName
     * @return
     */
    private static String createGroovyRuleSM(String indexingName, String sdcMetaName, String cvMetaName) {
        PathElement[] pe = new PathElement[] {new PathElement(EDGE_SM_REL, true), new PathElement(EDGE_SM_BO, false)};
        return createGroovyRuleMetaSet(indexingName, LatticeType.REL, sdcMetaName, cvMetaName, pe);
    }

    private static String createGroovyRuleDicoIds(String sdcMetaName, String cvMetaName) {
        PathElement[] pe = new PathElement[] {
                new PathElement(computeEdgeLabel(true, TYPE_REL_PLMCONN_VOWNER), true),
                new PathElement(computeEdgeLabel(false, TYPE_REL_PLMCONN_VOWNER), false),
                new PathElement(EDGE_MODEL, false)};
        return createGroovyRuleMetaSet(TYPE_BO_REF, LatticeType.BO, sdcMetaName, cvMetaName, pe);
    }
    
    private static String createGroovyRuleFileConverter(String sdcMetaName, String cvMetaName) {
        PathElement[] chemin = new PathElement[] {
            new PathElement(EDGE_OBJECT_FORMAT_TXT, false),
            new PathElement(EDGE_FORMAT_FILE, false)
        };
        return createGroovyRuleAddPartsAndMeta(null, LatticeType.BO, sdcMetaName, cvMetaName, chemin);
    }
    
    /**
     * Create a groovy rule which add a thumnail 
     * @param indexingName
     * @param sdcMetaName
     * @param cvMetaName
     * @return
     */
    private static String createGroovyRuleThumbnail(String indexingName, String sdcMetaName, String cvMetaName) {
        PathElement[] pe = new PathElement[] {new PathElement(EDGE_THUMBNAIL, true)};
        return createGroovyRuleMetaSet(indexingName, LatticeType.BO, sdcMetaName, cvMetaName, pe);
    }
    
    private static String createGroovyRuleThumbnails(String sdcMetaName, String cvMetaName) {
        PathElement[] pe = new PathElement[] {
                new PathElement(computeEdgeLabel(true, "LPAbstract3DRepInstance"), true),
                new PathElement(computeEdgeLabel(false, "LPAbstract3DRepInstance"), false),
                new PathElement(EDGE_THUMBNAIL, true)};
        return createGroovyRuleMetaSet(TYPE_BO_REF, LatticeType.BO, sdcMetaName, cvMetaName, pe);
    }
    
    private static String createGroovyRuleCompositionMatrices1(String sdcMetaName, String cvMetaName) {
        PathElement[] pe = new PathElement[] {
                new PathElement(computeEdgeLabel(true, "Products"), true),
                new PathElement(computeEdgeLabel(false, "Products"), false),
                new PathElement(computeEdgeLabel(true, "Child Composition Binary"), true)
        };
        return createGroovyRuleMetaSet("Model", LatticeType.BO, sdcMetaName, cvMetaName, pe);
    }
    private static String createGroovyRuleCompositionMatrices2(String sdcMetaName, String cvMetaName) {
        PathElement[] pe = new PathElement[] {
                new PathElement(computeEdgeLabel(false, "Series Master"), true),
                new PathElement(computeEdgeLabel(true, "Series Master"), false),
                new PathElement(computeEdgeLabel(true, "Managed Series"), true),
                new PathElement(computeEdgeLabel(false, "Managed Series"), false),
                new PathElement(computeEdgeLabel(true, "Child Composition Binary"), true)
        };
        return createGroovyRuleMetaSet("Model", LatticeType.BO, sdcMetaName, cvMetaName, pe);
    }
    private static String createGroovyRuleCompositionMatrices3(String sdcMetaName, String cvMetaName) {
        PathElement[] pe = new PathElement[] {
                new PathElement(computeEdgeLabel(true, "Model Build"), true),
                new PathElement(computeEdgeLabel(false, "Model Build"), false),
                new PathElement(computeEdgeLabel(false, "Parent Composition Binary"), true)
        };
        return createGroovyRuleMetaSet("Model", LatticeType.BO, sdcMetaName, cvMetaName, pe);
    }
    
    private static String createGroovyRuleMetaSet(String indexingName, LatticeType type, 
            String sdcMetaName, String cvMetaName, PathElement[] path) {
        StringBuilder out = new StringBuilder();
        out.append("process(\"");
        out.append(indexingName==null ? type : getNodeType(type, indexingName));
        out.append("\") {\n");
        if ((sdcMetaName != null) && (cvMetaName != null) && (path != null)) {
            // Collect the SDC meta of the last node of each matched path into the CV meta
            out.append("it.metas.\"" + cvMetaName + "\" += match(it, \"" + computeSDCPath(path) + "\")*.last()");
            out.append(".collect{n -> n.metas.\"" + sdcMetaName + "\"}");
            out.append(".flatten();\n");
        }
        out.append("yield it;\n}");
        return out.toString();
    }
    
    private static String createGroovyRuleAddPartsAndMeta(String indexingName, LatticeType type, 
            String sdcMetaName, String cvMetaName, PathElement[] path) {
        StringBuilder out = new StringBuilder();
        out.append("process(\"");
        out.append(indexingName==null ? type : getNodeType(type, indexingName));
        out.append("\") {\n");
        out.append("for (file in match(it, \"" + computeSDCPath(path) + "\")*.last()) {\n");
            out.append("it.metas.\"" + cvMetaName + "\" += file.metas.\"" + sdcMetaName + "\";\n");
            out.append("it.parts.getMap().putAll(file.parts.getMap());\n");
        out.append("}\n");
        out.append("yield it;\n}");
        return out.toString();
    }
    
    

    /**
     * Returns an SXI path
     * @param path
     * @return
     */
    private static String computeSDCPath(PathElement[] path) {
        if ((path == null) || (path.length == 0)) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        boolean first = true;
        for (PathElement p : path) {
            if (!first) {
                out.append(PATH_SEPARATOR);
            }
            first = false;
            out.append(p);
        }
        return out.toString();
    }
}
