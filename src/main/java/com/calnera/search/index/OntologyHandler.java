/*
 * Prepares the platform for topic categorization through the MAMI admin client. It keeps a local
 * copy of the data model list and makes sure the "sxiclass" class exists. When the data model
 * config asks for an ontology, it adds a topic prefix handler and an "interests" facet to the
 * search logic, ontology and annotation processors to the analysis pipeline, and semantic
 * resources to the resource manager. After each stage, applyModel pushes the locally held data
 * model list back to the server. Resource files are looked up under the data directory read from
 * the deployment status before any stage runs.
 */
package com.calnera.search.index;

import com.exalead.cloudview.mami.client.MAMIClient;
import com.exalead.datamodel.v10.DataModel;
import com.exalead.datamodel.v10.DataModelClass;
import com.exalead.datamodel.v10.DataModelList;
import com.exalead.datamodel.v10.SetDataModelList;
import com.exalead.indexing.analysis.v10.AnalysisConfigList;
import com.exalead.indexing.analysis.v10.AnalysisPipeline;
import com.exalead.indexing.analysis.v10.AnnotationManager;
import com.exalead.indexing.analysis.v10.AnnotationMapping;
import com.exalead.indexing.analysis.v10.SetAnalysisConfigList;
import com.exalead.mercury.mami.deploy.service.MercuryDeploymentManager;
import com.exalead.mercury.mami.helper.v10.core.AnalysisConfigListHelper;
import com.exalead.mercury.mami.helper.v10.core.SearchLogicListHelper;
import com.exalead.mercury.mami.resources.v10.Resource;
import com.exalead.mercury.mami.resources.v10.ResourceGroup;
import com.exalead.mercury.mami.resources.v10.ResourceManagerConfig;
import com.exalead.mercury.mami.resources.v10.SemanticResource;
import com.exalead.mercury.mami.resources.v10.SetResourceManagerConfig;
import com.exalead.mercury.mami.search.v20.CategoryPrefixHandler;
import com.exalead.mercury.mami.search.v20.SearchLogic;
import com.exalead.mercury.mami.search.v20.SearchLogicList;
import com.exalead.mercury.mami.search.v20.SetSearchLogicList;
import com.exalead.search.v30.CategoryFacet;
import com.exalead.search.v30.FacetView;
import com.calnera.search.Log;
import com.calnera.search.index.config.DataModelConfig;

import exa.bee.deploy.v10.GetDeploymentStatus;
import exa.bee.deploy.v10.Host;
import exa.bee.deploy.v10.HostStatus;

import java.util.List;

import matrix.db.Context;

public class OntologyHandler
{

  private MAMIClient mamiClient;
  private DataModelClass default_class = null;
  /**
   * Local copy of the data model list, edited in the constructor and pushed back by every
   * applyModel call.
   */
  DataModelList dml;
  /**
   * Host data directory used as the base of resource file paths; it stays empty if the deployment
   * lookup fails, so the paths then start at "/".
   */
  String resourcePath = "";
  private String tenant;

  /**
   * Only edits the local model: a newly created default class reaches the server the next time
   * applyModel runs.
   */
  public OntologyHandler(Context context, MAMIClient client)
  {
    try
    {
      tenant = context.getTenant();
      mamiClient = client;
      dml = client.getMAMIManagers().getDataModelManager().getDataModelList();
    }
    catch (final Exception e)
    {
      Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while getting XL admin service!", e);
    }

    final DataModel mdl = dml.getDataModelByName("sximodel");

    // Assigns and tests in one step; when the model has no "sxiclass", one is created and made the
    // model's default class.
    if ((default_class = mdl.getClass("sxiclass")) == null)
    {
      default_class = new DataModelClass("sxiclass");
      mdl.addClass(default_class);
      mdl.setDefaultClass("sxiclass");
    }
  }


  /**
   * Create dynamic and non-dynamic properties
   */
  public void createProperties(final Context context, final DataModelConfig dmlcfg)
  {
    // Stays false if reading the config throws, which skips every stage below.
    boolean needOntology = false;

    try
    {
      needOntology = dmlcfg.needOntology();
      Log.BLOGGER.info(Log.getTenantMarker(tenant), "In createProperties(): " + needOntology);

      // for Ontology Matcher
      final MercuryDeploymentManager depman = mamiClient.getMAMIManagers().getDeploymentManager();
      // Every host is queried and each status overwrites resourcePath, so the data directory of
      // the last status of the last host wins.
      for (final Host host : (List<Host>) (List) depman.getDeploymentConfig().getHost())
      {
        final String hostname = host.getHostname();
        final GetDeploymentStatus depLockStatus = new GetDeploymentStatus().withHostname(hostname);

        final List<HostStatus> hostStatuses = depman.getDeploymentStatus(depLockStatus).getHostStatus();
        for (final HostStatus hostStatus : hostStatuses)
        {
          resourcePath = hostStatus.getDataDir();
        }
      }
    }
    catch (final Exception e)
    {
      e.printStackTrace();
    }

    // Everything below runs only when the config needs an ontology; the deployment lookup above
    // runs regardless.
    if (!needOntology)
      return;


    // MAMI commands
    if (!fixupSearchLogics(context, dmlcfg))
      return;
    // Reached only when fixupSearchLogics returned true; each following stage is also followed by
    // applyModel, so the data model list is pushed between steps.
    applyModel();
    try
    {
      fixupMapping(context, dmlcfg);
    }
    catch (final Exception e)
    {
      e.printStackTrace();
    }
    applyModel();

    fixupResources(context, dmlcfg);
    applyModel();

  }

  /**
   * Takes the version from a fresh server copy and sets it on the local list before sending it, so
   * the push carries the server's current version while its content stays the local edits.
   */
  private void applyModel()
  {
    try
    {
      final DataModelList dmlnew = mamiClient.getMAMIManagers().getDataModelManager().getDataModelList();
      dml.setVersion(dmlnew.getVersion());
      final SetDataModelList sdml = new SetDataModelList().withDataModelList(dml);
      mamiClient.getMAMIManagers().getDataModelManager().setDataModelList(sdml);
    }
    catch (final Exception e)
    {
      Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while getting ", e);
    }
  }

  private boolean fixupSearchLogics(final Context context, final DataModelConfig dmlcfg)
  {
    boolean ret = true;
    try
    {
      final SearchLogicList sll = mamiClient.getMAMIManagers().getSearchManager().getSearchLogicList();
      final SearchLogicListHelper slh = new SearchLogicListHelper(sll);

      // add Query Prefix Handler
      final CategoryPrefixHandler qph = new CategoryPrefixHandler().withDataModelClass("sxiclass")
          .withIndexField("categories").withName("ds6w_58_topic").withRoot("Top/interest_categories")
          .withTokenizationConfig("tok0");
      Log.BLOGGER.info(Log.getTenantMarker(tenant), "In fixupSearchLogics(): ds6w_58_topic is created");

      final SearchLogic sl = slh.getSearchLogic("sxisl");
      // The handler is added only if none with this name exists, so repeated runs do not duplicate
      // it.
      if (null == sl.getUQLConfig().getQueryPrefixHandlerByName("ds6w_58_topic"))
        sl.getUQLConfig().getQueryPrefixHandler().add(qph);

      // The facet on "categories" under "Top/interest_categories" is added only when missing; the
      // modified list is then sent to the search manager.
      if (!slh.hasFacet("sxisl", "interests"))
      {
        ret = true;
        slh.addCategoryFacet("sxisl", "interests", "Top/interest_categories", 0, 0, 0, 100, 1, "categories",
            FacetView.SortFunction.RELEVANCY, CategoryFacet.Form.NORMALIZED);
        final SetSearchLogicList setSearchLogicList = new SetSearchLogicList();
        setSearchLogicList.setSearchLogicList(sll);
        mamiClient.getMAMIManagers().getSearchManager().setSearchLogicList(setSearchLogicList);
      }
    }
    catch (final Exception e)
    {
      e.printStackTrace();
    }
    return ret;
  }


  private void fixupMapping(final Context context, final DataModelConfig dmlcfg) throws Exception
  {
    try
    {
      Log.BLOGGER.info(Log.getTenantMarker(tenant), "In fixupMapping(): entering");
      // add mapping
      final AnalysisConfigList acl = mamiClient.getMAMIManagers().getIndexingManager().getAnalysisConfigList();
      final AnalysisConfigListHelper achlp = new AnalysisConfigListHelper(acl);
      final String acnm = acl.getAnalysisConfigByName("sximodel").getName();
      // Edits are made in the first pipeline of the analysis config named "sximodel".
      final String pipeline_name = ((AnalysisPipeline) achlp.getAnalysisConfig(acnm).getAnalysisPipeline().get(0)).getName();

      // for OntologyMatcher
      if (null == achlp.getSemanticProcessor(acnm, pipeline_name, "OntologyMatcher.topics"))
      {
        // The matcher reads the text and title fields and loads its ontology file from the
        // resource directory; this is skipped when a processor with this name already exists.
        achlp.addOntologyMatcher(acnm, pipeline_name, "OntologyMatcher.topics", "text,title",
            resourcePath + "/Channels-4.2.6.bin");
        Log.BLOGGER.info(Log.getTenantMarker(tenant), "In fixupMapping(): OntologyMatcher.topics is created");
      }
      else
      {
        Log.BLOGGER.info(Log.getTenantMarker(tenant), "In fixupMapping(): OntologyMatcher.topics already exists");
      }

      // for AnnotationManager
      if (null == achlp.getSemanticProcessor(acnm, pipeline_name, "AnnotationManager.limiter"))
      {
        // The limiter loads its rules from the resource directory and is added only when no
        // processor with this name exists.
        achlp.addSemanticProcessor(acnm, pipeline_name,
            new AnnotationManager().withName("AnnotationManager.limiter")
                .withResourceFile(resourcePath + "/annotation_limiter.xml").withDisabled(false));
        Log.BLOGGER.info(Log.getTenantMarker(tenant), "In fixupMapping(): AnnotationManager.limiter is created");
      }
      else
      {
        Log.BLOGGER.info(Log.getTenantMarker(tenant), "In fixupMapping(): AnnotationManager.limiter already exists");
      }

      // for CategoryAnnotationTarget
      AnnotationMapping amap = new AnnotationMapping().withContext("").withName("interests").withPatternMatch(false);


      // Unlike the two processors above, this target is added without checking for an existing
      // one.
      achlp.addCategoryAnnotationTarget(acnm, pipeline_name, "interests", "categories", true, 0L, 0L, "normalized",
          "Top/interest_categories", true, true, true);
      Log.BLOGGER.info(Log.getTenantMarker(tenant), "In fixupMapping(): CategoryAnnotationTarget interests is added");

      // The same version refresh as in applyModel, applied to the analysis config list before it
      // is sent.
      acl.setVersion(mamiClient.getMAMIManagers().getIndexingManager().getAnalysisConfigList().getVersion());
      final SetAnalysisConfigList setAnalysisConfigList = new SetAnalysisConfigList();
      setAnalysisConfigList.setAnalysisConfigList(acl);
      mamiClient.getMAMIManagers().getIndexingManager().setAnalysisConfigList(setAnalysisConfigList);
    }
    catch (final Exception e)
    {
      e.printStackTrace();
    }
  }


  /**
   * Builds an "indexing" resource group holding the "channels" and "annotation_limiter" semantic
   * resources, both using tokenization "tok0", and submits it in the resource manager config.
   */
  private void fixupResources(final Context context, final DataModelConfig dmlcfg)
  {
    try
    {
      final ResourceManagerConfig rmc = mamiClient.getMAMIManagers().getResourceManager().getResourceManagerConfig();

      final ResourceGroup resourceGroup =
          new ResourceGroup().withName("indexing").withRoles("").withWaitOnSync(false);

      final Resource r1 = new SemanticResource().withTokenizationConfig("tok0").withName("channels").withType("raw")
          .withDescription("").withApplicationId("default");

      final Resource r2 = new SemanticResource().withTokenizationConfig("tok0").withName("annotation_limiter")
          .withType("annotation-manager").withApplicationId("default");


      resourceGroup.withResource(new Resource[] {r1, r2});

      rmc.withResourceGroup(new ResourceGroup[] {resourceGroup});
      final SetResourceManagerConfig setResourceManagerConfig = new SetResourceManagerConfig();
      setResourceManagerConfig.setResourceManagerConfig(rmc);
      mamiClient.getMAMIManagers().getResourceManager().setResourceManagerConfig(setResourceManagerConfig);
    }
    catch (final Exception e)
    {
      e.printStackTrace();
    }
  }
}
