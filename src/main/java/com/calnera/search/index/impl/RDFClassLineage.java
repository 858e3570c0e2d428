/*
 * Builds a slash-separated lineage string for a business type by reading the type's RDFClass
 * property through an MQL query and then walking the ancestors of the matching vocabulary element,
 * which is reached by reflection. The static getLineage runs the query and falls back to the plain
 * type name when the property value is blank. retrieveTaxonomy then resolves that URI and joins
 * each ancestor's short identifier in front of it. Failures from MQL or from reflection surface as
 * a MatrixException.
 */
package com.calnera.search.index.impl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public class RDFClassLineage {
    private final static String RDFCLASS_PROPERTY = "RDFClass";

    private final Map<String, String> allRDFClassLineage;

    public RDFClassLineage() {
        this.allRDFClassLineage = new HashMap<>();
    }

    public RDFClassLineage(Map<String, String> mapRDFClassLineage) {
        this.allRDFClassLineage = mapRDFClassLineage;
    }

    /**
     * Argument-array form: only args[0], the type name, is read, so args must hold at least one
     * element; other entries are ignored.
     */
    public String getLineage(Context mCtx, String[] args) throws MatrixException {
        String sObjectType = args[0];
        return getLineage(mCtx, sObjectType);
    }

    public static String getLineage(Context mCtx, String sObjectType) throws MatrixException {

        MQLCommand mqlCommand = new MQLCommand();
        try {
            // A failed command throws only when it reports error text; a failure with empty error
            // text falls through to reading the result. Any exception raised here, including that
            // one, is wrapped in a new MatrixException.
            if (!mqlCommand.executeCommand(mCtx, "list type $1 select $2 dump", sObjectType, "property[" + RDFCLASS_PROPERTY + "].value"))
                if (mqlCommand.getError().length() > 0)
                    throw new MatrixException(mqlCommand.getError());
        } catch (Exception e) {
            throw new MatrixException(e);
        }

        String rdfClass = mqlCommand.getResult().trim();
        if ("".equals(rdfClass)) {
            rdfClass = sObjectType;
        }

        return retrieveTaxonomy(mCtx, rdfClass);
    }

    /**
     * Returns an empty string unless exactly one vocabulary element comes back for the URI.
     */
    private static String retrieveTaxonomy(Context mCtx, String sObjectType) throws MatrixException {
        StringBuilder sbLineage = new StringBuilder();

        // resolve the vocabulary element and build the lineage from its ancestors
        try {
            Class<?> vAccess3DSpaceClass = null;

            // The first access class is preferred; the second is tried only when loading the first
            // throws, and if it is also missing the ClassNotFoundException is wrapped.
            try {
                vAccess3DSpaceClass = Class.forName("com.lanvebex.vocabulary_ws.VocabularyAccess3DSpace");
            } catch (Exception e) {
                try {
                    vAccess3DSpaceClass = Class.forName("com.lanvebex.vocabulary_model.VocabularyAccess");
                } catch (ClassNotFoundException e1) {
                    throw new MatrixException(e1);
                }
                if(Objects.isNull(vAccess3DSpaceClass)) {
                    throw new MatrixException("VocabularyAccess class not found");
                }
            }

            Method getVAccess3DSpaceObj = vAccess3DSpaceClass.getMethod("getVocabularyAccess");
            Object oVocabularyAccess = getVAccess3DSpaceObj.invoke(null /* static method */);

            ArrayList<String> arUris = new ArrayList<String>(1);
            arUris.add(sObjectType);
            // getMethod needs an exact parameter match, so the target must declare ArrayList, the
            // runtime class of arUris, as its second parameter.
            Method getElements = vAccess3DSpaceClass.getMethod("getElementsFromURIs", Context.class, arUris.getClass());
            ArrayList<?> alElements = (ArrayList<?>) getElements.invoke(oVocabularyAccess /* obj instance */, mCtx, arUris);
            // Zero or several matches leave the builder empty, so the caller gets an empty lineage
            // rather than an error.
            if (alElements.size() == 1) {
                Object oElement = alElements.get(0);

                Class<?> iVocabularyElementClass = oElement.getClass();
                Method getAncestors = iVocabularyElementClass.getMethod("getAncestors", Context.class);
                Method getURI = iVocabularyElementClass.getMethod("getURI", Context.class);

                ArrayList<?> alAncestors = (ArrayList<?>) getAncestors.invoke(oElement /* obj instance */, mCtx);

                // Ancestors are appended in the order getAncestors returns them; for example,
                // ancestors A then B for URI X give "A/B/X".
                Iterator<?> iterAncestors = alAncestors.iterator();
                while (iterAncestors.hasNext()) {
                    Object oAncestor = iterAncestors.next();
                    Object oAncestorURI = getURI.invoke(oAncestor /* obj instance */, mCtx);

                    Object sAncestorURI = oAncestorURI.getClass().getMethod("getShortIdentifier").invoke(getURI.invoke(oAncestor, mCtx) /* obj instance */);

                    sbLineage.append(sAncestorURI).append('/');
                }
                sbLineage.append(sObjectType);
            }
        } catch (Exception e) {
            throw new MatrixException(e);
        }

        return sbLineage.toString();
    }

}
