/*
 * Selects CGR representation business objects for octree generation and builds one conversion job
 * for each. isApplying requires octree and file indexing to be enabled, a business object passing
 * isBORep against the from types of its incoming Viewable links, and a file in the REP_DEC CGR
 * format. apply adds nothing. computeConvertJobs finds that file in the record's file selects and
 * reads its size, checkout location and stream version. It then opens the business object for
 * costly selects to choose a conversion directory, and assembles the job with FCS parameters and a
 * server group. The job is returned only when the CGR size is within OctreeModule's limit, or when
 * that limit is not positive.
 */
package com.calnera.search.indexing.module.expand;

import com.lanvebex.derived_object.FCSParams;
import com.lanvebex.derived_object.ProcessingSpec;
import com.lanvebex.derived_object.StreamInfos;
import com.lanvebex.derived_object.StreamVersion;
import com.lanvebex.search.index.processor.StructureFormat;
import com.lanvebex.search.index.resource.IndexingResourceConstants;
import com.lanvebex.thbbuilderclient.status.ConvertActions;
import com.exalead.papi.helper.Document;
import com.exalead.papi.helper.Meta;
import com.exalead.papi.helper.MetaContainer;
import com.calnera.search.Log;
import com.calnera.search.index.helper.ConvertJob;
import com.calnera.search.index.helper.MQLSelectable;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.impl.IndexingContextXL;
import com.calnera.search.index.impl.IndexingUtils;
import com.calnera.search.index.impl.Record;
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

public class DECOctreeModule extends DECExpandModule {

	/**
	 * The first two expensive file selects are not part of SELECT_DEPENDENCIES. computeConvertJobs
	 * fetches them with a live select on the opened business object.
	 */
	private static StringList					EXPENSIVE_CONVERT_SELECTS;

	private static final Set<String>			SELECT_DEPENDENCIES;

	static {
		EXPENSIVE_CONVERT_SELECTS = new StringList();
		EXPENSIVE_CONVERT_SELECTS.add(MQLSelectable.EXPENSIVE_FILE_SELECTS[0]);
		EXPENSIVE_CONVERT_SELECTS.add(MQLSelectable.EXPENSIVE_FILE_SELECTS[1]);

		final Set<String> depend = new HashSet<>();
		depend.addAll(DECExpandModule.SELECT_DEPENDENCIES);
		// Supplies the from-type list that isBORep matches against the CGR source types.
		depend.add("to[Viewable].from.type");
		// computeConvertJobs reads these by index: 0 is the format list, 1 the name list, 2 the
		// size, 3 the checkout location, and 4 and 5 the stream name and revision.
		for (final String select : MQLSelectable.FILE_SELECTS) {
			depend.add(select);
		}
		SELECT_DEPENDENCIES = Collections.unmodifiableSet(depend);
	}

	@Override
	public String getSDCCode() {
		return IndexingResourceConstants.SDCCode.OCTREE_DEC.getCode();
	}

	@Override
	public String getModuleName() {
		return "DECOctreeModule";
	}

	@Override
	public Set<String> getSelectDependencies() {
		return SELECT_DEPENDENCIES;
	}

	@Override
	public boolean isApplying(VaultIndexingContext ictxt, Record rec, boolean reversedChecks) {
		// Both crawler flags must be on; with either off, no record applies.
		if (ictxt.getCrawlerConfig().isDoOctree() && ictxt.getCrawlerConfig().doFileIndexing()) {
			String type;
			if (rec.getDocumentType() != StructureGraph.DocumentType.BO) {
				return false;
			}
			type = rec.getSelectData("type");
			if (type == null || type.isEmpty()) {
				return false;
			}
			StringList fromTypes = rec.getSelectDataList("to[Viewable].from.type");
			try {
				if (!isBORep(ictxt, rec.getDocumentType(), type, fromTypes)) {
					return false;
				}
			} catch (MatrixException e) {
				Log.OLOGGER.error(Log.getTenantMarker(ictxt.getContext()), "An error happened while checking expand type: " + e.getMessage(), e);
				return false;
			}

			// Only the format list is checked here. The name list and the rest are checked when
			// the jobs are computed.
			return hasFilesWithCGRRepDecFileFormat(rec.getSelectDataList(MQLSelectable.FILE_SELECTS[0]));
		}
		return false;
	}

	@Override
	public void apply(VaultIndexingContext ictxt, Record rec, Document doc) throws Exception {
	}

	@Override
	public List<ConvertJob> computeConvertJobs(VaultIndexingContext ictxt, Record rec, Document doc) throws Exception {
		StringList fileFormat1 = rec.getSelectDataList(MQLSelectable.FILE_SELECTS[0]);
		StringList fileName1 = rec.getSelectDataList(MQLSelectable.FILE_SELECTS[1]);
		// A record with no file formats or names yields no jobs rather than an error.
		if (fileName1 == null || fileFormat1 == null || fileName1.isEmpty() || fileFormat1.isEmpty()) {
			return Collections.emptyList();
		}
		String physid = rec.getSelectData("physicalid");
		// Only the first REP_DEC file is converted. If none exists (possible when this runs
		// without isApplying's check), the record fails with an exception.
		int idx = indexOfFileWithCGRRepDecFileFormat(fileFormat1);
		if (idx == -1) {
			throw new Exception("No file of CGR Type format available: '" + fileFormat1.join(",") + "'");
		}

		IndexingContextXL pexecutor = assertIndexingContextAvailableAndGet(ictxt);
		List<ConvertJob> jobs = new ArrayList<>();

		String fileFormat = fileFormat1.get(idx);
		String fileName = fileName1.get(idx);
		String streamName = MQLSelectable.selectFormat2Field(MQLSelectable.FILE_SELECTS[4], fileFormat, fileName, rec);
		String streamRevision = MQLSelectable.selectFormat2Field(MQLSelectable.FILE_SELECTS[5], fileFormat, fileName, rec);
		StreamVersion streamVersion;
		// Both the stream name and the revision must be non-empty; otherwise the default version
		// is used.
		if (streamName != null && !streamName.isEmpty() && streamRevision != null && !streamRevision.isEmpty()) {
			streamVersion = new StreamVersion(streamName, streamRevision);
		} else {
			streamVersion = StreamInfos.DEFAULT_VERSION;
		}

		// The generic size and location selects are narrowed to this file by rewriting "format2"
		// to "format2[F]" and "file." to "file[N].", for format F and name N. A null or
		// non-numeric size makes Long.valueOf throw NumberFormatException.
		long fileSize = Long.valueOf(rec.getSelectData(MQLSelectable.FILE_SELECTS[2].replace("format2", "format2[" + fileFormat + "]")
		        .replace("file.", "file[" + fileName + "].")));
		String checkoutLocation = rec.getSelectData(MQLSelectable.FILE_SELECTS[3].replace("format2", "format2[" + fileFormat + "]")
		        .replace("file.", "file[" + fileName + "]."));

		// The object is opened for the expensive selects, and the finally block closes it even
		// when building the job throws.
		BusinessObject bo = new BusinessObject(physid);
		bo.open(ictxt.getContext());
		try {
			BusinessObjectWithSelect select = bo.select(ictxt.getContext(), EXPENSIVE_CONVERT_SELECTS);
			String convertDir = StructureExpand.getPreferredLocation(pexecutor,
			        select,
			        fileName,
			        fileFormat,
			        checkoutLocation,
			        true,
			        physid);
			// The conversion input path joins the checkout location and the chosen directory with
			// ";".
			String cgrPath = checkoutLocation + ";" + convertDir;

			BusinessObjectProxy proxy = new BusinessObjectProxy(physid, fileFormat, fileName, physid + "/" + fileFormat, false, false);
			proxy.setSize(fileSize);

			FCSParams params = new FCSParams.ForOctreesWithStreamInfosOnPremise(FCSParams.DEFAULT_VSCALE_VALUE,
			        fileFormat,
			        fileName,
			        fileSize,
			        true);

			String project = rec.getSelectData("project");

			// Server groups come from the document's "flattenedtaxonomies" meta values, so those
			// must already be on the document. With no meta container or no values, the group list
			// stays empty.
			List<String> groups = new ArrayList<>();
			MetaContainer metas = doc.getMetaContainer();
			if (metas != null) {
				Collection<Meta> logicalTaxonomies = metas.getMetaValues(IndexingUtils.escapeFieldName("flattenedtaxonomies"));
				if (logicalTaxonomies != null && !logicalTaxonomies.isEmpty()) {
					groups.addAll(logicalTaxonomies.stream().map(m -> m.getValue()).collect(Collectors.toList()));
				}
			}
			params.setConfiguredServerGroup(new FCSParams.ConfiguredServerGroup(project, groups));

			// The output part path is the physical id, a "/", then the part file computed for this
			// file and directory.
			ConvertJob job = createConversionJob(cgrPath,
			        params,
			        proxy,
			        physid + "/" + StructureExpand.computePartFile(select, fileName, fileFormat, convertDir),
			        physid);

			// Only with new octrees enabled is a resolved spec attached to the job. That spec is
			// also stored as the "processing_spec" meta.
			if (ictxt.getCrawlerConfig().derObjConfig.useNewOctrees) {

				job.spec = new ProcessingSpec.Resolved(new StreamInfos.Resolved(ProcessingSpec.ConversionInputFormat.CGR,
				        fileFormat,
				        fileName,
				        streamVersion,
				        fileSize), Arrays.asList(new ConvertActions[]{ConvertActions.OCTREE}));
				doc.addMeta("processing_spec", job.spec.toJson());

			}

			// A non-positive limit disables the size cap. With a limit of 1000 and a 1500-byte
			// CGR, the job is dropped with a warning and an empty list is returned.
			if (OctreeModule.OP_MAX_CGR_SIZE_FOR_OCTREES_IN_BYTES <= 0 || fileSize <= OctreeModule.OP_MAX_CGR_SIZE_FOR_OCTREES_IN_BYTES) {
				jobs.add(job);
			} else {
				Log.BLOGGER.warn(Log.getTenantMarker(ictxt.getContext()),
				        "For phyid {}, cgr bigger than size {} defined in env variable OP_MAX_CGR_SIZE_FOR_OCTREES_IN_BYTES : {} bytes , will skip !",
				        physid,
				        OctreeModule.OP_MAX_CGR_SIZE_FOR_OCTREES_IN_BYTES,
				        fileSize);
			}

		} finally {
			bo.close(ictxt.getContext());
		}
		return jobs;
	}

	/**
	 * Finds the first exact string match with the REP_DEC format, and returns -1 when the list is
	 * null or has no match.
	 */
	private static final int indexOfFileWithCGRRepDecFileFormat(StringList list) {
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).contentEquals(StructureFormat.CGRType.REP_DEC.getFormat())) {
					return i;
				}
			}
		}
		return -1;
	}

	private static final boolean hasFilesWithCGRRepDecFileFormat(StringList list) {
		return indexOfFileWithCGRRepDecFileFormat(list) != -1;
	}
}
