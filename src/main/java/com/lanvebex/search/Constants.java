package com.lanvebex.search;

/**
 * Names shared by the indexer and the consolidation server rules: metas set on the pushed documents
 * and node types of the documents the rules work on.
 */
public final class Constants {

    /**
     * Metas (escaped, lower-cased field names) set on the documents.
     */
    public static final class Meta {

        // Route task metas of a content, filled by the consolidation server
        public static final String BO_CONTENT_ROUTE_APPROVEDBY = "bo.content.route.approvedby";
        /**
         * Each value is the meta name carried by the documents, so changing one changes which meta
         * is written and read.
         */
        public static final String BO_CONTENT_ROUTE_COMMENTEDBY = "bo.content.route.commentedby";
        public static final String BO_CONTENT_ROUTE_ABSTAINEDBY = "bo.content.route.abstainedby";
        public static final String BO_CONTENT_ROUTE_REJECTEDBY = "bo.content.route.rejectedby";
        public static final String BO_CONTENT_ROUTE_NOTIFICATIONSENTTO = "bo.content.route.notificationsentto";
        public static final String BO_CONTENT_ROUTE_AWAITINGAPPROVALOF = "bo.content.route.awaitingapprovalof";
        public static final String BO_CONTENT_ROUTE_AWAITINGCOMMENTOF = "bo.content.route.awaitingcommentof";
        public static final String BO_CONTENT_ROUTE_AWAITINGREVIEWOF = "bo.content.route.awaitingreviewof";
        public static final String BO_CONTENT_ROUTE_APPROVALSTATUS = "bo.content.route.approvalstatus";

        // Processing status of the derived objects (conversions) of a document
        public static final String PROCESSING_STATUS_CADFILE_XCAD = "processing_status_cadfile_xcad";
        /**
         * Unlike the route metas, these names use underscores rather than dots.
         */
        public static final String PROCESSING_STATUS_FILE_DOCPDF = "processing_status_file_docpdf";
        public static final String PROCESSING_STATUS_OCTREE_LASTERROR = "processing_status_octree_lasterror";
        public static final String PROCESSING_STATUS_CGR_OCTREE_ERROR_CODE = "processing_status_cgr_octree_error_code";

        private Meta() {
        }
    }

    /**
     * Node types of documents that are not built from an indexed type.
     */
    public static final class Type {

        // Proxy document holding the title of a user group
        public static final String BO_GROUP_PROXY = "eno:bo:Group Proxy";

        /**
         * Constant holder only, never instantiated.
         */
        private Type() {
        }
    }

    private Constants() {
    }
}
