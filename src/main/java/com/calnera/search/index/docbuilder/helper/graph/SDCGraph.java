package com.calnera.search.index.docbuilder.helper.graph;

import java.util.ArrayList;
import java.util.List;

/**
 * The graph of documents held by the consolidation server.
 */
public class SDCGraph {

    /**
     * A document of the graph and its outgoing arcs.
     */
    public static class SDCNode {

        /**
         * Set once; the edges are added later through addEdge.
         */
        public final String _uri;
        public final String _sdcType;
        /**
         * The reference is final but the list is not: addEdge appends in call order and does not
         * remove duplicates.
         */
        public final List<SDCGraphEdge.DataSDCGraphEdge> _edges = new ArrayList<>();

        public SDCNode(String uri, String sdcType) {
            this._uri = uri;
            this._sdcType = sdcType;
        }

        public void addEdge(String label, String uriTargetNode) {
            _edges.add(new SDCGraphEdge.DataSDCGraphEdge(label, uriTargetNode));
        }
    }

    /**
     * An arc of the graph.
     */
    public abstract static class SDCGraphEdge {

        public final String _label;

        protected SDCGraphEdge(String label) {
            this._label = label;
        }

        /**
         * An arc to a document known by its URI.
         */
        public static class DataSDCGraphEdge extends SDCGraphEdge {

            public final String _uriTargetNode;

            public DataSDCGraphEdge(String label, String uriTargetNode) {
                super(label);
                this._uriTargetNode = uriTargetNode;
            }
        }
    }
}
