/*
 * Static helpers that locate a file's data in the vault. Each one builds a select from a generic
 * MQLSelectable template by narrowing format2 and file, and locationfile for the part file, to
 * concrete values. It then reads that select from a record or from a business object select
 * result. getPreferredLocation picks the location to use and reacts when none exists, and
 * computePartFile resolves the part file name for that location.
 */
package com.calnera.search.indexing.module.expand;

import com.lanvebex.search.index.helper.IndexingFilesUtils;
import com.calnera.search.Log;
import com.calnera.search.index.helper.MQLSelectable;
import com.calnera.search.index.impl.IndexingContextXL;
import com.calnera.search.index.impl.Record;

import java.util.Set;

import matrix.db.BusinessObjectWithSelect;
import matrix.util.StringList;

public class StructureExpand {

  public static final String META_CV_GRAPH = "graph";

  public static String computePartFile(final BusinessObjectWithSelect select, final String file,
      final String format, final String preferredLocation) {
    // Example: format F, file a.cgr and location L turn format2, file. and locationfile into
    // format2[F], file[a.cgr]. and locationfile[L], with the replacements applied in that order.
    final String partFileSelect = MQLSelectable.EXPENSIVE_FILE_SELECTS[1]
        .replace("format2", "format2[" + format + "]")
        .replace("file.", "file[" + file + "].").replace(
            "locationfile", "locationfile[" + preferredLocation + "]");
    final String partFileFilename = select.getSelectData(partFileSelect);
    return IndexingFilesUtils.computePartFile(partFileFilename, file);
  }

  public static long computeFilesize(final Record r, final String format, final String file) {
    final String filesizeSelect = MQLSelectable.FILE_SELECTS[2]
        .replace("format2", "format2[" + format + "]")
        .replace("file.", "file[" + file + "].");
    // A missing or non-numeric value makes Long.valueOf throw NumberFormatException, so callers
    // must know the select is present.
    return Long.valueOf(r.getSelectData(filesizeSelect));
  }

  public static String computeFileStore(final Record r, final String format, final String file) {
    return r.getSelectData(MQLSelectable.FILE_SELECTS[3]
        .replace("format2", "format2[" + format + "]")
        .replace("file.", "file[" + file + "]."));
  }

  public static boolean isOffLineStoreLocation(final Set<String> offLineStoreLocations, final String location) {
    // Exact membership test; the location string is not normalised.
    return offLineStoreLocations.contains(location);
  }

  public static String getPreferredLocation(final IndexingContextXL helper,
      final BusinessObjectWithSelect select, final String file, final String format, final String fileStore,
      final boolean throwIfNotSynchronized, final String phyid) throws Exception {
    final StringList locations = select.getSelectDataList(MQLSelectable.EXPENSIVE_FILE_SELECTS[0]
        .replace("format2", "format2[" + format + "]")
        .replace("file.", "file[" + file + "]."));
    // The file's candidate locations are weighed against inactive stores, the record's store and
    // the configured preferred locations by IndexingFilesUtils.
    final String preferredLocation = IndexingFilesUtils.getPreferredLocation(locations,
        helper.getInactiveStoresLocations(), fileStore, helper.getPreferredLocations());
    if (preferredLocation == null || preferredLocation.isEmpty()) {
      // Null or empty means no usable location. The flag chooses between an exception and a
      // warning, and in the warning case that null or empty value is still returned.
      if (throwIfNotSynchronized) {
        throw new Exception(
            "File not synchronized to any online store or location! physicalid=" + phyid + " file=" + file);

      } else {
        Log.BLOGGER.warn(Log.getTenantMarker(helper.getContext()),
            "File not synchronized to any online store or location! id={}. file={}",
            phyid, file);
      }
    }
    return preferredLocation;
  }

}
