/*
 * Sends CGR geometry streams to a remote converter that returns a ZIP holding an octree and an XML
 * report, and turns that ZIP into a converter answer or an IOException. The converter keeps
 * per-instance state from the last conversion: the parsed report and whether the converter call
 * itself raised an IOException. A later call to createStatusDocumentForOctreesOnPremise turns that
 * state into a JSON error code plus stream infos and pushes it in a derived-object document linked
 * to its business object. getResult must therefore run first; otherwise the status falls back to
 * the "no answer" code. A fallback document carrying the unconverted CGR is also built, and an
 * environment variable switches that fallback on.
 */
package com.calnera.search.index.file.converter;

import com.lanvebex.derived_object.FCSParams;
import com.lanvebex.derived_object.ProcessingAnswer;
import com.lanvebex.derived_object.ProcessingSpec;
import com.lanvebex.derived_object.StreamInfos;
import com.lanvebex.derived_object.logger.FCSSide;
import com.lanvebex.search.Constants;
import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.calnera.search.index.docbuilder.helper.graph.SDCGraphDescriptorV1;
import com.lanvebex.thbbuilderclient.status.ConvertActions;
import com.exalead.cloudview.consolidationapi.PushAPITransformationHelpers;
import com.exalead.converter.http.HTTPRemoteConverter;
import com.exalead.papi.helper.Document;
import com.exalead.papi.helper.Part;
import com.calnera.search.Log;
import com.calnera.search.index.file.StaticConvertAccessor;
import com.calnera.search.index.helper.OctreeStatusHelper;
import com.calnera.search.index.helper.StampHelper;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.indexing.IndexingHelper;
import com.calnera.search.log.LogOctreeFCS;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * One instance serves one conversion: the report and IOException flag it records are read back
 * when the status document is built.
 */
public class OctreeConverter extends AbsConverterToConsobox.AbsConverterToConsoboxWithFallback {

    /**
     * Conversion parameters forwarded both as remote converter arguments and as part directives in
     * the unconverted document; fixed at construction.
     */
    private final int _depth;
    private final double _precision;
    private final int _scale;

    private static final String className = "OctreeConverter";

    public static final byte[] EMPTY_BA = { 1 };

    /**
     * Stream infos echoed in the status JSON; they keep these defaults when the constructor params
     * are not the on-premise octree type.
     */
    String format = null;
    String filename = null;
    long fileSize = -4;
    private boolean fromDECOctreeModule = false;
    private String cgrDescWMS = "-1";

    /**
     * Short JSON keys of the status object built by makeJSONForOctreeStatusAndResolveErrCode.
     */
    public static final String errorKey = "e";
    public static final String formatKey = "fmt";
    public static final String filenameKey = "fn";
    public static final String fileSizeKey = "sz";
    public static final String cgrWMSKey = "wms";
    public static final String PROCESSING_STATUS_OCTREE_LASTERROR_META = Constants.Meta.PROCESSING_STATUS_OCTREE_LASTERROR;
    public static final String PROCESSING_STATUS_ERRORCODE_META = Constants.Meta.PROCESSING_STATUS_CGR_OCTREE_ERROR_CODE;

    private static final String ERR_MSG_NO_XML = "[WARN] : no xmlreport in zipstream, should not happen.";

    // default key used in the status document URI when no processing answer key can be computed
    private static final String DefaultKeyForConsoboxURIStatusOctrees;
    private static final boolean errDuringInitOfDefaultKey;

    static {
        // Builds a throwaway processing answer for an implicit CGR stream only to read its URI
        // key; any Throwable is caught so class loading never fails here.
        boolean error = false;
        String ret = null;
        try {
            StreamInfos.Implicit streamInfos = new StreamInfos.Implicit(ProcessingSpec.ConversionInputFormat.CGR);
            ProcessingAnswer fakePa = new ProcessingAnswer(streamInfos, ConvertActions.OCTREE, null, 0);
            ret = fakePa.getKeyForURI();
        } catch (Throwable e) {
            error = true;
            LogOctreeFCS.log.logger.error("[OctreeConverter] ERROR in static initialization of processingAnswer", e);
        }
        // A null key counts as an error as well, so the literal fallback key is used in both
        // cases.
        errDuringInitOfDefaultKey = ret == null || error;
        DefaultKeyForConsoboxURIStatusOctrees = errDuringInitOfDefaultKey ? "defaultKeyForURI" : ret;
    }

    private static final ISDCGraphDescriptor graphDesc = new SDCGraphDescriptorV1();
    private OctreeReportParser.OctreeReport octreeReportOnPremise = null;
    private final OctreeReportParser XMLReportParser = new OctreeReportParser();
    /**
     * Set only when the remote converter call throws; it takes priority over every report-based
     * error code in the status JSON.
     */
    private boolean IOExceptionFromConverterEncountered = false;

    /**
     * Fixed key/value pairs sent first on every conversion: CGR mime type, binary mode and the
     * ZIP+XML output flag.
     */
    private final static List<String> CONST_ARGS_REPS = Arrays.asList("mime", "model/exalead-CGR-v1", "mode", "binary", "plugin.octree.useZIPXML",
            "true");

    /**
     * Keys paired in this order with depth, precision, scale, id, file path and file size in
     * computeArgs; order must match those values.
     */
    private final static List<String> MAND_ARGS_KEYS = Arrays.asList("plugin.octree.maxdepth", "plugin.octree.precision", "plugin.octree.v_scale",
            "plugin.octree.docid", "plugin.octree.filepath", "plugin.octree.filesize");

    /**
     * Only the presence of the variable matters, not its value, and it is read once at class load.
     */
    private static boolean allow_cgr_push_to_consobox = (null != System.getenv("ALLOW_PUSHING_UNCONVERTED_CGRS_TO_CONSO"));

    public OctreeConverter(FCSParams.ForGeometries params, int depth, double precision, final String converterHost) throws Exception {
        this(params, depth, precision, converterHost, true);
    }

    public OctreeConverter(FCSParams.ForGeometries params, int depth, double precision, final String converterHost, boolean create) throws Exception {
        super(converterHost, create);

        // The scale is sent as the ordinal of the vScale enum constant, with 0 when no params are
        // given.
        if (params != null) {
            _scale = params.vScale.ordinal();
        } else {
            _scale = 0;
        }
        // A null params also lands in the else branch, so it is logged as an error and the status
        // fields keep their defaults.
        if (params instanceof FCSParams.ForOctreesWithStreamInfosOnPremise) {
            FCSParams.ForOctreesWithStreamInfosOnPremise octreeParams = (FCSParams.ForOctreesWithStreamInfosOnPremise) params;
            this.fileSize = octreeParams.fsize;
            this.filename = octreeParams.filename;
            this.format = octreeParams.format;
            this.fromDECOctreeModule = octreeParams.isFromDECOctreeModule;
            this.cgrDescWMS = octreeParams.cgrWMS;
        } else {
            Log.OLOGGER.error(Log.getTenantMarker(),
                    "OctreeConverter, but FCSParam is not of type FCSParams.ForOctreesWithStreamInfosOnPremise, old file stuck in the job list?");
        }
        // A depth of 0 means unset and becomes 6.
        if (depth != 0) {
            _depth = depth;
        } else {
            _depth = 6;
        }
        if (precision != 0.) {
            _precision = precision;
        } else {
            _precision = 0.;
        }
    }
    
    /**
     * Writes "key":"value" with no escaping, so callers must escape quotes in the value first; the
     * comma flag lets the last pair omit it.
     */
    private static void addSimpleKeyValueJSON(StringBuilder sb, String key, String value, boolean addTrailingComma) {
        sb.append('"').append(key).append("\":");
        sb.append('"').append(value).append('"');
        if (addTrailingComma) {
            sb.append(',');
        }
    }
    
    /**
     * Only double quotes are escaped; a null input becomes the text null, which then appears
     * quoted in the JSON.
     */
    private String escapeDoubleQuotes(String toSanetize) {
        if (toSanetize == null)
            return "null";
        // "file" becomes \"file\"
        return toSanetize.replace("\"", "\\\"");
    }
    
    /**
     * Output has five pairs in a fixed order, for example
     * {"e":"<code>","fmt":"<format>","fn":"<name>","sz":"-4","wms":"-1"} when the stream infos
     * kept their defaults.
     */
    public String makeJSONForOctreeStatusAndResolveErrCode() {
        StringBuilder sb = new StringBuilder(32);
        sb.append('{');
        try {
            // The checks run in priority order and the first match wins: converter IOException, no
            // report, CGR open failure, out-of-scale box, no triangles, then none.
            if (IOExceptionFromConverterEncountered) {
                addSimpleKeyValueJSON(sb, errorKey, OctreeStatusHelper.ConvertErrorOnPremise.E_CONVERT_IOEXC.getConvErrKey(), true);
            } else if (octreeReportOnPremise == null) {
                addSimpleKeyValueJSON(sb, errorKey, OctreeStatusHelper.ConvertErrorOnPremise.E_NO_ANSWER.getConvErrKey(), true);
            } else if (octreeReportOnPremise.failedToOpenCGR()) {
                addSimpleKeyValueJSON(sb, errorKey, OctreeStatusHelper.ConvertErrorOnPremise.E_FAILED_OPEN_CGR.getConvErrKey(), true);
            } else if (octreeReportOnPremise.hasOutOfScaleError()) {
                addSimpleKeyValueJSON(sb, errorKey, OctreeStatusHelper.ConvertErrorOnPremise.E_OUT_OF_SCALE_BBOX.getConvErrKey(), true);
            } else if (!octreeReportOnPremise.hasTriangles()) {
                addSimpleKeyValueJSON(sb, errorKey, OctreeStatusHelper.ConvertErrorOnPremise.E_NO_TRIANGLE.getConvErrKey(), true);
            } else {
                addSimpleKeyValueJSON(sb, errorKey, OctreeStatusHelper.ConvertErrorOnPremise.E_NONE_OR_UNDETECTED.getConvErrKey(), true);
            }
    
            
            //format and fileName need to be sanitized from double quotes
            addSimpleKeyValueJSON(sb, formatKey, escapeDoubleQuotes(format), true);
            addSimpleKeyValueJSON(sb, filenameKey, escapeDoubleQuotes(filename), true);
            
            // The size is written as a quoted string, not a JSON number, because
            // addSimpleKeyValueJSON always quotes values.
            addSimpleKeyValueJSON(sb, fileSizeKey, String.valueOf(fileSize), true);
            addSimpleKeyValueJSON(sb, cgrWMSKey, String.valueOf(cgrDescWMS), false);
        } finally {
            // Closing the brace in finally keeps the object balanced even if one of the error-code
            // lookups throws before the exception propagates.
            sb.append('}');
        }
        return sb.toString();
    }

    public Document createStatusDocumentForOctreesOnPremise(String boId, String tenant) {
        if (fromDECOctreeModule) {
            LogOctreeFCS.log.logger.info("[OctreeConverter][createStatusDoc][{}] DEC detected !! ", boId);
        }
        String onPremiseJson = makeJSONForOctreeStatusAndResolveErrCode();
        // empty json : don't generate the document
        if (onPremiseJson == null || onPremiseJson.isEmpty()) {
            return null;
        }
        StringBuilder builderForDocURI = new StringBuilder();
        // The raw URI joins boId and tenant with no separator, then adds the marker and the key,
        // for example boId B1 and tenant T give B1T:PROCESSING_ANSWER:<key>.
        builderForDocURI.append(boId).append(tenant).append(':');
        builderForDocURI.append("PROCESSING_ANSWER").append(':');
        String key;
        // A missing format sends the document to the default key computed at class load; the key
        // is also derived through a processing answer when stream infos are present.
        if (format == null || fileSize == Long.MIN_VALUE) {
            // no stream infos : use the default key
            key = DefaultKeyForConsoboxURIStatusOctrees;
        } else {
            try {
                StreamInfos.Explicit streamInfos = new StreamInfos.Explicit(format, filename, ProcessingSpec.ConversionInputFormat.CGR);
                ProcessingAnswer pa = new ProcessingAnswer(streamInfos, ConvertActions.OCTREE, null, 0);
                key = pa.getKeyForURI();

            } catch (Exception e) {
                // A failure while deriving the key is logged and the default key is used, so the
                // status document is still produced.
                LogOctreeFCS.log.logger.error("[OctreeConverter][createStatusDoc][{}] error creating processing answer !! ", e);
                key = DefaultKeyForConsoboxURIStatusOctrees;
            }
        }
        builderForDocURI.append(key);
        String docURI = builderForDocURI.toString();

        // The document URI goes through the shared V1 graph descriptor, and the same descriptor
        // builds the parent arc to the business object below.
        String documentURI = graphDesc.createURI(StructureGraph.DocumentType.DERIVEDOBJ, docURI, tenant);
        Document docs = new Document(documentURI);
        docs.setStamp(StampHelper.generateDocumentStamp());
        docs.addMeta("tenant", tenant);
        docs.addMeta("PROCESSING_ANSWERONPREMISE", onPremiseJson);
        //set type
        PushAPITransformationHelpers.setManaged(docs);
        PushAPITransformationHelpers.setType(docs, graphDesc.createNodeType(StructureGraph.DocumentType.DERIVEDOBJ));
        //set parent
        PushAPITransformationHelpers.addArcFrom(docs, "derivedobj", graphDesc.createURI(StructureGraph.DocumentType.BO, boId, tenant));
        //set security to everybody
        IndexingHelper.addEverybodySecurityToDocument(docs);

        return docs;
    }

    /**
     * Drains only the current ZIP entry: read returns -1 at the end of the entry, which ends the
     * loop, then closeEntry positions the stream for the next getNextEntry.
     */
    public static byte[] getBufferFromZipInputStream(ZipInputStream zipInputStream) throws IOException {
        int readLength;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
        byte[] bytes = new byte[2048];
        try {
            while ((readLength = zipInputStream.read(bytes)) > 0) {
                baos.write(bytes, 0, readLength);
            }
        } catch (IndexOutOfBoundsException e) {
            // Wrapping this runtime exception as an IOException lets callers deal with all read
            // failures through the one checked type.
            throw new IOException(e);
        }

        zipInputStream.closeEntry();
        return baos.toByteArray();
    }

    /**
     * Remote streamed answer; the HA flag passed on is false and is only used in logging.
     */
    private ConverterAnswer handleZipOutputStream(HTTPRemoteConverter.ContentStream content, String phyid) throws IOException {
        InputStream is = content.getStream();
        return handleZipOutputStream(is, phyid, false);
    }

    /**
     * In-memory answer buffer; the HA flag passed on is true and is only used in logging.
     */
    private ConverterAnswer handleZipOutputStream(ConverterAnswer.ByteArrayContentStream content, String phyid) throws IOException {
        InputStream is = content.getContentInputStream().getStreamReference();
        return handleZipOutputStream(is, phyid, true);
    }

    /**
     * Reads every entry, keeping an "octree" entry as the answer and parsing "report.xml"; if the
     * ZIP holds "octree" twice, the last one wins.
     */
    private ConverterAnswer handleZipOutputStream(InputStream is, String phyid, boolean onHa) throws IOException {

        ZipInputStream zis = null;
        ConverterAnswer ret = null;
        boolean hasOctreeFlow = false;
        boolean hasXmlFlow = false;
        OctreeReportParser.OctreeReport xmlReport = null;
        try {
            zis = new ZipInputStream(is);
            ZipEntry zipEntry = null;

            while ((zipEntry = zis.getNextEntry()) != null) {
                String name = zipEntry.getName();
                if (name == null || name.isEmpty()) {
                    LogOctreeFCS.log.logger.info("[{}][{}] Invalid ZIP entry, empty or null name", className, phyid);
                } else {
                    if ("octree".equals(name)) {
                        hasOctreeFlow = true;
                        byte[] octreeBuffer = getBufferFromZipInputStream(zis);
                        // An empty octree entry leaves ret null, which the finally block turns
                        // into a failure.
                        if (octreeBuffer == null || octreeBuffer.length == 0) {
                            ret = null;
                        } else {
                            ret = new ConverterAnswer(new ConverterAnswer.ByteArrayContentStream(octreeBuffer, ConverterAnswer.Format.OCTREE));
                        }
                    } else if ("report.xml".equals(name)) {
                        hasXmlFlow = true;
                        if (XMLReportParser != null) {
                            xmlReport = XMLReportParser.parseReport(getBufferFromZipInputStream(zis), LogOctreeFCS.log.logger);
                        }
                        if (xmlReport != null) {
                            xmlReport.setPhyid(phyid);
                            LogOctreeFCS.log.logger.info("[{}][{}] HA:{} OctreeREPORT : \n   {}", className, phyid, onHa, xmlReport.toString());
                            Log.BLOGGER.info(Log.getTenantMarker(), "[{}][{}] HA:{} OctreeREPORT : \n   {}", className, phyid, onHa, xmlReport.toString());
                        } else {
                            LogOctreeFCS.log.logger.info("[{}][{}] FAILED to parse octree report.xml!", className, phyid);
                        }
                    } else {
                        LogOctreeFCS.log.logger.info("[{}][{}] Unrecognised entry in octree ZIP stream, name : {}, skipping entry ...", className,
                                phyid, name);
                    }
                }
            }
        } finally {
            // Missing entries are only logged here; whether they cause a failure is decided by the
            // checks after the streams are closed.
            if (!hasOctreeFlow || !hasXmlFlow) {
                LogOctreeFCS.log.logger.error("[{}][{}] {} has octree entry : {}", className, phyid, (!hasXmlFlow) ? ERR_MSG_NO_XML : "",
                        (hasOctreeFlow) ? "yes" : "no");
                Log.OLOGGER.error(Log.getTenantMarker(), "[{}][{}] {} has octree entry : {}", className, phyid, (!hasXmlFlow) ? ERR_MSG_NO_XML : "",
                    (hasOctreeFlow) ? "yes" : "no");
            }
            try {
                if (zis != null)
                    zis.close();
                if (is != null)
                    is.close();
            } catch (Exception e) {
                LogOctreeFCS.log.logger.error("[{}][{}] Error while closing streams", className, phyid, e);
            }
            // The report is stored before any failure is thrown so the status document can still
            // explain it; a null report later yields the "no answer" code.
            octreeReportOnPremise = xmlReport;
            // Only two outcomes return normally: an octree with no report, or an octree with an
            // error-free report. Every other case throws. Because the throw is inside finally, it
            // replaces any IOException already raised while reading entries.
            if (ret == null && xmlReport != null && xmlReport.hasErrors()) {
                throw new IOException("[" + phyid + "] OctreeConversion failed : refer cause in XML report, no octree found in answer.");
            }
            if (ret != null && xmlReport != null && xmlReport.hasErrors()) {
                throw new IOException("[" + phyid + "] OctreeConversion failed : check the report, octree file found, but empty (see size in report).");
            }
            if (ret == null && xmlReport == null) {
                throw new IOException("[" + phyid + "] OctreeConversion failed : no xml report! no octree!");
            }
            if (ret == null && xmlReport != null) {
                throw new IOException("[" + phyid + "] OctreeConversion failed : xml report with no errors, but no octree was found!");
            }
        }
        return ret;
    }

    @Override
    public Document createSuccessDocument(String phyid, String tenant, ConverterAnswer.Stream answer) {
        // Uses the superclass graph descriptor, not the static one used for status documents.
        return OctreeHelper.createSuccessDocument(_graphDesc, phyid, tenant, answer);
    }

    @Override
    public Document createUnconvertedDocument(String phyid, String tenant, ConverterAnswer.Stream answer) {
        // The fallback document carries the raw CGR with the same depth, precision and scale
        // directives the remote conversion would receive.
        final Part part = new Part("cgr", answer);
        part.setCertifiedMime("model/exalead-CGR-v1");
        part.addCustomDirective("plugin.octree.maxdepth", Integer.toString(_depth));
        part.addCustomDirective("plugin.octree.precision", Double.toString(_precision));
        part.addCustomDirective("plugin.octree.v_scale", Integer.toString(_scale));
        return OctreeHelper.createDocument(_graphDesc, phyid, tenant, part);
    }

    // interleaves keys and values : key0, value0, key1, value1, ...
    private static void addArgs(List<Object> result, List<String> keys, List<Object> values) {
        // A size mismatch adds nothing and only warns, so the converter then gets just the
        // constant arguments.
        if (keys.size() != values.size()) {
            FCSSide.log.logger.warn("Invalid input, addArgs will do nothing.");
            return;
        }
        // The loop runs twice the key count; even i takes key i/2 and odd i takes value i/2, so
        // keys [a,b] and values [1,2] give a,1,b,2.
        for (int i = 0; i < (keys.size() + values.size()); i++) {
            result.add(
                i % 2 == 0
                    ? keys.get(i / 2)
                    : values.get(i / 2)
            );
        }
    }

    /**
     * Produces 18 objects: three constant pairs, then six mandatory pairs, with numbers boxed as
     * Integer, Double and Long.
     */
    private static Object[] computeArgs(int depth, double precision, int scale, String id, String filepath, long filesize) {
        final List<Object> result = new ArrayList<Object>();
        result.addAll(CONST_ARGS_REPS);
        final List<Object> values = Arrays.asList(depth, precision, scale, id, filepath, filesize);
        addArgs(result, MAND_ARGS_KEYS, values);
        return result.toArray(new Object[result.size()]);
    }

    @Override
    public boolean isFallbackActive() {
        // Fallback pushing of unconverted CGRs is on only when the environment variable was set at
        // class load.
        return allow_cgr_push_to_consobox;
    }

    @Override
    public ConverterAnswer getResult(final ConverterAnswer.InStream iStream) throws IOException {
        // A missing or empty phyid becomes "unknown"; it is sent as the docid argument and used in
        // log and exception messages.
        final String phyid = iStream.phyid == null || iStream.phyid.isEmpty() ? "unknown" : iStream.phyid;
        ConverterAnswer convAns;
        // Both branches send the same arguments and decode the same ZIP format; they differ only
        // in whether the answer is streamed or fully buffered.
        if (streamResults) {
            HTTPRemoteConverter.ContentStream converted = null;
            try {
                converted = StaticConvertAccessor
                    .getConverter()
                    .processToStream(iStream, computeArgs(_depth, _precision, _scale, phyid, correctedFullPath, iStream.actualSize));
            } catch (IOException e) {
                // Recording the failure before rethrowing lets the later status document report a
                // converter IOException instead of a missing answer.
                IOExceptionFromConverterEncountered = true;
                throw e;
            }
            convAns = handleZipOutputStream(converted, phyid);
        } else {
            byte[] converted = null;
            try {
                converted = StaticConvertAccessor
                    .getConverter()
                    .processToBuffer(iStream.getStream(), computeArgs(_depth, _precision, _scale, phyid, correctedFullPath, iStream.actualSize));
            } catch (IOException e) {
                IOExceptionFromConverterEncountered = true;
                throw e;
            }
            // ZIP errors raised here do not set the IOException flag, so their status code comes
            // from the stored report instead.
            convAns = handleZipOutputStream(new ConverterAnswer.ByteArrayContentStream(converted, ConverterAnswer.Format.OCTREE), phyid);
        }
        return convAns;
    }
}
