/* Stand-in for the CloudView semantic data consolidation helpers (com.exalead.dataintegration.sdc.sources): the older form of the consolidation directives, written as PushAPITransformationHelpers writes them. */
package com.exalead.dataintegration.sdc.sources;

import com.exalead.cloudview.consolidationapi.PushAPITransformationHelpers;
import com.exalead.papi.helper.Document;

import java.util.Collection;

public final class SDCHelpers {
    private SDCHelpers() {
    }

    public static void setDocumentTypes(Document document, Collection<String> types) {
        PushAPITransformationHelpers.setType(document, types.toArray(new String[0]));
    }

    public static void addDocument(Document document, String uri, String type) {
        PushAPITransformationHelpers.createDocument(document, uri, type);
    }

    public static void delDocument(Document document, String uri) {
        PushAPITransformationHelpers.deleteDocument(document, uri);
    }

    /** Arc labelled label from the document to the document to. */
    public static void addRelation(Document document, String to, String label) {
        PushAPITransformationHelpers.addArcTo(document, label, to);
    }

    /** Arc labelled label from the document from to the document to. */
    public static void addRelation(Document document, String from, String to, String label) {
        PushAPITransformationHelpers.addArcTo(document, label, from, to);
    }

    public static void clearSuccessors(Document document) {
        PushAPITransformationHelpers.removeAllSuccessorArcs(document);
    }
}
