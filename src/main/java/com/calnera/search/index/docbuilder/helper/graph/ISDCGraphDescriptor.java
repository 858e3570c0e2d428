package com.calnera.search.index.docbuilder.helper.graph;

import com.calnera.search.index.config.LatticeObjectIndexedType;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.impl.Record;

import java.util.Map;

/**
 * Describes how the documents pushed to the consolidation server (SDC) are named and linked:
 * document URIs, node types and the projection of a record as a graph node.
 */
public interface ISDCGraphDescriptor {

    /**
     * @return the URI of the document of the given kind and id, for the given tenant
     */
    String createURI(StructureGraph.DocumentType documentType, String id, String tenant);

    /**
     * @return the node type of the documents of the given kind that have no admin type (formats, files, ...)
     */
    String createNodeType(StructureGraph.DocumentType documentType);

    /**
     * @return the node type of the documents of the given kind and admin type
     */
    String createNodeType(StructureGraph.DocumentType documentType, String typeName);

    /**
     * Projects a record as a graph node: its URI, its node type and its arcs to the documents it points to.
     * @param record the record to project
     * @param indexedTypesByName the indexed types of the vault by admin type name, may be null
     * @param tenant the tenant of the record
     * @return the node, or null when the record is not a document of the graph
     */
    SDCGraph.SDCNode computeProjection(Record record, Map<String, LatticeObjectIndexedType> indexedTypesByName, String tenant)
            throws Exception;
}
