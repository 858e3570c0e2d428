/*
 * Decides, per business-object record, which attached files qualify for full-text indexing, then
 * builds conversion jobs and format/file documents for them. isApplying checks each file by
 * format, extension, size, store and online location, and stores the accepted positions under the
 * object's physicalid; apply reads those positions back, so isApplying must run first for the same
 * record. Jobs built by apply build up in this instance until getConversionJobs drains them.
 * getSDCRule declares the object-to-format-to-file path that matches the arcs apply writes.
 */
package com.calnera.search.index.docbuilder.module.fileindexing;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.lanvebex.search.index.rule.StructureRule.SDCRule;
import com.calnera.search.index.docbuilder.helper.rule.ISDCRuleGenerator;
import com.exalead.cloudview.consolidationapi.PushAPITransformationHelpers;
import com.exalead.papi.helper.Document;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.Config.ConfigType;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.config.IndexedVault;
import com.calnera.search.index.config.LatticeObjectIndexedType;
import com.calnera.search.index.docbuilder.module.AbsModule;
import com.calnera.search.index.docbuilder.module.IConvertJobManager;
import com.calnera.search.index.docbuilder.module.StructureModule.PushingFilter;
import com.calnera.search.index.file.converter.ConverterFactory.ConversionType;
import com.calnera.search.index.flattening.PathElementMQL;
import com.calnera.search.index.flattening.PathElementMQL.PathElementMQLCustom;
import com.calnera.search.index.helper.ConvertJob;
import com.calnera.search.index.helper.FCSParams;
import com.calnera.search.index.helper.StructureGraph.Direction;
import com.calnera.search.index.helper.StructureGraph.DocumentType;
import com.calnera.search.index.impl.IndexingServiceXL;
import com.calnera.search.index.impl.IndexingUtils;
import com.calnera.search.index.impl.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectProxy;
import matrix.db.BusinessObjectWithSelect;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


public class FileIndexingModule extends AbsModule implements IConvertJobManager {

	/**
	 * Keyed by physicalid; each value holds positions in the record's parallel format and
	 * file-name select lists that passed every check in isApplying.
	 */
	private Map<String,ArrayList<Integer>> acceptableFileBOIndexMap = new HashMap<String,ArrayList<Integer>>();
	/**
	 * Filled by apply and handed out, then emptied, by getConversionJobs.
	 */
	private ArrayList<ConvertJob> convertJobs = new ArrayList<ConvertJob>();

	private static final Logger logger = LoggerFactory.getLogger(FileIndexingModule.class);

	/**
	 * Synchronized locations and location file path per file; these are fetched by opening the
	 * object, not from the record.
	 */
	private static StringList selectStmts = new StringList();

	static {
		selectStmts.add(StructureFileIndexing.expensivefileselects[0]);
		selectStmts.add(StructureFileIndexing.expensivefileselects[1]);
	}

	public FileIndexingModule(ISDCRuleGenerator ruleGen, ISDCGraphDescriptor graphDesc) {
		super(ruleGen, graphDesc);
	}

	@Override
	public SDCRule[] getSDCRule() throws Exception {

		// Two hops: object to format over EDGE_OBJECT_FORMAT_TXT, then format to file over
		// EDGE_FORMAT_FILE, the same edges apply adds.
		PathElementMQL[] FORMAT_PATH_RULE = new PathElementMQL[] {
				new PathElementMQLCustom(StructureFileIndexing.EDGE_OBJECT_FORMAT_TXT, Direction.NORMAL),
				new PathElementMQLCustom(StructureFileIndexing.EDGE_FORMAT_FILE, Direction.NORMAL) };

		return new SDCRule[] { _ruleGen.createRuleAddMetaAndAllParts("FileIndexing", DocumentType.BO, null,
				StructureFileIndexing.META_SDC_FILETAG, StructureFileIndexing.META_CV_FILETAG,
				FORMAT_PATH_RULE) };

	}



	@Override
	public boolean isApplying(DocumentType docType, Record rec, Map<Object, Object> context) {
		// The context maps a type name to its indexed-type settings; the cast relies on that.
		LatticeObjectIndexedType BoType = (LatticeObjectIndexedType) context.get(rec.getSelectData("type"));

		// The document-type and full-text checks come before the per-file work of the two-argument
		// overload, which also records accepted positions.
		return (docType == DocumentType.BO) && BoType.isFTSable() && isApplying(docType, rec);

	}

	@Override
	public boolean isApplying(DocumentType docType, Record rec) {

		// set as soon as at least one file of the object is accepted; all accepted indexes are collected
		boolean applying = false;

		try {
			CrawlerConfig cfg = (CrawlerConfig) Config.getInstance(_ctx, ConfigType.CrawlerConfig);
			String vaultName = rec.getSelectData("vault");
			IndexedVault vault = IndexingUtils.findVault(_ctx, cfg, vaultName);
			// Nothing is indexed when file indexing is off globally or the record's vault is not
			// configured.
			if (!cfg.doFileIndexing() || vault == null) {
				return false;
			}

			String boTypeName = rec.getSelectData("type");

			String[] filterFormatArray = _idxCtx.getFormats();

			if (filterFormatArray == null || filterFormatArray.length == 0)
				return false;

			Boolean isIndexed = vault.indexFileByBOType(_ctx, boTypeName);
			// A null answer means the vault has no setting for this type, which counts as indexed.
			boolean doFileIndexing = (isIndexed == null) ? true : isIndexed.booleanValue();
			if (!doFileIndexing)
				return false;

			StringList fileformatlist = rec.getSelectDataList(StructureFileIndexing.fileselects[0]);
			StringList fileObjectsList = rec.getSelectDataList(StructureFileIndexing.fileselects[1]);
			
			// The two lists are parallel: position i of each describes the same file.
			if (fileformatlist == null || fileObjectsList == null || fileformatlist.isEmpty() || fileObjectsList.isEmpty()) return false;
			
			for (int i = 0; i < fileformatlist.size(); i++) {

				String fformat = (String) fileformatlist.elementAt(i);

				boolean formatIndexable = false;

				// A "*" entry accepts any format, e.g. filter {"generic","*"} passes every format.
				for (int j = 0; j < filterFormatArray.length; j++) {
					if (filterFormatArray[j].equals(fformat) || "*".equals(filterFormatArray[j])) {
						formatIndexable = true;
						break;
					}
				}

				if (!formatIndexable) {
					continue;
				}

				String fobject = (String) fileObjectsList.elementAt(i);

				// The vault's per-type extensions win; the context's list is used only when the
				// vault returns null.
				String[] fileExtensionArray = vault.extensionsByBOType(_ctx, boTypeName);
				if (fileExtensionArray == null) {
					fileExtensionArray = _idxCtx.getExtensions();
				}

				if ("".equals(fobject)) {
					continue;
				}

				if (!matchExtension(fobject, fileExtensionArray)) {
					continue;
				}


				// Rewrites the generic select for one file, e.g. format "generic" and file "a.pdf"
				// turn "format2.file.size" into "format2[generic].file[a.pdf].size".
				String mql = StructureFileIndexing.fileselects[2].replace("format2", "format2[" + fformat + "]")
						.replace("file.", "file[" + fobject + "].");

				// A non-numeric or empty size throws here; the outer catch then ends the loop,
				// keeping only files accepted before this one.
				Long realFileSize = Long.valueOf(rec.getSelectData(mql));

				if (realFileSize > cfg.getMaxFileSize()) {
					continue;
				}


				String mqlStore = StructureFileIndexing.fileselects[3].replace("format2", "format2[" + fformat + "]")
						.replace("file.", "file[" + fobject + "].");

				String fileStore = rec.getSelectData(mqlStore);

				if ("".equals(fileStore)) {
					continue;
				}

				// Store names are compared ignoring case.
				if (!matchStoreName(fileStore, _idxCtx.getStores())) {
					continue;
				}

				String BOId = rec.getSelectData("physicalid");

				BusinessObject bo = new BusinessObject(BOId);

				// The object is opened only after the cheaper record-based checks have passed.
				bo.open(_ctx);
				BusinessObjectWithSelect boWithSelect = bo.select(_ctx, selectStmts);
				String preferredLocation = getPreferredLocation(boWithSelect, fobject, fformat, fileStore);
				if (preferredLocation == null || preferredLocation.isEmpty()) {
					logger.warn("File not synchronzied to any online store or location! id={}. file={}", BOId, fobject);
					continue;
				} else {
					ArrayList<Integer> matchedFileIndexList = acceptableFileBOIndexMap.get(BOId);
					if(matchedFileIndexList == null) {
						matchedFileIndexList = new ArrayList<Integer>();
						acceptableFileBOIndexMap.put(BOId, matchedFileIndexList);
					}
					// The raw position i is stored, so apply can index the same two lists with it.
					matchedFileIndexList.add(Integer.valueOf(i));
					applying = true;
				}
			}
		} catch (Exception e) {
			logger.error("Error while checking files of object for file indexing", e);
		}

		return applying;
	}

	@Override
	public PushingFilter doPush(DocumentType docType, Record rec) {
		return PushingFilter.PUSH_IN_CV;
	}


	@Override
	public void apply(DocumentType docType, Record rec, Document fcsDoc) throws Exception {
		ArrayList<String> namesForPart = new ArrayList<String>();
		ArrayList<String> mimeTypeForPart = new ArrayList<String>();
		StringList fileformatlist = rec.getSelectDataList(StructureFileIndexing.fileselects[0]);
		StringList fileObjectsList = rec.getSelectDataList(StructureFileIndexing.fileselects[1]);
		String BOId = rec.getSelectData("physicalid");
		ArrayList<Integer> matchedFileIndexList = acceptableFileBOIndexMap.get(BOId);
		CrawlerConfig cfg = (CrawlerConfig) Config.getInstance(_ctx, ConfigType.CrawlerConfig);
		for (int i = 0; i < fileformatlist.size(); i++) {
			// i is boxed to Integer, matching the stored values.
			if(matchedFileIndexList.contains(i)) {
				String fformat = (String) fileformatlist.elementAt(i);
				String fobject = (String) fileObjectsList.elementAt(i);
				
				String mql = StructureFileIndexing.fileselects[2].replace("format2", "format2[" + fformat + "]")
						.replace("file.", "file[" + fobject + "].");
		
				Long realFileSize = Long.valueOf(rec.getSelectData(mql));
				
				String mqlStore = StructureFileIndexing.fileselects[3].replace("format2", "format2[" + fformat + "]")
						.replace("file.", "file[" + fobject + "].");
		
				String fileStore = rec.getSelectData(mqlStore);
		
				BusinessObject bo = new BusinessObject(BOId);
		
				bo.open(_ctx);
				BusinessObjectWithSelect boWithSelect = bo.select(_ctx, selectStmts);
		
				String location = getPreferredLocation(boWithSelect, fobject, fformat, fileStore);
		
				// The conversion key joins store and location with ";", e.g. "STORE1;LOC1".
				String storeNamePreferedLocationKey = fileStore + ";" + location;
		
				BusinessObjectProxy boProxy = new BusinessObjectProxy(BOId, fformat, fobject, BOId + "/" + fformat,
						false, false);
				boProxy.setSize(realFileSize.longValue());
		
				// The same per-file rewrite is applied, also narrowing locationfile to the chosen
				// location.
				String fileURL = boWithSelect
						.getSelectData(StructureFileIndexing.expensivefileselects[1]
								.replace("format2", "format2[" + fformat + "]").replace("file.", "file[" + fobject + "].")
								.replace("locationfile", "locationfile[" + location + "]"));
		
			
				
				// Display-name derivation, e.g. URL ".../abc123.tmp" and file "report.pdf": the
				// tail "/abc123.tmp" has a dot, so its stem "/abc123" gets ".pdf", and the leading
				// slash is stripped, giving "abc123.pdf". With no slash the whole URL is used.
				int pos = fileURL.lastIndexOf('/');
				if(pos == -1) {
					pos = 0;
				}
				int dotPos = fobject.lastIndexOf('.');
				String truncStr = (dotPos != -1) ? fobject.substring(dotPos) : "";
				String diplyStr = fileURL.substring(pos);
				if (diplyStr.indexOf('.') != -1) {
					String subStr = diplyStr.substring(0, diplyStr.indexOf('.'));
					subStr = subStr + truncStr;
		
		
					truncStr = subStr;
		
				} else {
					// When the URL tail has no dot, the name is only a dot followed by the file's
					// extension.
					truncStr = "." + truncStr;
				}
		
				if (truncStr.startsWith("/"))
					truncStr = truncStr.substring(1);
		
		
		
				namesForPart.add(truncStr);
				mimeTypeForPart.add(fformat);
		
				FCSParams fcsParams = new FCSParams(ConversionType.FILE, fformat, null);
		
				// The conversion job's URI is physicalid, a slash and the display name.
				String docURI = BOId + "/" + truncStr;
				this.convertJobs.add(this.createConversionJob(storeNamePreferedLocationKey, fcsParams, boProxy, docURI, BOId));
		
			
				// Each matched file adds the push server directive and start-index meta again on
				// the same document.
				fcsDoc.addCustomDirective("pushserver_urls", IndexingServiceXL.makeIndexingService(cfg).getServerSpec("default"));
				fcsDoc.addMeta(StructureFileIndexing.META_CV_FILETAG, "STARTINDEX");
		
			}
		}

		// Format and file documents are written only when at least one file produced a conversion
		// job.
		if (!namesForPart.isEmpty()) {

			String boFile = BOId + _tenant;

			// Removes the object's earlier format document before the per-file documents are
			// recreated.
			PushAPITransformationHelpers.deleteDocument(fcsDoc, _graphDesc.createURI(DocumentType.FORMAT, BOId, _tenant));

			if (namesForPart == null || mimeTypeForPart == null || namesForPart.size() != mimeTypeForPart.size()
					|| namesForPart.size() == 0) {
				return;
			}

			for (int i = 0; i < namesForPart.size(); i++) {

				// Part id is physicalid plus tenant, format and display name, colon-separated,
				// e.g. "ID1T1:generic:abc123.pdf"; it keys both the format and the file document.
				String part_id = boFile + ':' + mimeTypeForPart.get(i) + ':' + namesForPart.get(i);

				String formatDocURI = _graphDesc.createURI(DocumentType.FORMAT, part_id, "");
				String fileDocURI = _graphDesc.createURI(DocumentType.FILE, part_id, "");

				// For each part: create the format document, link the current object to it, then
				// link it to its file document.
				PushAPITransformationHelpers.createDocument(fcsDoc, formatDocURI,
						_graphDesc.createNodeType(DocumentType.FORMAT));

				PushAPITransformationHelpers.addArcTo(fcsDoc, StructureFileIndexing.EDGE_OBJECT_FORMAT_TXT,
						formatDocURI);

				PushAPITransformationHelpers.addArcTo(fcsDoc, StructureFileIndexing.EDGE_FORMAT_FILE, formatDocURI,
						fileDocURI);

			}

		}
	}

	@Override
	public String getModuleName() {
		return "File indexing";
	}

	/**
	 * A single "*" entry accepts every name; otherwise the text after the last dot is uppercased
	 * and compared exactly, so the list must hold uppercase extensions without dots, e.g.
	 * "Report.pdf" gives "PDF". Names without a dot, or ending in one, never match; a "*" mixed
	 * with other entries is not a wildcard.
	 */
	private boolean matchExtension(Object fileName, String[] extensions) {
		if (extensions.length == 1 && "*".equals(extensions[0])) {
			return true;
		} else {
			String f = ((String) fileName).toUpperCase();
			if (f.lastIndexOf('.') != -1) {
				String ext = f.substring(f.lastIndexOf('.'));
				if (ext.length() > 1) {
					ext = ext.replace(".", "");

					for (int i = 0; i < extensions.length; i++) {
						if (ext.equals(extensions[i])) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * The preferred-location map is keyed by store name; a store with no entry never matches.
	 */
	private boolean isPreferredLocation(HashMap<?, ?> prefferedLocations, String storeName, String location) {
		String preferredLocationForStore = (String) prefferedLocations.get((storeName));
		return preferredLocationForStore != null && preferredLocationForStore.equals(location);
	}

	private boolean matchStoreName(String fileStore, String[] storeNames) {
		for (int i = 0; i < storeNames.length; i++) {
			if (fileStore.equalsIgnoreCase(storeNames[i]))
				return true;
		}
		return false;
	}

	private boolean isOffLineStoreLocation(Set<String> offLineStoreLocations, String location) {
		if (offLineStoreLocations.contains(location))
			return true;
		return false;
	}

	/**
	 * Takes the file's synchronized locations, drops inactive ones, and returns the store's
	 * preferred location if it is among them, else the first remaining candidate, else "". An
	 * empty result makes isApplying skip the file.
	 */
	private String getPreferredLocation(BusinessObjectWithSelect boWithSelect, String fobject, String fformat,
			String fileStore) {
		String location = "";

		StringList sl = boWithSelect.getSelectDataList(StructureFileIndexing.expensivefileselects[0]
				.replace("format2", "format2[" + fformat + "]").replace("file.", "file[" + fobject + "]."));

		List<String> locationCandidates = new ArrayList<>();

		for (int i = 0; i < sl.size(); i++) {
			if (!isOffLineStoreLocation(_idxCtx.getInactiveStoresLocations(), (String) sl.elementAt(i))) {
				locationCandidates.add((String) sl.elementAt(i));
			}
		}

		for (String loc : locationCandidates) {
			if (isPreferredLocation(_idxCtx.getPreferredLocations(), fileStore, loc)) {
				location = loc;
				break;
			}
		}

		if (location.isEmpty()) {
			if (locationCandidates.size() > 0) {
				location = locationCandidates.get(0);
			} else if (isOffLineStoreLocation(_idxCtx.getInactiveStoresLocations(), fileStore)) {
				location = "";
			}
		}

		return location;
	}


	@Override
	public ConvertJob createConversionJob(String convKey, FCSParams fcsParams, BusinessObjectProxy boProxy, String docURI, String parentDocURI) {
		return new ConvertJob(convKey, fcsParams, boProxy, docURI, parentDocURI);
	}

	@Override
	public ArrayList<ConvertJob> getConversionJobs() {
		// Returns a copy and clears the list, so each job is handed out once.
		ArrayList<ConvertJob> convJobs = new ArrayList<ConvertJob>();
		convJobs.addAll(this.convertJobs);
		this.convertJobs.clear();
		return convJobs;
	}
}
