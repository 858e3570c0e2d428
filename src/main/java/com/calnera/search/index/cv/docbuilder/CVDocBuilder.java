package com.calnera.search.index.cv.docbuilder;

import com.exalead.papi.helper.Document;
import com.exalead.papi.helper.Meta;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.config.Field;
import com.calnera.search.index.config.LatticeObjectIndexedType;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.config.Taxonomy;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.impl.IndexingContext;
import com.calnera.search.index.impl.IndexingUtils;
import com.calnera.search.index.impl.Record;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import matrix.db.Context;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CVDocBuilder implements ICVDocGenerator {
    
	private static final Logger logger = LoggerFactory.getLogger(CVDocBuilder.class);
    private SimpleDateFormat _mx_normal_format;
    private final SimpleDateFormat _df = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss");
    
    private static final String CONST_PHYSICAL_ID = "physicalid";
    private static final String CONST_NAME = "NAME";
    private static final String CONST_VALUE = ".value";
    private static final String CONST_EVERYBODY = "Everybody";
    private static final String CONST_SECURITY = "security";
    private static final String CONST_DOV_OID = "dov.oid";
    private static final String CONST_IOV_OID = "iov.oid";
    
    private static final String SEPARATOR_COMMA = ",";
	private static final String SEPARATOR_SEMICOLON = ";";
	private static final String SEPARATOR_SLASH = "/";
    
    private static final String EMPTY_STRING = "";

    protected final Context ctx;
    protected final CrawlerConfig crawlerCfg;
    protected final IndexingContext indexingCtx;

    public CVDocBuilder(Context ctx, CrawlerConfig crawlerCfg, IndexingContext indexingCtx) throws MatrixException {
        this.ctx = ctx;
        this.crawlerCfg = crawlerCfg;
        this.indexingCtx = indexingCtx;
        _mx_normal_format = DateFormatUtil.initDateFormat(ctx);
    }

    protected ArrayList<Document> addDocumentMeta(Record record,
            Document doc,
            StructureGraph.DocumentType type,
            Taxonomy[] taxonomyLs,
            HashMap<String, Set<Field>> indexedAsMapping,
            Map<Object, Object> latticeObjectTypes) throws MatrixException {
        boolean isBO = type == StructureGraph.DocumentType.BO;

        if (type != StructureGraph.DocumentType.BO && type != StructureGraph.DocumentType.REL)
            throw new MatrixException("LatticeType not handled : "+type);

        doc.addMeta(CONST_SECURITY, CONST_EVERYBODY);

        doc.addMeta("mxid", record.getObjectId());
        doc.addMeta("mxphid", record.getSelectData(CONST_PHYSICAL_ID));
        doc.addMeta("mxobjecttype", isBO ? LatticeType.BUSINESSOBJECT.toString() : LatticeType.RELATIONSHIP.toString());
        doc.addMeta("tenant", Config.getTenant(ctx));

        if (!isBO) {
            doc.addMeta("access", "public");
        }
        //set taxonomy related metadata
        addTaxonomiesRelatedMeta(taxonomyLs, doc, record);
        // set MatrixObject properties related metadata
        return addMatrixObjectRelatedMeta(doc, record, indexedAsMapping, latticeObjectTypes);
    }


    private void addTaxonomiesRelatedMeta(Taxonomy[] taxonomyLs, Document doc, Record record) {
        for (Taxonomy taxo : taxonomyLs) {
            String asbastract = taxo.indexedAs();
            String value = IndexingUtils.escapeSlash(record.getSelectData(taxo.getSelectable()));
            String[] taxovalues = value.split("\\|");

            for (String tval : taxovalues) {
                tval = tval.replaceAll("(\u0007|\\_BELCHAR\\_)", "/");

                if (tval.length() > 0) {
                    if (taxo.getType() == 17) {
                        doc.addMeta("text", tval.substring(tval.lastIndexOf("/")+1));
                    } else {
                        String meta = asbastract + SEPARATOR_SLASH + tval;
                        doc.addMeta("taxonomies", meta);
                        String[] vals = tval.split("/");
                        for (String val : vals) {
                            doc.addMeta("flattenedtaxonomies", asbastract + SEPARATOR_SLASH + val);
                        }
                    }
                }
            }
        }
    }

    protected ArrayList<Document> addMatrixObjectRelatedMeta(Document doc,
            Record record,
            HashMap<String, Set<Field>> indexedAsMapping,
            Map<Object, Object> latticeObjectTypes) throws MatrixException {

        LatticeObjectIndexedType indexedType = (LatticeObjectIndexedType)latticeObjectTypes.get(record.getSelectData("type"));
        // sub documents created for user typed fields
        ArrayList<Document> subdoc = new ArrayList<>();
        Vector<String> keys = record.getSelectKeys();
        Vector<String> values = record.getSelectValues();
        String tenant = Config.getTenant(ctx);

        synchronized (keys) {
            synchronized (values) {
                int propCount = keys.size();

                if (indexedType == null) {
                    for (int j = 0; j < propCount; j++) {
                        String name = keys.elementAt(j);

                        if (name == null || name.trim().isEmpty()) continue;

                        String value = values.elementAt(j);

                        if (value == null || value.trim().isEmpty()) continue;

                        if (name.endsWith(CONST_VALUE))
                            name = name.substring(0,name.length()-CONST_VALUE.length());
                        addMultivaluedMeta(doc, name, value, false);
                    }
                }
                else {

                    for (Field cf : indexedType.fieldsWithConstValues()) {
                        if (cf.isOnlyForSXI()) continue;//this constant value only for sxi
                        String value = cf.getSelectable().substring(cf.getSelectable().indexOf("CONST:")+"CONST:".length());
                        addDocumentMeta(doc, cf, value);
                    }

                    for (int j = 0; j < propCount; j++) {
                        String name = keys.elementAt(j);

                        if (name == null || name.trim().isEmpty()) continue;

                        String value = values.elementAt(j);

                        if (value == null || value.trim().isEmpty()) continue;

                        if (name.endsWith(CONST_VALUE)) {	// Remove .value from attribute name
                            name = name.substring(0,name.length()-CONST_VALUE.length());
                        }
                        Set<Field> fields = indexedAsMapping.get(name);

                        if (name.startsWith("attribute")) {
                            boolean parametric = false;
                            if (fields != null) {
                                for (Field field : fields) {
                                    if (field == null) continue;
                                    parametric = field.isParametric() && !field.isDate();
                                    break;
                                }
                            }
                            addMultivaluedMeta(doc, name, value, parametric);
                        }
                        else {
                            if (fields != null) {
                                boolean addRaw = true;
                                for (Field field : fields) {

                                    if (field == null || field.isOnlyForSXI() || field.isTaxonomy()) continue;

                                    Field typeInformation = null;
                                    if (indexedType != null) {
                                        typeInformation = indexedType.getField(field.getName(), field.getKey(), field.getOverrideTypes());
                                    } 
                                    else {
                                        logger.warn("Unable to get select data from object: {}. Please check the error logs for more details.", record.getObjectId());
                                        break;
                                    }

                                    if (typeInformation == null) continue;
                                    String indexedToken = typeInformation.indexedAs().toLowerCase();
                                    if (name.equalsIgnoreCase(indexedToken)) addRaw = false;

                                    if (typeInformation.getName().equalsIgnoreCase(CONST_NAME)) {
                                        doc.addMeta(indexedToken, value);
                                        if (crawlerCfg.isNameWeightedSearch()) doc.addMeta("wname".toLowerCase(), value);
                                    }
                                    else if (typeInformation.getType() == 19) {
                                        StringTokenizer st = new StringTokenizer(value, ";");

                                        while (st.hasMoreTokens()) {
                                            StringTokenizer stu = new StringTokenizer(st.nextToken(), ",");
                                            if (stu.hasMoreTokens()) {
                                                Document subsubdoc = new Document(stu.nextToken()+tenant, null);
                                                subdoc.add(subsubdoc);

                                                subsubdoc.addMeta(CONST_SECURITY, CONST_EVERYBODY);

                                                while (stu.hasMoreTokens()) {
                                                    String tmp2 = stu.nextToken();
                                                    int eq = tmp2.indexOf("=");

                                                    if (eq >= 0)
                                                        subsubdoc.addMeta(new Meta(tmp2.substring(0, eq), tmp2.substring(eq+1)));
                                                }
                                            }
                                        }
                                    } 
                                    else {
                                        if (!typeInformation.isDate() && typeInformation.isParametric()) {

                                            // Escape any '/' in parametric values so that they
                                            // are not taken as hierarchy slashes
                                            value = IndexingUtils.escapeSlash(value);
                                        }


                                        if (value.indexOf("\u0007") < 0) {
                                            addDocumentMeta(doc, typeInformation, value);
                                        } 
                                        else {
                                            // check for multivalued and duplicate
                                            HashSet<String> set = new HashSet<>();

                                            StringTokenizer st = new StringTokenizer(value, "\u0007");

                                            while (st.hasMoreTokens()) {
                                                String mv = st.nextToken();
                                                if (!set.contains(mv)) {
                                                    addDocumentMeta(doc, typeInformation, mv);
                                                    set.add(mv);
                                                }
                                            }
                                        }
                                    }

                                }

                                if (addRaw) {
                                    addMultivaluedMeta(doc, name, value, false);
                                }
                            }
                            else 
                                doc.addMeta(IndexingUtils.escapeFieldName(name.toLowerCase()), value);
                        }
                    }
                    addSecurityRelatedMeta(record, doc);
                }
            }
        }
        return subdoc;
    }

    // ===========================================================================
    /**
     * Add matrix typed meta to a document
     * 
     * @param doc document to add meta to
     * @param property field to process
     * @param value value of field
     */
    // ---------------------------------------------------------------------------
    private void addDocumentMeta(Document doc, Field property, String value) {
        if (value == null || value.length() <= 0) // if value is null or empty, then return
            return;

        String fieldName = property.indexedAs().toLowerCase();
        String stringValue = null;

        switch (property.getType()) {
        case 1:
            try {
                Double dval = Double.valueOf(value);
                stringValue = Integer.toString(dval.intValue());
            } catch (NumberFormatException e1) {
                return;
            }
            break;
        case 16:
            try {
                Integer ival = Integer.valueOf(value);
                stringValue = Integer.toString(ival.intValue());
            } catch (NumberFormatException e1) {
                return;
            }
            break;
        case 6:
        case 7:
        case 1007:
            Boolean b = Boolean.valueOf(value);
            stringValue = b.toString().toUpperCase();
            break;
        case 13:
        case 15:
            try {
                Double dval = Double.valueOf(value);
                stringValue = Double.toString(dval.doubleValue());
            } catch (NumberFormatException e1) {
                return;
            }
            break;

        case 3:
        case 4:
        case 1004:
            stringValue = value;
            break;

            // Pass through values to our linear/parameteric formats
        case 2:
        case 8:
        case 9:
        case 11:
        case 12:
        case 14:
        case 20:
        case 21:
        case 23:
        case 24:
        case 1002:
        case 1009:
            stringValue = value;
            break;
        case 22:
            fieldName = "graph";
            stringValue = value;
            break;
        default:
            return;
        }

        stringValue = stringValue.replaceAll("(\u0007|\\_BELCHAR\\_)", "/");
        doc.addMeta(fieldName, stringValue);

        if(property.isOnlyForSDC()&&property.getType()==4)
        {//we support fulldate search for value that type is date time
            String strfulldate=IndexingUtils.convertDate(ctx, _df, _mx_normal_format, value, property, false);
            doc.addMeta(fieldName+"_fulldate", strfulldate);
        }
    }

    // ===========================================================================
    /**
     * add meta for attribute which have multivalues
     * 
     * @param doc the document to add the different meta to
     * @param key the name of attribute
     * @param value a String containing all values separated by the seperator
     * @param parametric indicates if the field is parametric
     */
    // ---------------------------------------------------------------------------
    private void addMultivaluedMeta(Document doc, String key, String value, boolean parametric) {
        final String[] values = value.split("\u0007");

        if (values != null) {
            HashSet<String> set = new HashSet<>();

            for (String val : values) {
                // For each value in the attribute make sure that it isn't
                // the same value as a previous value
                if (!set.contains(val)) {

                    // Escape any '/' in parametric values so that they
                    // are not taken as hierarchy slashes
                    doc.addMeta(IndexingUtils.escapeFieldName(key.toLowerCase()),
                            parametric ? IndexingUtils.escapeSlash(val) : val);
                    set.add(val);
                }
            }
        }
    }

    private void addSecurityRelatedMeta(Record map, Document doc) throws MatrixException {
        if (crawlerCfg.isUseIndexedSecurity()) {
            String strDOVOID = map.getSelectData(CONST_DOV_OID);

            if (strDOVOID == null || strDOVOID.equals(""))
                strDOVOID = "1";

            doc.addMeta("mxov", strDOVOID);

            String strIOVOID = map.getSelectData(CONST_IOV_OID);

            if (strIOVOID == null || strIOVOID.equals(""))
                strIOVOID = "1";
            doc.addMeta("mxov", strIOVOID);
        }
    }

    @Override
    public ArrayList<Document> buildDoc(StructureGraph.DocumentType type, Record record, Document document, Taxonomy[] taxonomyLs,
            HashMap<String, Set<Field>> indexedAsMapping, Map<Object, Object> latticeObjectTypes) throws MatrixException {
        ArrayList<Document> subdoc=addDocumentMeta(record,document,type,taxonomyLs,indexedAsMapping,latticeObjectTypes);
        return subdoc;
    }

}
