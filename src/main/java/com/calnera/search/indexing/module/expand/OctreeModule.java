/*
 * Produces octree conversion jobs for business objects whose type derives from the 3D
 * representation reference type. isApplying filters on the octree and file indexing flags, the
 * type, and the presence of stream descriptors and a physical id. computeConvertJobs takes one of
 * two paths. Point cloud types under the new octree setting get a bounding-box octree job keyed on
 * the modified date. Other records resolve to a CGR file whose size, store, preferred location and
 * part file are read, partly through an extra select on the opened object, to build an FCS
 * conversion job. A size limit read from the environment at class load can drop that job.
 */
package com.calnera.search.indexing.module.expand;

import com.lanvebex.derived_object.FCSParams;
import com.lanvebex.derived_object.ProcessingSpec;
import com.lanvebex.derived_object.StreamInfos;
import com.lanvebex.derived_object.StreamVersion;
import com.lanvebex.search.index.helper.Utils;
import com.lanvebex.search.index.processor.StructureFormat;
import com.lanvebex.search.index.resource.IndexingResourceConstants;
import com.lanvebex.search.indexing.FileDesc;
import com.lanvebex.thbbuilderclient.status.ConvertActions;
import com.exalead.papi.helper.Document;
import com.exalead.papi.helper.Meta;
import com.exalead.papi.helper.MetaContainer;
import com.calnera.search.Log;
import com.calnera.search.index.helper.ConvertJob;
import com.calnera.search.index.helper.IndexingFilesActionXLUtils;
import com.calnera.search.index.helper.MQLSelectable;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.impl.IndexingContextXL;
import com.calnera.search.index.impl.IndexingUtils;
import com.calnera.search.index.impl.Record;
import com.calnera.search.indexing.module.AbstractIndexingModule;
import com.calnera.search.indexing.module.VaultIndexingContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectProxy;
import matrix.db.BusinessObjectWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class OctreeModule extends AbstractIndexingModule {
  /**
   * Returns the limit in bytes, or -1 when the variable is unset, empty or not a valid long. A
   * parsed zero or negative value also disables the limit, because the check in computeConvertJobs
   * only enforces values above zero.
   */
  private static long readMaxSizeEnvVar() {
    final String read = System.getenv("OP_MAX_CGR_SIZE_FOR_OCTREES_IN_BYTES");
    if (null != read && !read.isEmpty()) {
      try {
        return Long.parseLong(read);
      } catch (NumberFormatException e) {
        Log.BLOGGER
            .warn(Log.getTenantMarker(),
                "Invalid value of OP_MAX_CGR_SIZE_FOR_OCTREES_IN_BYTES, will ignore. "
                    + "Please use a string representation of a long !");
      }
    }

    return -1;
  }

  /**
   * Read once at class load, so changing the environment afterwards has no effect.
   */
  public final static long OP_MAX_CGR_SIZE_FOR_OCTREES_IN_BYTES = readMaxSizeEnvVar();

  private static final Set<String> SELECT_DEPENDENCIES;

  /**
   * Not part of the record selects. These are fetched separately on the opened business object in
   * computeConvertJobs. Entry 0 feeds getPreferredLocation and entry 1 feeds computePartFile.
   */
  private static StringList EXPENSIVE_CONVERT_SELECTS;

  static {
    final Set<String> selectables = new HashSet<>();

    // Starts from the shared defaults, which supply the type and physicalid values checked below.
    selectables.addAll(ExpandModuleHelper.getDefaultSelectDependencies());

    selectables.add("attribute[LPAbstractRepReference.V_Scale]");
    selectables.add("attribute[StreamDescriptors]");
    // modified serves as the stream version for the bounding-box octree path.
    selectables.add("modified");

    for (String selectable : MQLSelectable.FILE_SELECTS) {
      selectables.add(selectable);
    }

    SELECT_DEPENDENCIES = Collections.unmodifiableSet(selectables);

    EXPENSIVE_CONVERT_SELECTS = new StringList();
    EXPENSIVE_CONVERT_SELECTS.add(MQLSelectable.EXPENSIVE_FILE_SELECTS[0]);
    EXPENSIVE_CONVERT_SELECTS.add(MQLSelectable.EXPENSIVE_FILE_SELECTS[1]);
  }

  @Override
  public String getModuleName() {
    return "OctreeModule";
  }

  @Override
  public String getSDCCode() {
    return IndexingResourceConstants.SDCCode.OCTREE.getCode();
  }

  @Override
  public Set<String> getSelectDependencies() {
    return SELECT_DEPENDENCIES;
  }

  @Override
  public boolean isApplying(VaultIndexingContext context, Record r, boolean doIncremental) {
    // Both octree generation and file indexing must be enabled.
    if (!context.getCrawlerConfig().isDoOctree() || !context.getCrawlerConfig().doFileIndexing()) {
      return false;
    }

    if (r.getDocumentType() != StructureGraph.DocumentType.BO) {
      return false;
    }

    String type = r.getSelectData("type");
    if (type != null && !type.isEmpty()) {
      try {
        // Only representation references qualify; a lookup failure is logged and rejects the
        // record.
        if (!ExpandModuleHelper.isBORep(context, r.getDocumentType(), type)) {
          return false;
        }
      } catch (MatrixException e) {
        Log.OLOGGER.error(Log.getTenantMarker(context.getContext()),
            "An error happened while checking expand type: " + e.getMessage(), e);
        return false;
      }
    } else {
      return false;
    }

    // no stream descriptors
    String allStreamsDescs = r.getSelectData("attribute[StreamDescriptors]");
    String physId = r.getSelectData("physicalid");
    if (allStreamsDescs == null || allStreamsDescs.isEmpty() || physId == null || physId.isEmpty()) {
      return false;
    }

    return true;
  }

  /**
   * Leaves the document untouched; this module's work happens in computeConvertJobs.
   */
  @Override
  public void apply(VaultIndexingContext context, Record r, Document d) throws Exception {
    // Nothing to do
  }

  @Override
  public List<ConvertJob> computeConvertJobs(VaultIndexingContext context, Record r, Document d)
      throws Exception {
    String allStreamDescs = r.getSelectData("attribute[StreamDescriptors]");
    String phyId = r.getSelectData("physicalid");

    // Repeats the isApplying guard, so a record without descriptors or a physical id gets no job
    // instead of failing further down.
    if (allStreamDescs == null || allStreamDescs.isEmpty() || phyId == null || phyId.isEmpty()) {
      return Collections.emptyList();
    }
    String type = r.getSelectData("type");

    // Point clouds under the new octree setting skip the file lookup entirely. Their stream is
    // identified by an empty location and the modified date, with the single OCTREE_FROM_BBOX
    // action. A MatrixException from typeDerivedOf here propagates to the caller.
    if (context.getCrawlerConfig().derObjConfig.useNewOctrees &&
        Utils.typeDerivedOf(context.getContext(), StructureGraph.DocumentType.BO, type, "VPMPointCloudRepReference")) {
      final ProcessingSpec.Resolved octreeFromBBoxSpec = new ProcessingSpec.Resolved(
          new StreamInfos.WithBBox(new StreamVersion("", r.getSelectData("modified")), phyId),
          Arrays.asList(ConvertActions.OCTREE_FROM_BBOX));
      ConvertJob toReturn = new ConvertJob.NewStackOnly(octreeFromBBoxSpec, phyId);
      d.addMeta("processing_spec", toReturn.spec.toJson());
      return java.util.Arrays.asList(toReturn);
    }

    FileDesc fileDesc = StructureFormat.getCgrFileDesc(phyId, allStreamDescs);

    if (fileDesc == null) {
      return Collections.emptyList();
    }

    // Supplies the inactive store locations and preferred locations that getPreferredLocation
    // uses.
    IndexingContextXL helper = assertIndexingContextAvailableAndGet(context);

    String format = fileDesc.getFormat();
    String file = fileDesc.getName();
    String filesizeSelect = MQLSelectable.FILE_SELECTS[2].replace("format2", "format2[" + format + "]")
        .replace("file.", "file[" + file + "].");
    String filesizeString = r.getSelectData(filesizeSelect);
    if (filesizeString == null || filesizeString.isEmpty()) {
      return Collections.emptyList();
    }

    String location = fileDesc.getWMS();
    String format2Select = MQLSelectable.selectFormat2Field(MQLSelectable.FILE_SELECTS[5], format, file, r);
    StreamVersion streamVersion = new StreamVersion(location, format2Select);

    List<ConvertJob> toReturn = new ArrayList<>();

    long filesize = Long.valueOf(filesizeString);
    // Same narrowing as the size select, applied to entry 3 to read the file's store.
    String fileStoreSelect = MQLSelectable.FILE_SELECTS[3].replace("format2", "format2[" + format + "]")
        .replace("file.", "file[" + file + "].");
    String fileStore = r.getSelectData(fileStoreSelect);

    // The object is opened to run the expensive selects. The finally block closes it on every
    // exit, including an exception from the location lookup.
    BusinessObject bo = new BusinessObject(phyId);
    bo.open(context.getContext());
    try {
      BusinessObjectWithSelect select = bo.select(context.getContext(), EXPENSIVE_CONVERT_SELECTS);
      // With throwIfNotSynchronized set to true, a file on no usable location throws here, so no
      // job is built.
      String preferredLocation = StructureExpand.getPreferredLocation(helper, select, file, format, fileStore,
          true, phyId);

      // The store and the chosen location are joined with a semicolon; for example, store S and
      // location L give "S;L".
      fileStore += ";" + preferredLocation;

      BusinessObjectProxy proxy = new BusinessObjectProxy(phyId, format, file, phyId + "/" + format, false,
          false);
      proxy.setSize(filesize);

      String vScaleSelect = r.getSelectData("attribute[LPAbstractRepReference.V_Scale]");
      FCSParams.VSCALE vScale;
      if (vScaleSelect == null || vScaleSelect.isEmpty()) {
        vScale = FCSParams.DEFAULT_VSCALE_VALUE;
      } else {
        try {
          // The attribute is parsed as an index into VSCALE.values, so "2" picks the third value.
          // Non-numeric text or an out-of-range index is caught, logged and replaced by the
          // default.
          vScale = FCSParams.VSCALE.values[Integer.parseInt(vScaleSelect)];
        } catch (Exception e) {
          vScale = FCSParams.DEFAULT_VSCALE_VALUE;
          Log.OLOGGER.error(
              Log.getTenantMarker(context.getContext()),
              "Failed while reading V_Scale for phyid {}, will used default value !",
              phyId);
        }
      }

      FCSParams conversionParams = new FCSParams.ForOctreesWithStreamInfosOnPremise(vScale, format, file,
          filesize, false, location);

      String project = r.getSelectData("project");
      List<String> taxonomies = new ArrayList<>();
      MetaContainer metaContainer = d.getMetaContainer();
      if (metaContainer != null) {
        // Flattened taxonomy values already on the document, if any, are collected as strings and
        // combined with the project to configure the server group.
        Collection<Meta> coll = metaContainer
            .getMetaValues(IndexingUtils.escapeFieldName("flattenedtaxonomies"));
        if (coll != null && !coll.isEmpty()) {
          taxonomies.addAll(coll.stream().map(meta -> (String) meta.getValue())
              .collect(Collectors.toList()));
        }
      }
      conversionParams.setConfiguredServerGroup(new FCSParams.ConfiguredServerGroup(project, taxonomies));
      // The target path is the physical id, a slash, and the part file resolved for the preferred
      // location.
      ConvertJob convertJob = createConversionJob(fileStore, conversionParams, proxy,
          phyId + "/" + StructureExpand.computePartFile(select, file, format, preferredLocation), phyId);
      if (context.getCrawlerConfig().derObjConfig.useNewOctrees) {
        // Under the new octree setting, the job's spec is replaced by a CGR stream spec with the
        // actions enabled for representations, and that spec is written to the document meta.
        convertJob.spec = new ProcessingSpec.Resolved(new StreamInfos.Resolved(ProcessingSpec.ConversionInputFormat.CGR, format, file, streamVersion, filesize),
                IndexingFilesActionXLUtils.getEnabledConvertActionsForRepsForSXI(context.getCrawlerConfig().derObjConfig));
        d.addMeta("processing_spec", convertJob.spec.toJson());
      }

      // Example: with a limit of 1000000 bytes, a 1500000-byte CGR is logged and skipped, and the
      // method returns an empty list. Any processing_spec meta added above stays on the document.
      if (OP_MAX_CGR_SIZE_FOR_OCTREES_IN_BYTES > 0 && filesize > OP_MAX_CGR_SIZE_FOR_OCTREES_IN_BYTES) {
        Log.BLOGGER
            .warn(Log.getTenantMarker(context.getContext()),
                "For phyid {}, cgr bigger than size {} defined in env variable OP_MAX_CGR_SIZE_FOR_OCTREES_IN_BYTES : {} bytes ,"
                    + " will skip !",
                phyId, OP_MAX_CGR_SIZE_FOR_OCTREES_IN_BYTES, filesize);
      } else {
        toReturn.add(convertJob);
      }

      return toReturn;
    } finally {
      bo.close(context.getContext());
    }
  }

}
