/*
 * Turns a 3D representation business object into a conversion job that builds an octree from its
 * CGR file, and links the indexed document to the resulting octree document. isApplying filters
 * records on a tenant environment switch, the REP expand type, two crawler flags and a CGR entry
 * in the stream descriptors. apply then re-reads the same selects, resolves the file size, store
 * and an online location, and queues a ConvertJob. Queued jobs stay in this instance's list until
 * getConversionJobs drains it, so each job is handed out once.
 */
package com.calnera.search.index.docbuilder.module.expand;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.lanvebex.search.index.rule.StructureRule;
import com.calnera.search.index.docbuilder.helper.rule.ISDCRuleGenerator;
import com.exalead.cloudview.consolidationapi.PushAPITransformationHelpers;
import com.exalead.papi.helper.Document;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.docbuilder.module.IConvertJobManager;
import com.calnera.search.index.docbuilder.module.StructureModule;
import com.calnera.search.index.docbuilder.module.format.StructureFormat;
import com.calnera.search.index.file.converter.ConverterFactory;
import com.calnera.search.index.flattening.PathElementMQL;
import com.calnera.search.index.helper.ConvertJob;
import com.calnera.search.index.helper.FCSParams;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.impl.IndexingServiceXL;
import com.calnera.search.index.impl.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectProxy;
import matrix.db.BusinessObjectWithSelect;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OctreeModule extends BasicExpandModule implements IConvertJobManager {
  private static final Logger logger = LoggerFactory.getLogger(OctreeModule.class);

  /**
   * Jobs queued by apply across records, emptied by each getConversionJobs call.
   */
  private ArrayList<ConvertJob> convertJobs = new ArrayList<>();

  /**
   * Holds the generic synchronized and locationfile selects, run on the opened object in apply;
   * the result is then read with keys expanded for the specific format and file.
   */
  static private StringList selectStmts = new StringList();

  static {
    selectStmts.add(StructureExpand.expensivefileselects[0]);
    selectStmts.add(StructureExpand.expensivefileselects[1]);
  }

  public OctreeModule(ISDCRuleGenerator ruleGen, ISDCGraphDescriptor graphDesc) {
    super(ruleGen, graphDesc);
  }

  @Override
  public StructureRule.SDCRule[] getSDCRule() throws Exception {
    // A single rule: from LPAbstract3DRepReference BO documents it follows the octree edge
    // forward, the same edge name apply writes as an arc; the typecode name is passed for both
    // meta arguments.
    StructureRule.SDCRule[] returnValue = new StructureRule.SDCRule[1];
    PathElementMQL[] pathToCV = {
      new PathElementMQL.PathElementMQLCustom(StructureExpand.EDGE_REP_OCTREE, StructureGraph.Direction.NORMAL),
    };

    returnValue[0] =
        _ruleGen.createRuleAddMetaAndAllParts(
            "Octree",
            StructureGraph.DocumentType.BO,
            StructureExpand.TYPE_BO_REPREF,
            StructureExpand.META_CV_TYPECODE,
            StructureExpand.META_CV_TYPECODE,
            pathToCV);

    return returnValue;
  }

  @Override
  public boolean isApplying(StructureGraph.DocumentType documentType, Record record) {
    try {

      // On a tenant context the module is off unless ENABLE_OCTREE_CLOUD is exactly "1"; an unset
      // variable or any other value, such as "true", returns false.
      if (_ctx.isTenant()) {
        String enable_octree_cloud = System.getenv("ENABLE_OCTREE_CLOUD");
        if (enable_octree_cloud == null || enable_octree_cloud.contentEquals("1") == false)
          return false;
      }

      StructureExpand.ExpandType expand = computeExpandType(documentType, record);
      // Only representation records get an octree; REF, INST and the other expand types are
      // skipped.
      if (expand != StructureExpand.ExpandType.REP) return false;

      CrawlerConfig crawlerConfig = (CrawlerConfig) Config.getInstance(_ctx, Config.ConfigType.CrawlerConfig);
      if (!crawlerConfig.isDoOctree()) return false;

      if (!crawlerConfig.doFileIndexing()) return false; // use the same flag as files indexing

      // These checks mirror the guards at the top of apply, which throws instead of returning
      // false, so apply is expected only after isApplying returned true.
      final String streamDesctiptorData = record.getSelectData(StructureExpand.SELECT_SD);
      String phyid = record.getSelectData("physicalid");
      if (streamDesctiptorData == null || streamDesctiptorData.isEmpty() || phyid == null || phyid.isEmpty()) return false;

      StructureFormat.FileDesc cgrfd = StructureFormat.getCgrFileDesc(phyid, streamDesctiptorData);
      if (null == cgrfd)
        return false; // Won't do anything if the CGR (_mxFormat.name & value) is not found in the SD

      return true;
    } catch (Exception e) {
      // Any failure, including a config lookup error, is logged at info level and treated as not
      // applying.
      logger.info("isApplying failed : " + e.getMessage());
    }

    return false;
  }

  @Override
  public void apply(StructureGraph.DocumentType documentType, Record record, Document document) throws Exception {
    // collect SD infos & attributes for scale
    String streamDesctiptorData = record.getSelectData(StructureExpand.SELECT_SD);
    String phyid = record.getSelectData("physicalid");

    if (streamDesctiptorData == null || streamDesctiptorData.isEmpty() || phyid == null || phyid.isEmpty())
      throw new Exception("should never end up here phyid:" + (phyid == null ? "null" : phyid));

    // Get the CGR (_mxFormat.name & value) from the SD that corresponds to the CAD bin
    StructureFormat.FileDesc cgrFileDesc = StructureFormat.getCgrFileDesc(phyid, streamDesctiptorData);
    if (null == cgrFileDesc) {
      throw new Exception("should never end up here (2) phyid:" + phyid);
    }
    String mxFormatValue = cgrFileDesc._mxFormat;
    String mxFormatName = cgrFileDesc._mxFileName;

    if (null == mxFormatValue || mxFormatValue.isEmpty()) {
      throw new Exception("Empty/null format phyid:" + phyid);
    }

    if (null == mxFormatName || mxFormatName.isEmpty()) {
      throw new Exception("Empty/null filename phyid:" + phyid);
    }

    // We also collect the location & size of the CGR.
    String format2Size = StructureExpand.fileselects[2].replace("format2", "format2[" + mxFormatValue + "]").replace("file.", "file[" + mxFormatName + "].");
    String sizeData = record.getSelectData(format2Size);
    // Long.valueOf throws NumberFormatException when the size select is missing or not numeric,
    // which aborts apply before any job is queued.
    long lSize = Long.valueOf(sizeData).longValue();

    String format2Store = StructureExpand.fileselects[3].replace("format2", "format2[" + mxFormatValue + "]").replace("file.", "file[" + mxFormatName + "].");
    String location = record.getSelectData(format2Store);

    BusinessObject bo = new BusinessObject(phyid); // TODO : perf
    bo.open(_ctx);

    // Get the best location
    BusinessObjectWithSelect resultSelect = bo.select(_ctx, selectStmts);
    String preferedLoc = getPreferredLocation(resultSelect, mxFormatName, mxFormatValue, location);
    // The crawl failed if there is no file on the store or on a preferred location
    if (null == preferedLoc || preferedLoc.isEmpty()) {
      throw new Exception("File not synchronzied to any online store or location! physicalid=" + phyid + " file=" + mxFormatName);
    }
    // The post URL carries the store and the chosen location joined by ';', for example
    // "STORE;LOC1".
    String postUrl = location + ";" + preferedLoc;

    BusinessObjectProxy boProxy = new BusinessObjectProxy(phyid, mxFormatValue, mxFormatName, phyid + "/" + mxFormatValue, false, false);
    boProxy.setSize(Long.valueOf(lSize));

    String preferedLocationSelect = StructureExpand.expensivefileselects[1].replace("format2", "format2[" + mxFormatValue + "]").replace("file.", "file[" + mxFormatName + "].").replace("locationfile", "locationfile[" + preferedLoc + "]");
    String locationPart = resultSelect.getSelectData(preferedLocationSelect);
    // Keeps the text from the last '/' inclusive, or the whole string when there is none;
    // "dir/x123.tmp" gives "/x123.tmp".
    int ix = locationPart.lastIndexOf('/');
    if (ix == -1) {
      ix = 0;
    }
    locationPart = locationPart.substring(ix);

    // If locationPart has an extension, replace it with the file name's extension.
    if (locationPart.indexOf('.') != -1) {
      // Get extension from name
      String locationExt = mxFormatName.substring(mxFormatName.lastIndexOf('.'));
      // Part name without its extension
      String locationNoExt = locationPart.substring(0, locationPart.indexOf('.'));
      // The location part is cut at its first dot and the file name's last extension is appended:
      // "/x123.tmp" with name "part.cgr" becomes "/x123.cgr".
      locationPart = locationNoExt + locationExt;
    }

    // Drops the separator kept by the substring above, so the target name becomes phyid +
    // "/x123.cgr" without a double slash.
    if (locationPart.startsWith("/")) locationPart = locationPart.substring(1);

    String vscale = record.getSelectData(StructureExpand.SELECT_VSCALE);
    // A missing or empty V_Scale attribute falls back to the default scale.
    if (vscale == null || vscale.isEmpty()) vscale = StructureExpand.DEFAULT_VSCALE_VALUE;

    FCSParams params = new FCSParams(ConverterFactory.ConversionType.OCTREE, null, vscale);

    // the job is stored here and handed out through getConversionJobs
    ConvertJob job = createConversionJob(postUrl, params, boProxy, phyid + "/" + locationPart, phyid);
    // Nothing is converted here; the job waits in convertJobs until the job manager drains it.
    convertJobs.add(job);

    // Each applying document gets the "default" server spec as its pushserver_urls directive,
    // taken from an indexing service built for the crawler config.
    document.addCustomDirective(
        "pushserver_urls", IndexingServiceXL.makeIndexingService((CrawlerConfig) Config.getInstance(_ctx, Config.ConfigType.CrawlerConfig)).getServerSpec("default"));

    // Add arc REP - octree
    PushAPITransformationHelpers.addArcTo(document, StructureExpand.EDGE_REP_OCTREE, _graphDesc.createURI(StructureGraph.DocumentType.OCTREE, phyid, _tenant));
  }

  @Override
  public String getModuleName() {
    return "Octree";
  }

  @Override
  public StructureModule.PushingFilter doPush(StructureGraph.DocumentType documentType, Record record) {
    return StructureModule.PushingFilter.PUSH_IN_CV;
  }

  /**
   * Drops locations found in the inactive set, then returns the first active one mapped as
   * preferred for the file's store, else the first active one, else an empty string, which makes
   * apply throw. Example: locations [A, B] with A inactive and preferred map {STORE: B} gives B.
   */
  private String getPreferredLocation(BusinessObjectWithSelect resultSelect, String mxFormatName, String mxFormatValue, String location) {
    String preferedLoc = "";

    final String selectLocations =
        StructureExpand.expensivefileselects[0].replace("format2", "format2[" + mxFormatValue + "]").replace("file.", "file[" + mxFormatName + "].");
    final StringList resultsLocations = resultSelect.getSelectDataList(selectLocations);
    final List<String> activeLocations = new ArrayList<String>();
    // Filter offline locations
    for (int i = 0; i < resultsLocations.size(); i++) {
      if (!isOffLineStoreLocation(_idxCtx.getInactiveStoresLocations(), (String) resultsLocations.elementAt(i))) activeLocations.add((String) resultsLocations.elementAt(i));
    }
    // Then try to retreive preferred location if it is synchronized.
    for (String loc : activeLocations) {
      if (isPreferredLocation(_idxCtx.getPreferredLocations(), location, loc)) {
        preferedLoc = loc;
        break;
      }
    }
    if (preferedLoc.isEmpty()) {
      // If the preferred location is not present, we select the first non offline store location
      if (activeLocations.size() > 0) {
        preferedLoc = activeLocations.get(0);
        // Otherwise no location is available.
      } else if (isOffLineStoreLocation(_idxCtx.getInactiveStoresLocations(), location)) {
        preferedLoc = "";
      }
    }
    return preferedLoc;
  }

  /**
   * True only when the map has an entry for the store and its value equals the candidate; a store
   * with no entry never matches.
   */
  private boolean isPreferredLocation(HashMap<?, ?> preferredLocations, String location, String matrixLocation) {
    final String preferredLocForDefaultMatrix = (String) preferredLocations.get(location);
    return preferredLocForDefaultMatrix != null && preferredLocForDefaultMatrix.equals(matrixLocation);
  }

  private boolean isOffLineStoreLocation(Set<String> inactiveStoresLocations, String scanedLocation) {
    if (inactiveStoresLocations.contains(scanedLocation)) return true;
    return false;
  }

  @Override
  public ConvertJob createConversionJob(String postUrl, FCSParams fcsParam, BusinessObjectProxy boProxy, String targetName, String phyid) {
    return new ConvertJob(postUrl, fcsParam, boProxy, targetName, phyid);
  }

  @Override
   public ArrayList<ConvertJob> getConversionJobs() {
    // Copies and then clears, so each queued job is returned by exactly one call; a second call
    // with no apply in between returns an empty list.
    ArrayList<ConvertJob> returnValue = new ArrayList<>();
    returnValue.addAll(convertJobs);
    convertJobs.clear();

    return returnValue;
  }
}
