/*
 * Stand-in for the CloudView consolidation API helpers (com.exalead.cloudview.consolidationapi): the consolidation
 * directives of a pushed document (its types, arcs to and from other documents, documents to create or delete)
 * are written as metas of the document, so that they are pushed and stored with it:
 *   __sdc_type               one value per type of the document
 *   __sdc_managed            "true" when the document is managed by the consolidation server
 *   __sdc_arc                "from TAB label TAB to"; an empty end is the document itself
 *   __sdc_create_document    "uri TAB type"
 *   __sdc_delete_document    uri of a document to delete
 */
package com.exalead.cloudview.consolidationapi;

import com.exalead.papi.helper.Document;
import com.exalead.papi.helper.Meta;
import com.exalead.papi.helper.MetaContainer;

public final class PushAPITransformationHelpers {
    static final String TYPE = "__sdc_type";
    static final String MANAGED = "__sdc_managed";
    static final String ARC = "__sdc_arc";
    static final String CREATE_DOCUMENT = "__sdc_create_document";
    static final String DELETE_DOCUMENT = "__sdc_delete_document";
    private static final String SEPARATOR = "\t";

    private PushAPITransformationHelpers() {
    }

    /** The first type of the document, null if it has none. */
    public static String getType(Document document) {
        MetaContainer metas = document.getMetaContainer();
        Meta type = metas == null ? null : metas.getMeta(TYPE);
        return type == null ? null : type.getValue();
    }

    /** Replaces the types of the document. */
    public static void setType(Document document, String... types) {
        document.deleteMeta(TYPE);
        for (String type : types) {
            document.addMeta(TYPE, type);
        }
    }

    public static void setManaged(Document document) {
        document.deleteMeta(MANAGED);
        document.addMeta(MANAGED, "true");
    }

    /** Arc labelled label from the document to the document to. */
    public static void addArcTo(Document document, String label, String to) {
        addArc(document, "", label, to);
    }

    /** Arc labelled label from the document from to the document to, pushed with this document. */
    public static void addArcTo(Document document, String label, String from, String to) {
        addArc(document, from, label, to);
    }

    /** Arc labelled label from the document from to the document. */
    public static void addArcFrom(Document document, String label, String from) {
        addArc(document, from, label, "");
    }

    /** Creates, with this document, the document uri of the given type. */
    public static void createDocument(Document document, String uri, String type) {
        document.addMeta(CREATE_DOCUMENT, uri + SEPARATOR + type);
    }

    public static void deleteDocument(Document document, String uri) {
        document.addMeta(DELETE_DOCUMENT, uri);
    }

    private static void addArc(Document document, String from, String label, String to) {
        document.addMeta(ARC, from + SEPARATOR + label + SEPARATOR + to);
    }
}
