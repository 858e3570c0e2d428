/*
 * Turns records from a matrix result iteration into push API documents. make handles BO and REL
 * records. It computes an SDC graph projection for the URI, arcs and node type, then adds metadata
 * through IndexingHelper, either by running the indexing pipeline for a known indexed type or by
 * copying raw entries. It then sets the document type according to the MIB configuration and the
 * record's isinmodule select. makeMIBContentDocument does the same projection work for BOCID and
 * RELCID content records, then links the document to its base object and to a module/branch
 * security shadow. makeInternal builds a tenant-scoped internal document. Records that cannot be
 * converted are logged and yield null, so callers must expect null.
 */
package com.calnera.search.indexing;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.calnera.search.index.docbuilder.helper.graph.SDCGraph;
import com.lanvebex.search.index.processor.clazz.RuleProcessorUtil;
import com.exalead.cloudview.consolidationapi.PushAPITransformationHelpers;
import com.exalead.papi.helper.Document;
import com.exalead.papi.helper.MetaContainer;
import com.calnera.search.Log;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.LatticeObjectIndexedType;
import com.calnera.search.index.helper.StampHelper;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.impl.Record;
import com.calnera.search.indexing.module.VaultIndexingContext;

import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Utilities focused on Record -&gt; Document conversion.
 */
public final class PushAPIDocumentFactory {

    /**
     * Creates a new document (exalead push document API) from a record, the indexing context, and a projected custom RDF schema to
     * apply to the new document
     * @param context Module Indexing context
     * @param record Record from a matrix result iteration
     * @param indexingPipeline Pipeline run on records of an indexed type
     * @return null or a new document
     * @throws Exception If an issue occurred during the pipeline run or the document type is not supported
     */
    public static final Document make(final VaultIndexingContext context, final Record record,
            final IndexingPipeline indexingPipeline) throws Exception {
        // Only business objects and relationships are converted here. Any other document type
        // returns null silently, without an exception or a log entry.
        if (record.getDocumentType() != StructureGraph.DocumentType.BO && record.getDocumentType() != StructureGraph.DocumentType.REL) {
            return null;
        }
        // The type select is used both as the key into the indexed-types map and as the marker for
        // the __MIBAccess__ case further down. A missing or empty value makes the record unusable.
        final String recordType = record.getSelectData("type");
        // Do not handle record without type
        if (recordType == null || recordType.isEmpty()) {
            Log.OLOGGER.error(Log.getTenantMarker(context.getContext()),
                    "Record without type will be skipped ! [objectId='{}', documentType='{}']", record.getObjectId(), record.getDocumentType());
            if (Log.BLOGGER.isTraceEnabled()) {
                // The double cast through a raw Set gives typed iteration over the untyped entry
                // set. The loop only dumps every select/value pair at trace level to help diagnose
                // why the type is absent.
                for (final Map.Entry<String, String> e : (Set<Map.Entry<String, String>>) (Set) record.getEntries()) {
                    Log.BLOGGER.trace(Log.getTenantMarker(context.getContext()), "Record without type entry -- {} = {}", e.getKey(), e.getValue());
                }
            }
            return null;
        }
        // Compute the projection
        SDCGraph.SDCNode enhancedAutoProjection = null;
        try {
            // The projection supplies the document URI, its outgoing edges and the SDC node type.
            // The context's indexed types and tenant are passed so the descriptor can resolve the
            // record's type.
            enhancedAutoProjection = context.getGraphDescriptor().computeProjection(record, context.getIndexedTypesByName(), context.getTenant());
        } catch (final Exception e) {
            Log.OLOGGER.error(Log.getTenantMarker(context.getContext()),
                    "Record will be skipped ! [objectId='{}', documentType='{}']", record.getObjectId(), record.getDocumentType(), e);
            // Any failure while projecting skips only this record rather than propagating, so one
            // bad record does not abort the caller's iteration.
            return null;
        }
        if (enhancedAutoProjection == null) {
            Log.OLOGGER.error(Log.getTenantMarker(context.getContext()),
                    "Record will be skipped as the projected node is null! [objectId='{}', documentType='{}']", record.getObjectId(), record.getDocumentType());
            return null;
        }
        // The projected node's URI becomes the document identity. It may be replaced below when
        // the record is an MIB access object.
        final Document document = new Document(enhancedAutoProjection._uri);
        // Each document receives a freshly generated stamp at creation time.
        document.setStamp(StampHelper.generateDocumentStamp());
        // Connections between documents
        for (final SDCGraph.SDCGraphEdge.DataSDCGraphEdge edh : (List<SDCGraph.SDCGraphEdge.DataSDCGraphEdge>) (List) enhancedAutoProjection._edges) {
            // Each data edge of the projected node becomes an arc, keeping the edge label and the
            // target node URI unchanged.
            PushAPITransformationHelpers.addArcTo(document, edh._label, edh._uriTargetNode);
        }
        // The lookup yields null when the record's type is not configured as an indexed type. That
        // null selects the raw-copy branch below instead of the pipeline.
        final LatticeObjectIndexedType indexedType = (LatticeObjectIndexedType) context.getIndexedTypesByName().get(recordType);
        // Basic, taxonomy and security metas are added for every record, whether or not its type
        // is indexed. The indexed type, possibly null, is handed on to the basic-meta helper.
        IndexingHelper.addBasicMetasToDocument(document, record, indexedType, context.getTenant());
        IndexingHelper.addTaxonomiesRelatedMetasToDocument(document, record, context.getTaxonomies());
        IndexingHelper.addSecurityRelatedMetasToDocument(document, record, context.getCrawlerConfig());
        if (indexedType != null) {
            // Run the indexing pipeline
            indexingPipeline.process(context, indexedType, record, document);
            // A failure to flag the document as available for full-text search is only logged. The
            // document is still completed and returned.
            if (indexedType.isFTSable()) {
                try {
                    AvailableService.makeDocumentAvailable(AvailableService.Service.FTS, document);
                } catch (Exception e) {
                    Log.OLOGGER.error(e.getMessage(), e);
                }
            }
            // Constant fields of the indexed type and the matrix object metas are added after the
            // pipeline has run on the same document.
            IndexingHelper.addIndexedTypeConstFieldsToDocument(document, indexedType, context.getMatrixDateFormatter());
            IndexingHelper.addMatrixObjectRelatedMetasToDocument(document, record, context.getCrawlerConfig(), context.getIndexedFieldsBySelectable(), indexedType, context.getExcludedAttributes(), context.getTenant(), context.getMatrixDateFormatter());
        } else {
            // add all value to the document as is
            for (final Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) (Set) record.getEntries()) {
                // Without an indexed type every record entry is copied as a meta. The key is
                // escaped first, and the excluded-attribute set is passed to the helper.
                IndexingHelper.addFieldMetaValueToDocument(document, RuleProcessorUtil.escapeFieldName(entry.getKey()), entry.getValue(), context.getExcludedAttributes());
            }
        }
        // Set the type
        boolean mibActive = false;
        try {
            // If the configuration object cannot be read, mibActive stays false, so the document
            // falls through to the plain SDC type assignment.
            mibActive = Config.getInstance(context.getContext()).isMIBActive(context.getContext());
        } catch (final MatrixException e) {
            Log.OLOGGER.error(Log.getTenantMarker(context.getContext()),
                    "Unable to load the CONFIG object to check if mib is active. Setting mibactive to false and continuing!", e);
        }
        // Only when MIB is active and isinmodule is non-blank and parses as true do the MIB types
        // apply. Boolean.parseBoolean ignores case, so "TRUE" qualifies, while "yes" or "1" yields
        // false and the plain SDC type.
        if (mibActive) {
            final String isInModule = record.getSelectData("isinmodule");
            if(isInModule!=null && !(isInModule.trim().isEmpty())){
                if(Boolean.parseBoolean(isInModule)){
                    if(recordType.equals("__MIBAccess__")){
                        // The earlier type check already limits records to BO or REL. The default
                        // case is therefore kept only for document types outside that pair.
                        switch (record.getDocumentType()) {
                            case BO:
                            case REL: {
                                PushAPITransformationHelpers.setType(document, StructureGraph.DocumentType.MIBSECURITYSHADOW.toString());
                                // The URI is rebuilt as a tenant MIB security shadow URI from the
                                // "identifier" meta value. The code relies on that meta having
                                // been added by the helpers above.
                                document.setUri(StructureGraph
                                        .createTenantURI(StructureGraph.DocumentType.MIBSECURITYSHADOW, document.getMetaContainer().getMeta("IDENTIFIER".toLowerCase()).getValue(), context.getTenant()));
                                break;
                            }
                            default: {
                                throw new Exception("DocumentType '" + record.getDocumentType() + "' not supported");
                            }
                        }
                    }else {
                        // Set the matrix type
                        PushAPITransformationHelpers.setType(document, enhancedAutoProjection._sdcType);
                        // The SDC type is set first, then set again together with MIBBO for
                        // objects or MIBCO for relationships.
                        switch (record.getDocumentType()) {
                            case BO :
                                PushAPITransformationHelpers.setType(document, enhancedAutoProjection._sdcType, StructureGraph.DocumentType.MIBBO.toString());
                                break;
                           case REL :
                               PushAPITransformationHelpers.setType(document, enhancedAutoProjection._sdcType, StructureGraph.DocumentType.MIBCO.toString());
                                break;
                            default: {
                                throw new Exception("DocumentType '" + record.getDocumentType() + "' not supported");
                            }
                        }
                    }
                }else{
                    // Set the matrix type
                    PushAPITransformationHelpers.setType(document, enhancedAutoProjection._sdcType);
                }
            }else{
                // Set the matrix type
                PushAPITransformationHelpers.setType(document, enhancedAutoProjection._sdcType);
            }
        } else {
            // Set the matrix type
            PushAPITransformationHelpers.setType(document, enhancedAutoProjection._sdcType);
        }
        // The whole document is rendered to a string only when trace logging is enabled, avoiding
        // the cost otherwise.
        if (Log.BLOGGER.isTraceEnabled()) {
            Log.BLOGGER.trace(Log.getTenantMarker(context.getContext()), "Document created: {}" , document.toString());
        }
        return document;
    }

    /**
     * Creates a new internal document (exalead push document API) from an internal type and tenant name
     * @param iod Graph descriptor used to build the URI and node type
     * @param tenantName The tenant name
     * @param internalType The internal type name, part of the document id
     * @param documentType A valid element of the enum DocumentType
     * @return a new internal document
     */
    public static final Document makeInternal(final ISDCGraphDescriptor iod, final String tenantName, final String internalType,
            final StructureGraph.DocumentType documentType) {
        // For tenant "t1" and internal type "cfg", the id is "t1/cfg/" followed by
        // documentType.toString(). documentType only shapes this id; the URI below always uses the
        // INTERNAL type.
        final String internalDocId = tenantName + "/" + internalType + "/" + documentType.toString();
        // The URI is built through the descriptor with the INTERNAL document type, the composed id
        // and an empty third argument.
        final Document document = new Document(iod.createURI(StructureGraph.DocumentType.INTERNAL, internalDocId, ""));
        document.setStamp(StampHelper.generateDocumentStamp());
        // Set the type
        PushAPITransformationHelpers.setType(document, iod.createNodeType(StructureGraph.DocumentType.INTERNAL));
        // The tenant is stored as an explicit meta, and everybody security is added so the
        // document is not restricted.
        document.addMeta("tenant", tenantName);
        IndexingHelper.addEverybodySecurityToDocument(document);
        return document;
    }

    /**
     * Builds an MIB content document from a BOCID or RELCID record. It first requires non-empty
     * contentId, physicalid, module and branch selects, logging and returning null for the first
     * one missing. It then projects the record without an indexed-types map, adds MIB basic metas,
     * rewrites arc targets to drop branch markers, and adds an eno:mibcontent arc to the base
     * object. Finally it rewrites the URI around the branch uuid and adds an eno:mibsecurity arc.
     * A missing projection, missing module/branch metas or an unexpected URI shape also yields
     * null.
     */
    public static final Document makeMIBContentDocument(Context context, String tenant, Record record, IndexingPipeline indexingPipeline, ISDCGraphDescriptor graphDescriptor) throws Exception{
        // Only content-id document types are accepted here; plain BO and REL records go through
        // make instead.
        if (record.getDocumentType() != StructureGraph.DocumentType.BOCID && record.getDocumentType() != StructureGraph.DocumentType.RELCID) {
            return null;
        }
        final String contentId = record.getSelectData("contentId");
        if(contentId==null || contentId.isEmpty()){
            Log.OLOGGER.error(Log.getTenantMarker(context), "MIB Content Record without contentId will be skipped ! [contentId='{}', documentType='{}']",
                    record.getObjectId(), record.getDocumentType());
            if (Log.BLOGGER.isTraceEnabled()) {
                for (final Map.Entry<String, String> e : (Set<Map.Entry<String, String>>) (Set) record.getEntries()) {
                    Log.BLOGGER.trace(Log.getTenantMarker(context), "MIB Content Record without contentId entry -- {} = {}", e.getKey(), e.getValue());
                }
            }
            return null;
        }

        // physicalid is needed later to build the eno:mibcontent arc target back to the base
        // object.
        final String byId = record.getSelectData("physicalid");
        if(byId==null || byId.isEmpty()){
            Log.OLOGGER.error(Log.getTenantMarker(context), "MIB Content Record without physicalid will be skipped ! [contentId='{}', documentType='{}']",
                    record.getObjectId(), record.getDocumentType());
            if (Log.BLOGGER.isTraceEnabled()) {
                for (final Map.Entry<String, String> e : (Set<Map.Entry<String, String>>) (Set) record.getEntries()) {
                    Log.BLOGGER.trace(Log.getTenantMarker(context), "MIB Content Record without physicalid entry -- {} = {}", e.getKey(), e.getValue());
                }
            }
            return null;
        }
        final String moduleId = record.getSelectData("module");
        if(moduleId==null || moduleId.isEmpty()){
            Log.OLOGGER.error(Log.getTenantMarker(context), "MIB Content Record without module will be skipped ! [contentId='{}', documentType='{}']",
                    record.getObjectId(), record.getDocumentType());
            if (Log.BLOGGER.isTraceEnabled()) {
                for (final Map.Entry<String, String> e : (Set<Map.Entry<String, String>>) (Set) record.getEntries()) {
                    Log.BLOGGER.trace(Log.getTenantMarker(context), "MIB Content Record without module entry -- {} = {}", e.getKey(), e.getValue());
                }
            }
            return null;
        }
        final String branchId = record.getSelectData("branch");
        if(branchId==null || branchId.isEmpty()){
            Log.OLOGGER.error(Log.getTenantMarker(context), "MIB Content Record without branch will be skipped ! [contentId='{}', documentType='{}']",
                    record.getObjectId(), record.getDocumentType());
            if (Log.BLOGGER.isTraceEnabled()) {
                for (final Map.Entry<String, String> e : (Set<Map.Entry<String, String>>) (Set) record.getEntries()) {
                    Log.BLOGGER.trace(Log.getTenantMarker(context), "MIB Content Record without branch entry -- {} = {}", e.getKey(), e.getValue());
                }
            }
            return null;
        }

        // Compute the projection
        SDCGraph.SDCNode enhancedAutoProjection = null;
        try {
            // Unlike make, no indexed-types map is passed, so the projection relies on the record
            // and tenant alone.
            enhancedAutoProjection = graphDescriptor.computeProjection(record, null, tenant);
        } catch (final Exception e) {
            Log.OLOGGER.error(Log.getTenantMarker(context),
                    "Record will be skipped ! [contentId='{}', documentType='{}']", record.getObjectId(), record.getDocumentType(), e);
            return null;
        }
        if (enhancedAutoProjection == null) {
            Log.OLOGGER.error(Log.getTenantMarker(context),
                    "Record will be skipped as the projected node is null! [contentId='{}', documentType='{}']", record.getObjectId(), record.getDocumentType());
            return null;
        }
        final Document document = new Document(enhancedAutoProjection._uri);
        document.setStamp(StampHelper.generateDocumentStamp());
        // The moduleuuid and branchuuid metas checked further down are expected to be present on
        // the container after this step.
        IndexingHelper.addBasicMetasToMIBDocument(context, document, record, tenant);
        // Set the type
        PushAPITransformationHelpers.setType(document,enhancedAutoProjection._sdcType);
        // Connections between documents
        for (final SDCGraph.SDCGraphEdge.DataSDCGraphEdge edh : (List<SDCGraph.SDCGraphEdge.DataSDCGraphEdge>) (List) enhancedAutoProjection._edges) {
            // override the branch info
            String targetUri = edh._uriTargetNode;
            // Example: a target "X:abcbranch:def" splits into "X:abc" and "def", giving
            // "X:abcdef". If the marker is absent, appears twice, or ends the string (trailing
            // empty pieces are dropped by split), the length is not 2 and the target stays
            // unchanged.
            String[] fragments = edh._uriTargetNode.split("branch:");
            if(fragments!=null && fragments.length==2){
                targetUri = fragments[0] + fragments[1];
            }
            PushAPITransformationHelpers.addArcTo(document, edh._label, targetUri);
        }
        // Picks BO for BOCID and REL for RELCID, then appends ":", the physicalid and the tenant
        // with no separator. For physicalid "P1" and tenant "T" the target is that type's string
        // form followed by ":P1T".
        PushAPITransformationHelpers.addArcTo(document,"eno:mibcontent",((record.getDocumentType()==StructureGraph.DocumentType.BOCID)?StructureGraph.DocumentType.BO:StructureGraph.DocumentType.REL)+":"+byId+tenant);
        MetaContainer mc = document.getMetaContainer();
        // The container and both uuid metas must exist. Otherwise the URI rewrite and the security
        // arc cannot be built, and the record is dropped.
        if(mc!=null && mc.getMeta("moduleuuid")!=null
                && mc.getMeta("branchuuid")!=null) {
            String uri = document.getUri();
            // The URI must contain exactly one "/". For "A/B" the result is "A/" plus the
            // branchuuid value, so the projected second part is replaced by the branch uuid.
            String[] fragments = uri.split("/");
            if(fragments!=null && fragments.length==2){
                document.setUri( fragments[0] + "/" + mc.getMeta("branchuuid").getValue());
                // The security arc target is MIBSECURITYSHADOW's string form, ":", moduleuuid,
                // "_", branchuuid, then the tenant appended directly.
                PushAPITransformationHelpers.addArcTo(document, "eno:mibsecurity" ,StructureGraph.DocumentType.MIBSECURITYSHADOW
                        +":"+mc.getMeta("moduleuuid").getValue()+"_"+
                        mc.getMeta("branchuuid").getValue()+tenant);
            }else{
                // A URI with no slash or with several slashes cannot be rewritten around the
                // branch uuid, so the record is skipped.
                Log.OLOGGER.error(Log.getTenantMarker(context),
                        "MIB Document with URI:{} does not have a valid branch uuid in it. Record will be skipped![contentId='{}', documentType='{}']",
                        document.getUri(), record.getObjectId(), record.getDocumentType());
                return null;
            }

        }else{
            // This path covers a missing meta container or a missing moduleuuid or branchuuid meta
            // after the MIB basic metas were added.
            Log.OLOGGER.error(Log.getTenantMarker(context),
                    "Record will be skipped as the module/branch info of cannot be loaded! [contentId='{}', documentType='{}']", record.getObjectId(), record.getDocumentType());
            return null;
        }
        return document;
    }

    /**
     * Helper class constructor
     */
    private PushAPIDocumentFactory() {

    }

}
