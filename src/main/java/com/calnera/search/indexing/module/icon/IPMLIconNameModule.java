package com.calnera.search.indexing.module.icon;

import com.exalead.papi.helper.Document;
import com.calnera.search.Log;
import com.calnera.search.index.CrawlerCache;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.impl.IndexingUtils;
import com.calnera.search.index.impl.Record;
import com.calnera.search.index.impl.RelationshipLineage;
import com.calnera.search.index.impl.TypeLineage;
import com.calnera.search.indexing.module.AbstractIndexingModule;
import com.calnera.search.indexing.module.VaultIndexingContext;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import matrix.util.StringList;

public class IPMLIconNameModule extends AbstractIndexingModule {

  protected static final Set<String> SELECT_DEPENDENCIES;

  static {
    Set<String> tmp = new HashSet<String>();
    tmp.add("type");
    tmp.add("interface");
    SELECT_DEPENDENCIES = Collections.unmodifiableSet(tmp);
  }

  @Override
  public String getSDCCode() {
    return "ipmliconname";
  }

  @Override
  public String getModuleName() {
    return "IPML.IconName";
  }

  @Override
  public Set<String> getSelectDependencies() {
    return SELECT_DEPENDENCIES;
  }

  @Override
  public boolean isApplying(VaultIndexingContext vIndexingContext, Record record, boolean isSubkeysIndexing) {
    return vIndexingContext.getCrawlerConfig().isComputeIPLMIcons();
  }

  @Override
  public void apply(VaultIndexingContext vIndexingContext, Record record, Document document) throws Exception {

    // retrieve type from selects
    String type = record.getSelectData("type"); // select("type")
    StringList theInterfaces = record.getSelectDataList("interface"); // select("interface")
    String[] interfaceArray = (theInterfaces == null) ? new String[0] : theInterfaces.toStringArray();

    boolean isICM = record.getDocumentType().equals(StructureGraph.DocumentType.BO);
    boolean iconComputed = computeIconName(vIndexingContext, type, interfaceArray, isICM, document);
    if (!iconComputed) {
      String lineage = null;
      if (isICM) {
        // get lineage of type and compute icons for types in lineage
        lineage = TypeLineage.getFullLineage(vIndexingContext.getContext(), type);
      } else {
        lineage = RelationshipLineage.getFullLineage(vIndexingContext.getContext(), type);
      }

      if (lineage != null) {
        String[] ancestors = lineage.split("\u0007");

        for (int i = ancestors.length - 2; i >= 0; i--) { // start by searching icons from last type/rel
          String ancestor = ancestors[i].trim();
          iconComputed = computeIconName(vIndexingContext, ancestor, interfaceArray, isICM, document);
          if (iconComputed) {
            break;
          }
        }
      }
      if (!iconComputed) {
        if (isICM) {
          Log.BLOGGER.warn(Log.getTenantMarker(vIndexingContext.getContext()), "No icon for type: " + type);
        }
      }
    }

  }

  private boolean computeIconName(VaultIndexingContext vIndexingContext, String type, String[] interfaceArray, boolean isICM, Document doc) {
    try {
      String icon = CrawlerCache.getIconForInterfaceString(vIndexingContext.getContext(), type, interfaceArray, isICM);
      if (icon != null && !icon.isEmpty()) {
        doc.addMeta(IndexingUtils.escapeFieldName(getModuleName()), icon);
        return true;
      } else {
        return false;
      }
    } catch (Exception e) {
      Log.OLOGGER.error(Log.getTenantMarker(vIndexingContext.getContext()), "Error computing icon: " + type, e);
      return false;
    }
  }

}
