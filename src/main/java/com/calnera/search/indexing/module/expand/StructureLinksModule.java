/*
 * Builds conversion jobs for the files of a business-object record that the indexing context
 * accepts as XCV files. It runs only when file indexing and XCV are both enabled.
 * computeConvertJobs reads file formats and names from the record as parallel lists and keeps the
 * positions of accepted names. For each kept file it resolves the size, store and preferred
 * location, opening the business object to do so, and hands them to createConversionJob. Every job
 * shares one server group built from the record's project and the target document's flattened
 * taxonomies. With new octrees enabled, each job also gets an XCAD processing spec, which is
 * written onto the target document with an in-work status.
 */
package com.calnera.search.indexing.module.expand;

import com.lanvebex.derived_object.FCSParams;
import com.lanvebex.derived_object.ProcessingSpec;
import com.lanvebex.derived_object.StreamInfos;
import com.lanvebex.derived_object.StreamVersion;
import com.lanvebex.search.Constants;
import com.lanvebex.search.index.resource.IndexingResourceConstants;
import com.lanvebex.thbbuilderclient.status.ConvertActions;
import com.lanvebex.thbbuilderclient.status.ThumbnailRepStatus;
import com.exalead.papi.helper.Document;
import com.exalead.papi.helper.Meta;
import com.exalead.papi.helper.MetaContainer;
import com.calnera.search.index.helper.ConvertJob;
import com.calnera.search.index.helper.MQLSelectable;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.impl.IndexingContextXL;
import com.calnera.search.index.impl.IndexingUtils;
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
import matrix.util.StringList;

public class StructureLinksModule extends AbstractIndexingModule {
	
	/**
	 * The record must carry physicalid and every file select before this module runs; the set is
	 * wrapped unmodifiable because getSelectDependencies hands it out directly.
	 */
	private static final Set<String> SELECT_DEPENDENCIES;
	static {
		final Set<String> selectDependencies = new HashSet<>();
		
		selectDependencies.add("physicalid");
		selectDependencies.addAll(Arrays.asList(MQLSelectable.FILE_SELECTS));
		
		SELECT_DEPENDENCIES = Collections.unmodifiableSet(selectDependencies);
	}
	
	/**
	 * Only the first two expensive file selects; they are fetched per file from a live, opened
	 * business object rather than from the record.
	 */
	private static StringList EXPENSIVE_CONVERT_SELECTS = new StringList();
	static {
		EXPENSIVE_CONVERT_SELECTS.add(MQLSelectable.EXPENSIVE_FILE_SELECTS[0]);
		EXPENSIVE_CONVERT_SELECTS.add(MQLSelectable.EXPENSIVE_FILE_SELECTS[1]);
	}
	
	public StructureLinksModule() {
		
	}

	@Override
	public String getModuleName() {
		return StructureLinksModule.class.getSimpleName();
	}

	@Override
	public String getSDCCode() {
		return IndexingResourceConstants.SDCCode.STRUCTURE_LINKS.getCode();
	}

	@Override
	public Set<String> getSelectDependencies() {
		return SELECT_DEPENDENCIES;
	}

	@Override
	public boolean isApplying(final VaultIndexingContext context, final com.calnera.search.index.impl.Record record,
			final boolean isRecordPushedInIndex) {
		// isRecordPushedInIndex is not consulted, so jobs can be computed for records that are not
		// pushed themselves.
		return context.getCrawlerConfig().doFileIndexing()
				&& context.getCrawlerConfig().isDoXCV()
				&& record.getDocumentType() == StructureGraph.DocumentType.BO;
	}
	
	@Override
	public List<ConvertJob> computeConvertJobs(final VaultIndexingContext context, final com.calnera.search.index.impl.Record boRecord,
			final Document targetDocument) throws Exception {
		// FILE_SELECTS[0] and [1] are parallel lists: the format at position i belongs to the name
		// at position i.
		final StringList fileFormats = boRecord.getSelectDataList(MQLSelectable.FILE_SELECTS[0]);
		final StringList fileNames = boRecord.getSelectDataList(MQLSelectable.FILE_SELECTS[1]);

		if(fileNames == null || fileFormats == null || fileNames.isEmpty() || fileFormats.isEmpty()) {
			return Collections.emptyList();
		}

		final String bId = boRecord.getSelectData("physicalid");
		final List<Integer> acceptedFiles = new ArrayList<>();

		// Positions are stored rather than names so the same index picks the matching format
		// later; for names [a.CATPart, b.txt] with only the first valid, acceptedFiles is [0].
		for(int fileIndex = 0; fileIndex < fileNames.size(); fileIndex++) {
			if(context.isValidXCVFile(fileNames.get(fileIndex))) {
				acceptedFiles.add(fileIndex);
			}
		}
		
		// Returning here means the indexing context below is only required once at least one file
		// is accepted.
		if(acceptedFiles.size() <= 0) {
			return Collections.emptyList();
		}
		
		final IndexingContextXL conversionContext = assertIndexingContextAvailableAndGet(context);
		final List<ConvertJob> conversionJobs = new ArrayList<>();
		
		final String sBOProject = boRecord.getSelectData("project");
		final List<String> sBOTaxonomies = new ArrayList<>();
		final MetaContainer metaContainer = targetDocument.getMetaContainer();

		// A missing container or no taxonomy values leaves the taxonomy list empty; the server
		// group is still built.
		if(metaContainer != null){
			Collection<Meta> bOTaxos = metaContainer.getMetaValues(IndexingUtils.escapeFieldName("flattenedtaxonomies"));

			if(bOTaxos != null && !bOTaxos.isEmpty()){
				sBOTaxonomies.addAll(bOTaxos.stream().map(Meta::getValue).collect(Collectors.toList()));
			}

		}

		// Built once outside the loop and set on every job's FCS parameters.
		FCSParams.ConfiguredServerGroup configuredServerGroup = new FCSParams.ConfiguredServerGroup(sBOProject, sBOTaxonomies);

		for(final Integer acceptedFileIndex : acceptedFiles) {
			final int fileIndex = acceptedFileIndex;
			final String fileFormat = fileFormats.get(fileIndex);
			final String fileName = fileNames.get(fileIndex);
			final String versionId = MQLSelectable.selectFormat2Field(MQLSelectable.FILE_SELECTS[4], fileFormat, fileName, boRecord);
			final String versionLabel = MQLSelectable.selectFormat2Field(MQLSelectable.FILE_SELECTS[5], fileFormat, fileName, boRecord);

			final StreamVersion currentFileStreamVersion;

			// Both id and label must be non-empty to form a real version; otherwise the shared
			// default version is used.
			if(versionId != null && !versionId.isEmpty() && versionLabel != null && !versionLabel.isEmpty()){
				currentFileStreamVersion = new StreamVersion(versionId,versionLabel);
			} else {
				currentFileStreamVersion = StreamInfos.DEFAULT_VERSION;
			}

			// The select template is narrowed to this file by rewriting "format2" to
			// "format2[<format>]" and "file." to "file[<name>]."; a missing or non-numeric value
			// makes Long.valueOf throw NumberFormatException, aborting all jobs.
			final long fileSize = Long.valueOf(boRecord.getSelectData(MQLSelectable.FILE_SELECTS[2].replace("format2", "format2[" + fileFormat + "]").replace("file.", "file[" + fileName + "].")
					));
			final String fileStore = 
					boRecord.getSelectData(MQLSelectable.FILE_SELECTS[3].replace("format2", "format2[" + fileFormat + "]").replace("file.", "file[" + fileName + "]."));
			
			/* Let's try to get a BO now */
			final BusinessObject mxBO = new BusinessObject(bId);
			mxBO.open(context.getContext());
			
			// The object is opened before the try, so close in finally runs whenever open
			// succeeded, even if select or job creation throws.
			try {
				final BusinessObjectWithSelect business = mxBO.select(context.getContext(), EXPENSIVE_CONVERT_SELECTS);
				// Passes true for the flag where FileIndexingModule passes false; the result is
				// appended to the store after a semicolon.
				final String preferredLocation = StructureExpand.getPreferredLocation(conversionContext, business, fileName, fileFormat, fileStore, true, bId);
				final String fullFileStore = fileStore + ";" + preferredLocation;

				// The proxy path is "<physicalid>/<format>", while the conversion target below
				// uses "<physicalid>/<part file>".
				final BusinessObjectProxy bop = new BusinessObjectProxy(bId, fileFormat, fileName,
						bId + "/" + fileFormat
						, false, false);
				bop.setSize(fileSize);

				final FCSParams fcsParams = new FCSParams.ForXCAD(fileFormat,  fileName);
				fcsParams.setConfiguredServerGroup(configuredServerGroup);

				final ConvertJob conversionJob = createConversionJob(fullFileStore, fcsParams, bop, bId + "/" + StructureExpand.computePartFile(business, fileName, fileFormat, preferredLocation), bId);
				// The spec and status metas are added only under the new-octree option; without it
				// the job is created with no spec.
				if (context.getCrawlerConfig().derObjConfig.useNewOctrees) {
					conversionJob.spec = new ProcessingSpec.Resolved(
							new StreamInfos.Resolved(ProcessingSpec.ConversionInputFormat.CADFILE, fileFormat, fileName, currentFileStreamVersion, fileSize),
							Arrays.asList(ConvertActions.XCAD)
					);

					targetDocument.addMeta("processing_spec", conversionJob.spec.toJson());
					targetDocument.addMeta(Constants.Meta.PROCESSING_STATUS_CADFILE_XCAD, ThumbnailRepStatus.IN_WORK.toProcStatus().toString());
				}
				conversionJobs.add(conversionJob);
			} finally {
				mxBO.close(context.getContext());
			}
		}
		
		return conversionJobs;
	}
}
