/*
 * Tags index documents with an "availability" meta whose value says which services may use them,
 * and builds the matching query clause. Each Service constant carries the string stored in the
 * meta, and its toString returns that string. makeDocumentAvailable and getUQLQueryForService
 * accept the six constants from EXPAND through INTERNAL_DATE. makeMultiBGDocument accepts only the
 * two MULTIBG constants, and MIB_BRANCH_DEACTIVATED is accepted by none of them. A null or
 * unsupported service throws.
 */
package com.calnera.search.indexing;

import com.exalead.papi.helper.Document;

public abstract class AvailableService
{
    public static final String SERVICE_META             = "availability";

    public static final String MQL_EXPANDABLE           = "1";
    public static final String INDEX3D_EXPANDABLE       = "2";
    public static final String FTSABLE                  = "fts";
    public static final String ACL_FOR_FTS_ONLY         = "aclfts";
    public static final String ACL_FOR_ALL              = "allacl";
    public static final String INTERN_DATE              = "internalDate";
    public static final String BRANCH_DEACTIVATED       = "branchDeactivated";
    public static final String MULTIBG_STANDARD         = "multibgStandardDistinct";
    public static final String MULTIBG_SHARED           = "multibgSharedDuped";

    /**
     * toString returns the meta value rather than the constant name. Renaming a constant leaves
     * indexed data unchanged, but changing its string changes what is written and queried.
     */
    public enum Service
    {
        EXPAND                      (MQL_EXPANDABLE),
        EXPAND_3D                   (INDEX3D_EXPANDABLE),
        FTS                         (AvailableService.FTSABLE),
        ACL_FTS                     (ACL_FOR_FTS_ONLY),
        ALL_ACL                     (ACL_FOR_ALL),
        INTERNAL_DATE               (AvailableService.INTERN_DATE),
        MIB_BRANCH_DEACTIVATED      (AvailableService.BRANCH_DEACTIVATED),
        MULTIBG_STANDARD_DISTINCT   (MULTIBG_STANDARD),
        MULTIBG_SHARED_DUPED        (MULTIBG_SHARED);

        private final String _name;
        Service(String name)
        {
            _name = name;
        }

        @Override
        public String toString()
        {
            return _name;
        }
    }

    /**
     * Each call adds one value under the same meta name, so a document can carry several services;
     * buildIndexDocsForAcls calls it twice, once for ALL_ACL and once for ACL_FTS.
     */
    public static void makeDocumentAvailable(Service service, Document doc) throws Exception
    {
        if(service == null)
        {
            throw new Exception("Service null");
        }

        switch(service)
        {
            case EXPAND:
            case EXPAND_3D:
            case FTS:
            case ACL_FTS:
            case ALL_ACL:
            case INTERNAL_DATE:
                doc.addMeta(SERVICE_META, service.toString());
                break;
            default:
            {
                String name = service == null ? "null" : service.toString();
                throw new Exception("Service not supported (" + name + ")");
            }
        }
    }
    /**
     * Builds a field:value clause on the same meta so it matches what makeDocumentAvailable
     * writes, e.g. FTS gives "availability:fts".
     */
    public static String getUQLQueryForService(Service service) throws Exception
    {
        if(service == null)
        {
            throw new Exception("Service null");
        }

        switch(service)
        {
            case EXPAND:
            case EXPAND_3D:
            case FTS:
            case ACL_FTS:
            case ALL_ACL:
            case INTERNAL_DATE:
                return SERVICE_META + ":" + service.toString();
            default:
            {
                String name = service == null ? "null" : service.toString();
                throw new Exception("Service not supported (" + name + ")");
            }
        }
    }

    /**
     * Tags the document the same way as makeDocumentAvailable, but accepts only the two MULTIBG
     * services.
     */
    public static void makeMultiBGDocument(Service service, Document doc) throws Exception
    {
        if(service == null) throw new Exception("Service is null");

        switch(service)
        {
            case MULTIBG_STANDARD_DISTINCT:
            case MULTIBG_SHARED_DUPED:
                doc.addMeta(SERVICE_META, service.toString());
                break;
            default:
            {
                String name = service == null ? "null" : service.toString();
                throw new Exception("Service not supported (" + name + ")");
            }
        }
    }

}
