/*
 * Turns repository records into consolidation-server graph nodes. createURI and createNodeType
 * build the strings, and computeProjection picks the node's shape from the record's document type,
 * reading select data for ids and type. Business objects and relationships are keyed by physical
 * id, and content records by content id plus branch. Arcs built by addEnd and addContentEnd go
 * back through createURI, so arc targets follow the same naming and tenant as node URIs. Missing
 * required select data raises an Exception instead of giving a partial node.
 */
package com.calnera.search.index.docbuilder.helper.graph;

import com.calnera.search.index.config.LatticeObjectIndexedType;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.helper.StructureGraph.DocumentType;
import com.calnera.search.index.impl.Record;

import java.util.Map;

/**
 * Graph descriptor naming the documents as <tt>&lt;document type&gt;:&lt;id&gt;&lt;tenant&gt;</tt>
 * (for instance <tt>eno:bo:&lt;physical id&gt;&lt;tenant&gt;</tt>) and their node types as
 * <tt>&lt;document type&gt;:&lt;admin type&gt;</tt>.
 */
public class SDCGraphDescriptorV1 implements ISDCGraphDescriptor {

    // marks the branch part of a content URI, replaced by the branch of the referencing document
    private static final String BRANCH_MARKER = "branch:";

    /**
     * Fallback tenant for createURI when the caller passes null; when both are null the URI ends
     * right after the id.
     */
    private final String defaultTenant;

    public SDCGraphDescriptorV1() {
        this(null);
    }

    /**
     * @param defaultTenant tenant used when a URI is asked for without tenant (null), may be null
     */
    public SDCGraphDescriptorV1(String defaultTenant) {
        this.defaultTenant = defaultTenant;
    }

    @Override
    public String createURI(DocumentType documentType, String id, String tenant) {
        // The tenant is appended straight after the id with no separator, so id 12 and tenant t1
        // give the document type string, the separator, then 12t1.
        final String t = tenant != null ? tenant : defaultTenant;
        return documentType.toString() + StructureGraph.ENO_SEPARATOR + id + (t != null ? t : "");
    }

    @Override
    public String createNodeType(DocumentType documentType) {
        // Also used by content records whose type select is empty.
        return documentType.toString();
    }

    @Override
    public String createNodeType(DocumentType documentType, String typeName) {
        return documentType.toString() + StructureGraph.ENO_SEPARATOR + typeName;
    }

    /**
     * Business objects and relationships are projected on their physical id, relationships having arcs
     * to their ends; contents of modules are projected on their content id and branch.
     * The indexed types are not needed by this descriptor: every type is projected the same way.
     */
    @Override
    public SDCGraph.SDCNode computeProjection(Record record, Map<String, LatticeObjectIndexedType> indexedTypesByName, String tenant)
            throws Exception {
        final DocumentType documentType = record.getDocumentType();
        // Records without a document type are not part of the graph, so no node is built.
        if (documentType == null) {
            return null;
        }
        // An empty value is allowed here for the content kinds; BO and REL go through type(),
        // which rejects it.
        final String type = record.getSelectData("type");
        switch (documentType) {
            case BO:
                return new SDCGraph.SDCNode(createURI(DocumentType.BO, physicalId(record), tenant), createNodeType(DocumentType.BO, type(record)));
            case REL: {
                final SDCGraph.SDCNode node = new SDCGraph.SDCNode(createURI(DocumentType.REL, physicalId(record), tenant),
                        createNodeType(DocumentType.REL, type(record)));
                // The from end is added before the to end, and each end yields at most one arc.
                addEnd(node, record, "from", StructureGraph.ENO_CO_FROM, StructureGraph.ENO_CO_FROMREL, tenant);
                addEnd(node, record, "to", StructureGraph.ENO_CO_TO, StructureGraph.ENO_CO_TOREL, tenant);
                return node;
            }
            case BOCID:
            case RELCID: {
                // Both values are required, and the URI id becomes contentId/branch, so c7 and
                // main give c7/main.
                final String contentId = record.getSelectData("contentId");
                final String branch = record.getSelectData("branch");
                if (contentId.isEmpty() || branch.isEmpty()) {
                    throw new Exception("No content id or branch for content record " + record.getObjectId());
                }
                final SDCGraph.SDCNode node = new SDCGraph.SDCNode(createURI(documentType, contentId + "/" + branch, tenant),
                        type.isEmpty() ? createNodeType(documentType) : createNodeType(documentType, type));
                // Only content relationships get arcs. Both point at BOCID URIs: the from end uses
                // this record's branch, and the to end uses toBranch, or the same branch when
                // toBranch is empty.
                if (documentType == DocumentType.RELCID) {
                    final String toBranch = record.getSelectData("toBranch");
                    addContentEnd(node, record.getSelectData("from.physicalid"), StructureGraph.ENO_CO_FROM, branch, tenant);
                    addContentEnd(node, record.getSelectData("to.physicalid"), StructureGraph.ENO_CO_TO,
                            toBranch.isEmpty() ? branch : toBranch, tenant);
                }
                return node;
            }
            default:
                return null;
        }
    }

    private static String type(Record record) throws Exception {
        final String type = record.getSelectData("type");
        if (type.isEmpty()) {
            throw new Exception("No type for record " + record.getObjectId());
        }
        return type;
    }

    private static String physicalId(Record record) throws Exception {
        final String physicalId = record.getSelectData("physicalid");
        if (physicalId.isEmpty()) {
            throw new Exception("No physical id for record " + record.getObjectId());
        }
        return physicalId;
    }

    private void addEnd(SDCGraph.SDCNode node, Record record, String end, String boLabel, String relLabel, String tenant) {
        // A relationship end wins: for end from this reads fromrel.physicalid first and falls back
        // to from.physicalid only when it is empty; if both are empty, no arc is added.
        final String relEnd = record.getSelectData(end + "rel.physicalid");
        if (!relEnd.isEmpty()) {
            node.addEdge(relLabel, createURI(DocumentType.REL, relEnd, tenant));
            return;
        }
        final String boEnd = record.getSelectData(end + ".physicalid");
        if (!boEnd.isEmpty()) {
            node.addEdge(boLabel, createURI(DocumentType.BO, boEnd, tenant));
        }
    }

    private void addContentEnd(SDCGraph.SDCNode node, String contentId, String label, String branch, String tenant) {
        if (!contentId.isEmpty()) {
            // Content c9 on branch main gives the target id c9/branch:main.
            node.addEdge(label, createURI(DocumentType.BOCID, contentId + "/" + BRANCH_MARKER + branch, tenant));
        }
    }
}
