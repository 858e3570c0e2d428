/*
 * Adds metadata for each link attached to a business object or connection record. isApplying
 * admits only records of those two kinds that carry ids under the "links.link.id" select. apply
 * then queries each such link id with one MQL print command, parses the key=value lines that come
 * back, and writes the link's appdata and attribute values as fields named after the link type and
 * id. A link that returns data without a type ends indexing of the record with an exception.
 */
package com.calnera.search.indexing.module.link;

import com.lanvebex.search.index.resource.IndexingResourceConstants;
import com.exalead.papi.helper.Document;
import com.calnera.search.Log;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.impl.IndexingUtils;
import com.calnera.search.index.impl.Record;
import com.calnera.search.indexing.module.AbstractIndexingModule;
import com.calnera.search.indexing.module.VaultIndexingContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * This class is responsible of adding Cross Service Links.
 *
 */
public class CrossServiceLinksModule extends AbstractIndexingModule {
  /**
   * The only select this module requests; isApplying and apply both read the link ids from it.
   */
  private static final Set<String> SELECT_DEPENDENCIES;
  static {
    Set<String> tmp = new HashSet<String>();
    tmp.add("links.link.id");
    SELECT_DEPENDENCIES = Collections.unmodifiableSet(tmp);
  }

  @Override
  public String getSDCCode() {
    return IndexingResourceConstants.SDCCode.CROSS_SERVICE_LINKS.getCode();
  }

  @Override
  public String getModuleName() {
    return "CrossServiceLinksModule";
  }

  @Override
  public Set<String> getSelectDependencies() {
    return SELECT_DEPENDENCIES;
  }

  @Override
  public boolean isApplying(VaultIndexingContext vIndexingContext, Record record, boolean isSubkeysIndexing) {
    // Only business objects and connections can carry cross service links,
    // and only when the record contains "links.link.id" values.
    if (record.getDocumentType() != StructureGraph.DocumentType.BO && record.getDocumentType() != StructureGraph.DocumentType.REL) {
      return false;
    }

    StringList relIds = record.getSelectDataList("links.link.id");
    if (relIds == null || relIds.isEmpty()) {
      return false;
    }

    return true;
  }

  @Override
  public void apply(VaultIndexingContext vIndexingContext, Record record, Document document) throws Exception {
    StringList relIds = record.getSelectDataList("links.link.id");

    if (relIds != null && !relIds.isEmpty()) {
      // Links are handled one at a time in list order; an exception on one link leaves apply, so
      // later ids in the list are not indexed.
      for (Iterator iterator = relIds.iterator(); iterator.hasNext();) {
        String relId = (String) iterator.next();
        // The $1 to $4 placeholders are filled in order from the array, so the command prints the
        // link's type, its appdata and the value of each attribute; the parsing below expects one
        // key=value pair per line.
        String relData =
            IndexingUtils.runCommand(vIndexingContext.getContext(), "print link '$1' select $2 $3 $4",
                new String[] { relId, "type", "appdata", "attribute[].value" });
        // A null or empty reply is skipped silently, unlike a reply that has no type line.
        if (relData != null && !relData.isEmpty()) {
          String linkType = "";
          String appDataValue = "";
          String[] linkData = relData.split("\n");
          Map<String, String> attributeList = new HashMap<String, String>();
          for (String data : linkData) {
            // A limit of 2 cuts only at the first '=', so a value that itself contains '=' stays
            // whole; a line without '=' yields one part and is ignored.
            String[] fieldName = data.split("=", 2);
            if (fieldName != null && fieldName.length == 2) {
              if ("type".equalsIgnoreCase(fieldName[0].trim())) {
                linkType = fieldName[1].trim();
              } else if ("appdata".equalsIgnoreCase(fieldName[0].trim())) {
                appDataValue = fieldName[1].trim();
              } else if (fieldName[0].trim().startsWith("attribute")) {
                String key = fieldName[0].trim();
                if (key.endsWith(".value")) {
                  key = key.substring(0, key.lastIndexOf(".value"));
                }
                attributeList.put(key, fieldName[1].trim());
              }
            }
          }
          if (linkType != null && !linkType.isEmpty()) {
            if (appDataValue != null && !appDataValue.isEmpty()) {
              document.addMeta(IndexingUtils.escapeFieldName("links" + "[" + linkType + "]" + ".link" + "[" + relId + "]" + ".appdata"),
                  appDataValue);
            }
            if (!attributeList.isEmpty()) {
              // The attributes sit in a HashMap, so their fields are added in no fixed order.
              Iterator iterator2 = attributeList.entrySet().iterator();
              while (iterator2.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator2.next();
                document.addMeta(IndexingUtils.escapeFieldName("links" + "[" + linkType + "]" + ".link" + "[" + relId + "]" + "."
                    + (String) entry.getKey()), (String) entry.getValue());
              }
            }
          } else {
            // The error is logged and then thrown as a MatrixException, which skips any link ids
            // not yet processed.
            Log.OLOGGER.error(Log.getTenantMarker(vIndexingContext.getContext()), "Link type is null or empty for link id:'{}'", relId);
            throw new MatrixException("Link type is null or empty for link id:'" + relId + "'");
          }
        }
      }
    }
  }
}
