/*
 * Marks index documents with values under the "availability" meta that say which services may use
 * them, removes one such value while keeping the others, and builds the query term that selects
 * documents carrying a value. All three methods reject a null service first, then switch over the
 * Service constants and use each constant's toString value as the meta value, so the constants and
 * these methods must change together.
 */
package com.calnera.search.index.docbuilder;

import com.exalead.papi.helper.Document;
import com.exalead.papi.helper.Meta;

import java.util.Collection;

public abstract class AvailableService
 {
  /**
   * Meta name shared by every availability value; a document can carry several values under it,
   * one per service.
   */
  public final static String SERVICE_META = "availability";
  public final static String MQL_EXPANDABLE = "1";
  public final static String INDEX3D_EXPANDABLE = "2";
  public final static String FTSABLE = "fts";
  public final static String ACL_FOR_FTS_ONLY = "aclfts";
  public final static String ACL_FOR_ALL = "allacl";
  public final static String INTERN_DATE = "internalDate";


  /**
   * Each constant holds the meta value written for it; toString returns that value instead of the
   * constant name, e.g. EXPAND_3D gives "2" and ACL_FTS gives "aclfts".
   */
  public enum Service
  {
   EXPAND(MQL_EXPANDABLE), EXPAND_3D(INDEX3D_EXPANDABLE), FTS(FTSABLE), ACL_FTS(ACL_FOR_FTS_ONLY), ALL_ACL(ACL_FOR_ALL), INTERNAL_DATE(INTERN_DATE);
   private final String _name;

   private Service(String name)
    {
     _name = name;
    }

   public String toString()
    {
     return _name;
    }
  }


  public AvailableService()
   {
   }

  public static void makeDocumentAvailable(Service serv, Document doc) throws Exception
   {
    if (serv == null) throw new Exception("Service null");
    switch (serv)
     {
      case EXPAND:
      case EXPAND_3D:
      case FTS:
      case ACL_FTS:
      case ALL_ACL:
      case INTERNAL_DATE:
       doc.addMeta(SERVICE_META, serv.toString());
       break;
      default:
       String msgService;
       if (serv == null)
        msgService = "null";
       else
        msgService = serv.toString();
       throw new Exception("Service not supported (" + msgService + ")");
     }
   }

  /**
   * Matching compares the service value with each meta value exactly, so other services' values
   * survive; e.g. removing FTS from a document tagged "1" and "fts" leaves only "1".
   */
  public static void removeAvailability(Service serv, Document doc) throws Exception
   {
    if (serv == null) throw new Exception("Service null");
    switch (serv)
     {
      case EXPAND:
      case EXPAND_3D:
      case FTS:
      case ACL_FTS:
      case ALL_ACL:
      case INTERNAL_DATE:
       // Remove all availability metas, then add back every one except the given service
       Collection col = doc.getMetaContainer().getMetaValues(SERVICE_META);
       doc.deleteMeta(SERVICE_META);
       for (Object obj : col)
        {
         Meta m = (Meta)obj;
         if (serv.toString().contentEquals(m.getValue()))
          continue;
         doc.addMeta(m);
        }
       break;
      default:
       String msgService;
       if (serv == null)
        msgService = "null";
       else
        msgService = serv.toString();
       throw new Exception("Service not supported (" + msgService + ")");
     }
   }

  public static String getUQLQueryForService(Service serv) throws Exception
   {
    if (serv == null) throw new Exception("Service null");

    switch (serv)
     {
      case EXPAND:
      case EXPAND_3D:
      case FTS:
      case ACL_FTS:
      case ALL_ACL:
      case INTERNAL_DATE:
       // E.g. FTS yields "availability:fts", which selects documents tagged by
       // makeDocumentAvailable(FTS, doc).
       return SERVICE_META + ":" + serv.toString();
      default:
       String msgService;
       if (serv == null)
        msgService = "null";
       else
        msgService = serv.toString();
       throw new Exception("Service not supported (" + msgService + ")");
     }
   }

 }
