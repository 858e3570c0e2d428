/*
 * Decides whether a business object's files should be content-indexed, then produces
 * document-to-PDF conversion jobs and graph links for them. isApplying screens records by
 * configuration, push state, type and interfaces. listIndexableFiles filters the record's files by
 * type rules, maximum size, file store and a non-empty preferred location. Both computeConvertJobs
 * and apply call listIndexableFiles separately, so the filtering and the per-file opening of the
 * business object happen twice. computeConvertJobs turns each kept file into a conversion job.
 * apply adds a format node per file and arcs from the document through it to a file URI.
 * IndexableFile carries the resolved per-file values between these steps.
 */
package com.calnera.search.indexing.module.fileindexing;

import com.lanvebex.derived_object.FCSParams;
import com.lanvebex.derived_object.ProcessingSpec;
import com.lanvebex.derived_object.StreamInfos;
import com.lanvebex.derived_object.StreamVersion;
import com.lanvebex.search.Constants;
import com.lanvebex.search.index.resource.IndexingResourceConstants;
import com.lanvebex.thbbuilderclient.status.ConvertActions;
import com.lanvebex.thbbuilderclient.status.ThumbnailRepStatus;
import com.exalead.cloudview.consolidationapi.PushAPITransformationHelpers;
import com.exalead.papi.helper.Document;
import com.exalead.papi.helper.Meta;
import com.exalead.papi.helper.MetaContainer;
import com.calnera.search.Log;
import com.calnera.search.index.helper.ConvertJob;
import com.calnera.search.index.helper.MQLSelectable;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.impl.IndexingContextXL;
import com.calnera.search.index.impl.IndexingUtils;
import com.calnera.search.indexing.module.AbstractIndexingModule;
import com.calnera.search.indexing.module.VaultIndexingContext;
import com.calnera.search.indexing.module.expand.StructureExpand;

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

public class FileIndexingModule extends AbstractIndexingModule {
	
	/**
	 * Adds "type" to the structure-links selects because isApplying and listIndexableFiles both
	 * read it.
	 */
	private static final Set<String> SELECT_DEPENDENCIES;
	static {
		Set<String> selectDependencies = new HashSet<>();
		
		selectDependencies.add("type");
		selectDependencies.add("physicalid");
		selectDependencies.addAll(Arrays.asList(MQLSelectable.FILE_SELECTS));
		
		SELECT_DEPENDENCIES = Collections.unmodifiableSet(selectDependencies);
	}
	
	private static StringList EXPENSIVE_CONVERT_SELECTS = new StringList();
	static {
		EXPENSIVE_CONVERT_SELECTS.add(MQLSelectable.EXPENSIVE_FILE_SELECTS[0]);
		EXPENSIVE_CONVERT_SELECTS.add(MQLSelectable.EXPENSIVE_FILE_SELECTS[1]);
	}

	@Override
	public String getModuleName() {
		return FileIndexingModule.class.getSimpleName();
	}

	@Override
	public String getSDCCode() {
		return IndexingResourceConstants.SDCCode.FILE_INDEXING.getCode();
	}

	@Override
	public Set<String> getSelectDependencies() {
		return SELECT_DEPENDENCIES;
	}

	@Override
	public boolean isApplying(final VaultIndexingContext context, final com.calnera.search.index.impl.Record record, final boolean isRecordPushedInIndex) {
		// Checks run cheapest first, and unlike StructureLinksModule the record must also be
		// pushed into the index.
		if (!context.getCrawlerConfig().doFileIndexing()) {
			return false;
		} else if (record.getDocumentType() != StructureGraph.DocumentType.BO) {
			return false;
		} else if (!isRecordPushedInIndex) {
			return false;
		}
		
		final String boType = record.getSelectData("type");
		
		// A record without a type cannot be checked against the per-type rules, so it is excluded.
		if ((boType == null) || (boType.isEmpty())) {
			return false;
		}
		
		// A database error during the type check is logged and treated as "does not apply" instead
		// of propagating.
		try {
			if (!context.canIndexFileForType(boType)) {
				return false;
			}	
		} catch (MatrixException e) {
			Log.OLOGGER.error(Log.getTenantMarker(context.getContext()), "An error happened while checking BO type '" + boType + "' indexing status");
			return false;
		}
		
		// Any interface named ItfDriveFileIteration excludes the record; a null interface list
		// excludes nothing.
		final StringList interfaceList = record.getSelectDataList("interface");
		final String[] interfaceNameArray = (interfaceList != null) ? interfaceList.toStringArray() : null;
		
		if (interfaceNameArray != null) {
			for (final String interfaceName : interfaceNameArray) {
				if ((interfaceName != null) && ("ItfDriveFileIteration".equals(interfaceName))) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	@Override
	public List<ConvertJob> computeConvertJobs(VaultIndexingContext context, com.calnera.search.index.impl.Record boRecord, Document targetDocument) throws Exception {
		// Recomputed here rather than shared with apply, so each call repeats the database opens.
		final List<IndexableFile> indexableFiles = listIndexableFiles(context, boRecord);
		
		if(indexableFiles.size() > 0) {
			final List<ConvertJob> conversionJobs = new ArrayList<>();
			final String bId = boRecord.getSelectData("physicalid");
			final String sBOProject = boRecord.getSelectData("project");
			final List<String> sBOTaxonomies = new ArrayList<>();
			final MetaContainer metaContainer = targetDocument.getMetaContainer();

			if(metaContainer != null){
				Collection<Meta> bOTaxos = metaContainer.getMetaValues(IndexingUtils.escapeFieldName("flattenedtaxonomies"));

				if(bOTaxos != null && !bOTaxos.isEmpty()){
					sBOTaxonomies.addAll(bOTaxos.stream().map(Meta::getValue).collect(Collectors.toList()));
				}

			}

			// One server group from project and taxonomies, shared by all jobs of this record.
			final FCSParams.ConfiguredServerGroup configuredServerGroup = new FCSParams.ConfiguredServerGroup(sBOProject, sBOTaxonomies);

			for(final IndexableFile indexableFile : indexableFiles) {
				// Store and preferred location are joined as "store;location".
				final String fullFileStore = indexableFile.getFileStore() + ";" + indexableFile.getFilePreferredLocation();
				final BusinessObjectProxy bop = new BusinessObjectProxy(bId, indexableFile.getFileFormat(), indexableFile.getFileName(),
						bId + "/" + indexableFile.getFileFormat()
						, false, false);
				bop.setSize(indexableFile.getFileSize());

				// Document FCS parameters, in contrast to the XCAD ones used for structure links.
				final FCSParams fcsParams = new FCSParams.ForDocuments(indexableFile.getFileFormat(),  indexableFile.getFileName());
				fcsParams.setConfiguredServerGroup(configuredServerGroup);
				ConvertJob conversionJob = createConversionJob(fullFileStore, fcsParams, bop, bId + "/" + indexableFile.getPartFileName(), bId);

				// Under new octrees each job gets a FILE input spec with the DOCPDF action, and
				// the document is marked in work for that status.
				if (context.getCrawlerConfig().derObjConfig.useNewOctrees) {
					conversionJob.spec = new ProcessingSpec.Resolved(
							new StreamInfos.Resolved(ProcessingSpec.ConversionInputFormat.FILE, indexableFile.getFileFormat(), indexableFile.getFileName(), indexableFile.getFileVersion(), indexableFile.getFileSize()),
							Arrays.asList(ConvertActions.DOCPDF)
					);

					targetDocument.addMeta("processing_spec", conversionJob.spec.toJson());
					targetDocument.addMeta(Constants.Meta.PROCESSING_STATUS_FILE_DOCPDF, ThumbnailRepStatus.IN_WORK.toProcStatus().toString());
				}

				conversionJobs.add(conversionJob);
			}
			
			return conversionJobs;
		} else {
			return Collections.emptyList();
		}
	}
	
	@Override
	public void apply(VaultIndexingContext context, com.calnera.search.index.impl.Record boRecord, Document targetDocument) throws Exception {
		final List<IndexableFile> indexableFiles = listIndexableFiles(context, boRecord);
		
		if(indexableFiles.size() > 0) {
			// The STARTINDEX marker is added once per document, only when at least one file
			// qualifies.
			targetDocument.addMeta("mxfileinfo", "STARTINDEX");
			
			// Physical id and tenant are concatenated with no separator.
			final String poiRecordName = boRecord.getSelectData("physicalid") + context.getTenant();
			
			for(final IndexableFile indexableFile : indexableFiles) {
				// For physicalid P1, tenant T, format generic and part f.txt this gives
				// "P1T:generic:f.txt", from which both the file and format URIs are derived.
				final String fileIndexingBoPoiName = poiRecordName + ":" + indexableFile.getFileFormat() + ":" + indexableFile.getPartFileName();
				final String mxFileURI = createURI(context, StructureGraph.DocumentType.FILE, fileIndexingBoPoiName);
				final String mxFormatURI = createURI(context, StructureGraph.DocumentType.FORMAT, fileIndexingBoPoiName);
				
				// The format node is created first, then linked from the target document and
				// pointed at the file URI.
				PushAPITransformationHelpers.createDocument(targetDocument, mxFormatURI, context.getGraphDescriptor().createNodeType(StructureGraph.DocumentType.FORMAT));
				
				PushAPITransformationHelpers.addArcTo(targetDocument, "eno:format:txt", mxFormatURI);
				PushAPITransformationHelpers.addArcTo(targetDocument, "eno:file", mxFormatURI, mxFileURI);
			}
		}
	}
	
	/**
	 * List the document associated to a BO that satisfy the crawler configuration
	 * @param context The VaultIndexingContext used to determine which files to indexed
	 * @param boRecord The Record containing the queried BO
	 * @return A List of IndexableFile compliant with the VaultIndexingContext
	 * @throws MatrixException if an error occurred while using some data queried back from database
	 */
	private static final List<IndexableFile> listIndexableFiles(final VaultIndexingContext context, final com.calnera.search.index.impl.Record boRecord) throws MatrixException {
		// The indexing context is obtained before the empty check, so it is required even for
		// records without files.
		final IndexingContextXL conversionContext = assertIndexingContextAvailableAndGet(context);
		final StringList fileFormats = boRecord.getSelectDataList(MQLSelectable.FILE_SELECTS[0]);
		final StringList fileNames = boRecord.getSelectDataList(MQLSelectable.FILE_SELECTS[1]);

		if(fileNames == null || fileFormats == null || fileNames.isEmpty() || fileFormats.isEmpty()) {
			return Collections.emptyList();
		}

		final String bId = boRecord.getSelectData("physicalid");
		final String bType = boRecord.getSelectData("type");
		final List<IndexableFile> indexableDocumentList = new ArrayList<>();

		// Iterates by the formats list and reads names by the same index, so the names list must
		// be at least as long or get throws IndexOutOfBoundsException.
		for(int fileIndex = 0; fileIndex < fileFormats.size(); fileIndex++) {
			final String fileFormat = fileFormats.get(fileIndex);
			final String fileName = fileNames.get(fileIndex);
			// The version is resolved for every file, including those filtered out below.
			final String versionId = MQLSelectable.selectFormat2Field(MQLSelectable.FILE_SELECTS[4], fileFormat, fileName, boRecord);
			final String versionLabel = MQLSelectable.selectFormat2Field(MQLSelectable.FILE_SELECTS[5], fileFormat, fileName, boRecord);

			final StreamVersion currentFileStreamVersion;

			if(versionId != null && !versionId.isEmpty() && versionLabel != null && !versionLabel.isEmpty()){
				currentFileStreamVersion = new StreamVersion(versionId,versionLabel);
			} else {
				currentFileStreamVersion = StreamInfos.DEFAULT_VERSION;
			}
				
			if(context.isIndexableFileForType(bType, fileName, fileFormat)) {
				final long fileSize = StructureExpand.computeFilesize(boRecord, fileFormat, fileName);
				final long maximumConvertableByteSize = context.getCrawlerConfig().getMaxFileSize();

				// Only strictly larger files are dropped: with a maximum of 100, size 100 is kept
				// and 101 is skipped with a warning.
				if (fileSize > maximumConvertableByteSize) {
						Log.BLOGGER.warn(Log.getTenantMarker(context.getContext()), "Ignoring file indexation for file: {} with file size: {} associated with physicalid: {}; tenant: {}. File size is greater than the crawler supported default max file size: {}. Max file size can be increased by setting <MAXFILE size=\"\" /> in config.xml",
								fileName, fileSize, bId, context.getTenant(), maximumConvertableByteSize);
					continue;
				}
		
				final String fileStore = StructureExpand.computeFileStore(boRecord, fileFormat, fileName);
				
				// The business object is opened only for files passing the type, size and store
				// checks, once per such file.
				if(context.isIndexableFileStore(fileStore)) {
					/* Let's try to get a BO now */
					final BusinessObject mxBO = new BusinessObject(bId);
					mxBO.open(context.getContext());
					
					try {
						final BusinessObjectWithSelect business = mxBO.select(context.getContext(), EXPENSIVE_CONVERT_SELECTS);
						final String preferredLocation;
						
						// Failures resolving the location are rewrapped as MatrixException to fit
						// the method's throws clause.
						try {
							preferredLocation = StructureExpand.getPreferredLocation(conversionContext, business, fileName, fileFormat, fileStore, false, bId);
							
							// A null or empty location drops the file silently; continue still
							// runs the finally block, so the object is closed.
							if((preferredLocation == null) || (preferredLocation.isEmpty())) {
								continue;
							}
						} catch (final Exception e) {
							throw new MatrixException(e);
						}
						
						// The part file name later forms both the conversion target path and the
						// node names in apply.
						final String partFileName = StructureExpand.computePartFile(business, fileName, fileFormat, preferredLocation);
						
						indexableDocumentList.add(new IndexableFile(fileName, fileFormat, currentFileStreamVersion, fileSize, fileStore, preferredLocation, partFileName));
					} finally {
						mxBO.close(context.getContext());
					}
				}
			}
		}

		return indexableDocumentList;
	}
	
	/**
	 * Immutable holder of one qualifying file's resolved values, built only by listIndexableFiles.
	 */
	private static final class IndexableFile {
		private final String fileName;
		private final String fileFormat;
		private final StreamVersion fileVersion;
		private final long fileSize;
		private final String fileStore;
		private final String filePreferredLocation;
		private final String filePartName;
		
		public IndexableFile(final String fileName, final String fileFormat, final StreamVersion fileVersion, final long fileSize, final String fileStore, final String filePreferredLocation,
				final String filePartName) {
			super();
			this.fileName = fileName;
			this.fileFormat = fileFormat;
			this.fileSize = fileSize;
			this.fileStore = fileStore;
			this.filePreferredLocation = filePreferredLocation;
			this.filePartName = filePartName;
			this.fileVersion = fileVersion;
		}
		
		public String getFileName() {
			return fileName;
		}
		
		public String getFileFormat() {
			return fileFormat;
		}

		public StreamVersion getFileVersion() {
			return fileVersion;
		}
		
		public long getFileSize() {
			return fileSize;
		}
		
		public String getPartFileName() {
			return filePartName;
		}
		
		public String getFileStore() {
			return fileStore;
		}
		
		public String getFilePreferredLocation() {
			return filePreferredLocation;
		}
	}
}
