/*
 * Decides whether a business object record whose type derives from Drawing should be converted. If
 * it should, the code builds one send-to-visualization convert job from the file named in the
 * record's stream descriptors attribute. isApplying filters on a crawler configuration flag, the
 * document kind, type inheritance and the presence of stream descriptors and a physical id.
 * computeConvertJobs then reads the same record selects to find the file, its size and a format2
 * version field. The resulting processing spec is also written as JSON into the document's
 * processing_spec meta.
 */
package com.calnera.search.indexing.module.expand;

import com.lanvebex.derived_object.ProcessingSpec;
import com.lanvebex.derived_object.StreamInfos;
import com.lanvebex.derived_object.StreamVersion;
import com.lanvebex.search.index.helper.Utils;
import com.lanvebex.search.index.processor.StructureFormat;
import com.lanvebex.search.index.resource.IndexingResourceConstants;
import com.lanvebex.search.indexing.FileDesc;
import com.lanvebex.thbbuilderclient.status.ConvertActions;
import com.exalead.papi.helper.Document;
import com.calnera.search.Log;
import com.calnera.search.index.helper.ConvertJob;
import com.calnera.search.index.helper.MQLSelectable;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.impl.Record;
import com.calnera.search.indexing.module.AbstractIndexingModule;
import com.calnera.search.indexing.module.VaultIndexingContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import matrix.util.MatrixException;

public class DrawingThumbnailModule extends AbstractIndexingModule {

  // ------------------------------------------- STATIC ATTRIBUTES -------------------------------------------

  private static final Set<String> SELECT_DEPENDENCIES;

  static {
    // Built once at class load and wrapped as unmodifiable below, so getSelectDependencies hands
    // the same read-only set to every caller.
    final Set<String> selectables = new HashSet<>();

    selectables.add("type");
    selectables.add("attribute[StreamDescriptors]");

    // computeConvertJobs derives its file size and format2 selects from entries 2 and 5 of this
    // array, so the whole array is requested.
    for (String select : MQLSelectable.FILE_SELECTS) {
      selectables.add(select);
    }

    SELECT_DEPENDENCIES = Collections.unmodifiableSet(selectables);
  }

  // ------------------------------------------- PUBLIC METHODS -------------------------------------------

  @Override
  public String getSDCCode() {
    return IndexingResourceConstants.SDCCode.DRAWING_TWODT.getCode();
  }

  @Override
  public String getModuleName() {
    return "DrawingThumbnailModule";
  }

  @Override
  public Set<String> getSelectDependencies() {
    return SELECT_DEPENDENCIES;
  }

  @Override
  public boolean isApplying(VaultIndexingContext context, Record r, boolean doIncremental) {

    // DRAWING_TWODT is not active
    if (!context.getCrawlerConfig().derObjConfig.doSendToVisu) {
      return false;
    }

    // only bos can have drawings
    if (r.getDocumentType() != StructureGraph.DocumentType.BO) {
      return false;
    }

    // check if type is derived of drawing
    String type = r.getSelectData("type");
    // A null or empty type takes the else branch and rejects the record. A failed inheritance
    // lookup is logged and also rejects the record instead of propagating.
    if (type != null && !type.isEmpty()) {
      try {
        if (!Utils.typeDerivedOf(context.getContext(), StructureGraph.DocumentType.BO, type, "Drawing")) {
          return false;
        }
      } catch (MatrixException e) {
        Log.OLOGGER.error(Log.getTenantMarker(context.getContext()),
            "An error happened while checking type: " + e.getMessage(), e);
        return false;
      }
    } else {
      return false;
    }

    // no stream descriptors
    String allStreamsDescs = r.getSelectData("attribute[StreamDescriptors]");
    String physId = r.getSelectData("physicalid");
    // computeConvertJobs needs both the stream descriptors and the physical id to locate the file,
    // so a record missing either one is not handled.
    if (allStreamsDescs == null || allStreamsDescs.isEmpty() || physId == null || physId.isEmpty()) {
      return false;
    }

    return true;
  }

  @Override
  public List<ConvertJob> computeConvertJobs(VaultIndexingContext context, Record r, Document d)
      throws Exception {
    String allStreamDescs = r.getSelectData("attribute[StreamDescriptors]");
    String phyId = r.getSelectData("physicalid");

    FileDesc fileDesc = StructureFormat.getUDLFileDesc(phyId, allStreamDescs);

    // A null file description yields an empty list, so the record gets no job.
    if (fileDesc == null) {
      return Collections.emptyList();
    }

    String format = fileDesc.getFormat();
    String file = fileDesc.getName();
    String location = fileDesc.getWMS();

    String filesizeSelect = MQLSelectable.FILE_SELECTS[2].replace("format2", "format2[" + format + "]")
        .replace("file.", "file[" + file + "].");
    String filesizeString = r.getSelectData(filesizeSelect);
    if (filesizeString == null || filesizeString.isEmpty()) {
      return Collections.emptyList();
    }
    // Only null or empty text is guarded above; non-numeric text makes Long.valueOf throw
    // NumberFormatException out of this method.
    long filesize = Long.valueOf(filesizeString);

    String format2Select = MQLSelectable.selectFormat2Field(MQLSelectable.FILE_SELECTS[5], format, file, r);
    StreamVersion streamVersion = new StreamVersion(location, format2Select);

    // The input is tagged as a DRAWING conversion, and the spec below carries the single
    // SEND_TO_VISU action. The job is keyed by the physical id.
    StreamInfos.Resolved streams = new StreamInfos.Resolved(ProcessingSpec.ConversionInputFormat.DRAWING, format, file, streamVersion, filesize);

    ProcessingSpec.Resolved spec = new ProcessingSpec.Resolved(streams, Arrays.asList(ConvertActions.SEND_TO_VISU));

    ConvertJob newJob = new ConvertJob.NewStackOnly(spec, phyId);
    // The spec JSON is stored on the document as well as returned inside the job.
    d.addMeta("processing_spec", newJob.spec.toJson());

    return Arrays.asList(newJob);
  }

}
