package com.calnera.search.index.impl;

import com.lanvebex.search.index.resource.IndexingResourceConstants;
import com.exalead.cloudview.mami.client.MAMIClient;
import com.exalead.datamodel.mami.service.DataModelManager;
import com.exalead.datamodel.v10.DataModelClass;
import com.exalead.datamodel.v10.DataModelList;
import com.exalead.datamodel.v10.SetDataModelList;
import com.exalead.indexing.analysis.v10.AnalysisConfigList;
import com.exalead.indexing.analysis.v10.AnalysisPipeline;
import com.exalead.indexing.analysis.v10.CustomDocumentProcessor;
import com.exalead.indexing.analysis.v10.DocumentProcessor;
import com.exalead.indexing.analysis.v10.MappingConfiguration;
import com.exalead.indexing.analysis.v10.PartMapping;
import com.exalead.indexing.analysis.v10.PartTarget;
import com.exalead.indexing.analysis.v10.SetAnalysisConfigList;
import com.exalead.mercury.mami.convert.v10.ConvertConfig;
import com.exalead.mercury.mami.convert.v10.SetConvertConfig;
import com.exalead.mercury.mami.helper.v10.core.AnalysisConfigListHelper;
import com.exalead.mercury.mami.helper.v10.core.IndexSchemaListHelper;
import com.exalead.mercury.mami.helper.v10.core.SearchLogicListHelper;
import com.exalead.mercury.mami.indexing.service.IndexingManager;
import com.exalead.mercury.mami.indexing.v10.AlphanumFieldConfig;
import com.exalead.mercury.mami.indexing.v10.IndexSchemaList;
import com.exalead.mercury.mami.indexing.v10.SetIndexSchemaList;
import com.exalead.mercury.mami.search.service.SearchManager;
import com.exalead.mercury.mami.search.v20.BaseNumericalPrefixHandler;
import com.exalead.mercury.mami.search.v20.QueryPrefixHandler;
import com.exalead.mercury.mami.search.v20.SearchLogic;
import com.exalead.mercury.mami.search.v20.SearchLogicList;
import com.exalead.mercury.mami.search.v20.SetSearchLogicList;
import com.exalead.search.v30.Facet;
import com.exalead.search.v30.Meta;
import com.exalead.search.v30.RelevanceConfig;
import com.exalead.search.v30.SortBy;
import com.exalead.search.v30.TermScoreConfig;
import com.calnera.search.Log;
import com.calnera.search.index.Indexer;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.DataModelConfig;
import com.calnera.search.util.MillisecondTimer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IndexerImplXL implements Indexer {
  private String tenant;


  /**
   * Ensures the internal non-dynamic fields, document processors and search logics exist in the XL configuration.
   *
   * @param mamiConfigUrl
   *          the mami config index url
   * @param xl
   *          the XL client
   * @throws Exception
   */
  private void createInternalNonDynaFields(Context context, Config config, String mamiConfigUrl, MAMIClient xl)
      throws Exception {
    if (Log.BLOGGER.isDebugEnabled()) {
      Log.BLOGGER.debug(Log.getTenantMarker(tenant), "createInternalNonDynaFields-0 for mami config index url:{}", mamiConfigUrl);
    }
    MillisecondTimer timer = new MillisecondTimer(2);
    timer.restart();
    IndexSchemaList isl = xl.getMAMIManagers().getIndexingManager().getIndexSchemaList();
    IndexSchemaListHelper islHelper = new IndexSchemaListHelper(isl);
    timer.stop();
    if (Log.OLOGGER.isTraceEnabled()) {
      Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-0-1. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
    }
    timer.restart();
    AnalysisConfigList acl = xl.getMAMIManagers().getIndexingManager().getAnalysisConfigList();
    AnalysisConfigListHelper aclHelper = new AnalysisConfigListHelper(acl);

    String analysisPipelineName = ((AnalysisPipeline) aclHelper.getAnalysisConfig("sximodel").getAnalysisPipeline().get(0)).getName();
    timer.stop();
    if (Log.OLOGGER.isTraceEnabled()) {
      Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-0-2. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
    }
    timer.restart();
    // get searchlogic list and prefixes from XL
    SearchLogicList sll = xl.getMAMIManagers().getSearchManager().getSearchLogicList();
    SearchLogicListHelper sllHelper = new SearchLogicListHelper(sll);
    timer.stop();
    Log.BLOGGER.trace(Log.getTenantMarker(tenant),"createInternalNonDynaFields-1. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
    timer.restart();

    boolean foundMxGraphSplittor = false;
    for (DocumentProcessor dp : (List<DocumentProcessor>) (List) aclHelper.getAnalysisPipeline("sximodel", analysisPipelineName).getDocumentProcessor()) {
      if (dp.getName().equals("mx_graph_splittor")) {
        foundMxGraphSplittor = true;
      }
    }
    timer.stop();

    if (Log.OLOGGER.isTraceEnabled()) {
      Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-2. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
    }
    timer.restart();
    // Add the graph splittor document processor (used for indexing the graph information), if not defined
    if (!foundMxGraphSplittor) {
      aclHelper.addSplitValues("sximodel", analysisPipelineName, "mx_graph_splittor", "graph_merged", "graph", "#");
    }

    if (!aclHelper.hasDocumentProcessor("sximodel", analysisPipelineName, "HashForAssemblyThumbnailProcessor")) {
      CustomDocumentProcessor dp = new CustomDocumentProcessor();
      dp.setName(IndexingResourceConstants.AnalysisProcessor.HASH_FOR_ASSEMBLY_THUMBNAIL.getName());
      dp.setClassId(IndexingResourceConstants.AnalysisProcessor.HASH_FOR_ASSEMBLY_THUMBNAIL.getClassName());

      aclHelper.addDocumentProcessor("sximodel", analysisPipelineName, dp);
    }

    addCategoryField("newcategories", "sximodel", islHelper);

    if (!aclHelper.hasDocumentProcessor("sximodel", analysisPipelineName, "ConfigEffectivityPredicatesProcessor")) {
      CustomDocumentProcessor dp = new CustomDocumentProcessor();
      dp.setName(IndexingResourceConstants.AnalysisProcessor.CONFIG_EFFECTIVITY_PREDICATES.getName());
      dp.setClassId(IndexingResourceConstants.AnalysisProcessor.CONFIG_EFFECTIVITY_PREDICATES.getClassName());

      aclHelper.addDocumentProcessor("sximodel", analysisPipelineName, dp);
    }

    addValueField("graph", "sximodel", islHelper, aclHelper, "sximodel", analysisPipelineName, sllHelper, "sxisl", true, true);
    addValueField("cfgdicoid", "sximodel", islHelper, aclHelper, "sximodel", analysisPipelineName, sllHelper, "sxisl", true, true);
    addTenantByPass18xField("sximodel", islHelper, aclHelper, "sximodel", analysisPipelineName, sllHelper, "sxisl");
    addHashThumbnail("sximodel", islHelper, aclHelper, "sximodel", analysisPipelineName, sllHelper, "sxisl");

    // Add 'wname' support when name weighted search is enabled
    DataModelConfig dmConfig = config.getDataModelConfig();
    if(dmConfig.isNameWeightedSearch()) {
      addValueField("wname", "sximodel", islHelper, aclHelper, "sximodel", analysisPipelineName, sllHelper, "sxisl", true, true);
    }
    timer.stop();
    if (Log.OLOGGER.isTraceEnabled()) {
      Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-3. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
    }
    timer.restart();
    addBinaryField("octree", "sximodel", islHelper, aclHelper, "sximodel", analysisPipelineName, false, true, true, false, null);
    addBinaryField("matrix", "sximodel", islHelper, aclHelper, "sximodel", analysisPipelineName, false, true, true, true, "matrixbin");
    addBinaryField("invmatrix", "sximodel", islHelper, aclHelper, "sximodel", analysisPipelineName, false, true, true, true, "invmatrixbin");

    MappingConfiguration mc = aclHelper.getMappingConfiguration("sximodel", analysisPipelineName);
    boolean foundOctreeEntries = false;
    for (PartMapping pm : (List<PartMapping>) (List) mc.getPartMapping()) {
      if ("octreebin".contentEquals(pm.getName())) {
        foundOctreeEntries = true;
        break;
      }
    }
    timer.stop();
    if (Log.OLOGGER.isTraceEnabled()) {
      Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-4. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
    }

    timer.restart();
    PartMapping octreePartMapping = null; // define octree part mappings, if not already defined
    PartTarget octreeTarget = null;
    if (!foundOctreeEntries) {
      octreePartMapping = new PartMapping();
      octreePartMapping.setName("octreebin");
      octreeTarget = new PartTarget();
      octreeTarget.setIndexField("octree");
      octreePartMapping.partTarget.add(octreeTarget);
      mc.getPartMapping().add(octreePartMapping);
    }

    // Add mxov signed field
    if (Config.useNewIndexedSecurity()) {
      addValueField("mxov", "sximodel", islHelper, aclHelper, "sximodel", analysisPipelineName, sllHelper, "sxisl", true, true);
      sllHelper.addRetrievedFieldSafe("sxisl", "mxov");
    } else {
    if (!islHelper.hasField("sximodel", "mxov")) {
      islHelper.addSignedField("sximodel",
                               "mxov",
                               true, // indexed
                            true, // stored
                            true, // word04
                            true); // high score
      aclHelper.addStandardContentTarget(
                            "sximodel",
                            analysisPipelineName,
                            "mxov",
                            false, // dynamic
                            "mxov",
                            true, // xi
                            0, // xi pass
                            0, // xi pass no norm
                            true, // tokenize
                            "mxov",
                            false, // add multivalued start/stop tokens
                            false, // bigrams
                            true, // norm term count
                            false, // norm nterm adjust
                            null, // doc prefix
                            false, // 1 if high score
                            false, // text in suggest
                            false); // 1 if text in catalog
      sllHelper.addNumericalPrefixHandler("sxisl", "mxov", null, "mxov", BaseNumericalPrefixHandler.DefaultOperator.EQ);
      sllHelper.addRetrievedFieldSafe("sxisl", "mxov");
    }
    }
    timer.stop();
    if (Log.OLOGGER.isTraceEnabled()) {
      Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-5. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
    }
    timer.restart();
    // Add MXPHID
    if (!islHelper.hasField("sximodel", "mxphid")) {
      islHelper.addUidFieldConfig("sximodel", "mxphid", true, true, true, "strbtree", 10000);
      aclHelper.addStandardContentTarget(
                                          "sximodel",
                                          analysisPipelineName,
                                          "mxphid",
                                          false, // dynamic
                                          "mxphid",
                                          true, // xi
                                          0, // xi pass
                                          0, // xi pass no norm
                                          true, // tokenize
                                          "mxphid",
                                          false, // add multivalued start/stop tokens
                                          false, // bigrams
                                          true, // norm term count
                                          false, // norm nterm adjust
                                          null, // doc prefix
                                          false, // 1 if high score
                                          false, // text in suggest
                                          false); // 1 if text in catalog
      sllHelper.addRetrievedFieldSafe("sxisl", "mxphid");
    }
    if (!sllHelper.hasRetrievedField("sxisl", "url")) {
      sllHelper.addRetrievedField("sxisl", "url");
    }
    int maxHitsPerSlice = dmConfig.getMaxHitsPerSlice();
    // update limits
    sllHelper.setLimits("sxisl", 0, dmConfig.getMaxQueryTimeMS(), dmConfig.getMaxTotalTimeMS(), 0, maxHitsPerSlice);

    // update pattern expansion config
    sllHelper.getPatternsExpansionConfig("sxisl").withMinPrefixSize(2).withMinSuffixSize(2);

    SearchLogic validateSearchLogic = sll.getSearchLogicByName("sxisl");

    // Deep copy of the `sxisl' search logic through serialization
    SearchLogic oldValidateSearchLogin = null;
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(bos);
      oos.writeObject(validateSearchLogic);
      oos.close();

      ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
      ObjectInputStream ois = new ObjectInputStream(bis);
      oldValidateSearchLogin = (SearchLogic) ois.readObject();
      ois.close();
    } catch (Exception e) {
      Log.OLOGGER.error(Log.getTenantMarker(tenant),"Unable to create searchlogic: {}", "validate", e);
    }
    timer.stop();
    if (Log.OLOGGER.isTraceEnabled()) {
      Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-6. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
    }
    timer.restart();

    if (oldValidateSearchLogin != null) {
      oldValidateSearchLogin.setName("validate");
      // Save the default `flattenedtaxonomies' before the following overwrites the facets
      List origFacets = oldValidateSearchLogin.getFacetsConfig().getFacet();
      Facet oldFacet = null;
      for (Facet f : (List<Facet>) origFacets) {
        if ("flattenedtaxonomies".equals(f.getId())) {
          oldFacet = f;
        }
      }
      timer.stop();
      if (Log.OLOGGER.isTraceEnabled()) {
        Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-7. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
      }
      timer.restart();

      oldValidateSearchLogin.getLimitsConfig().setMaxQueryTimeMS(300000);
      oldValidateSearchLogin.getLimitsConfig().setMaxTotalTimeMS(300005);
      oldValidateSearchLogin.getLimitsConfig().setMaxHitsPerSlice(0);

      // Remove all ds6w sorts from `validate'
      List<SortBy> ds6wSorts = oldValidateSearchLogin.getRelevanceConfig().getSortConfig().getSortBy();
      for (Iterator<SortBy> iterator = ds6wSorts.iterator(); iterator.hasNext();) {
        SortBy sortBy = iterator.next();
        if (sortBy.getName().startsWith("ds6w")) {
          iterator.remove();
        }
      }
      timer.stop();
      if (Log.OLOGGER.isTraceEnabled()) {
        Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-8. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
      }
      timer.restart();
      // Remove all ds6w metas from `validate'
      List<Meta> ds6wMetas = oldValidateSearchLogin.getHitConfig().getMeta();
      for (Iterator<Meta> iterator = ds6wMetas.iterator(); iterator.hasNext();) {
        Meta meta = iterator.next();
        if (meta.getName().startsWith("ds6w")) {
          iterator.remove();
        }
      }
      timer.stop();
      if (Log.OLOGGER.isTraceEnabled()) {
        Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-9. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
      }
      timer.restart();
      // Remove the sxi_ and sxiclass_ prefix handlers from `validate', except the ones to keep
      Iterator<QueryPrefixHandler> ih = oldValidateSearchLogin.getUQLConfig().getQueryPrefixHandler().iterator();
      boolean removeHandler = false;
      while (ih.hasNext()) {
        QueryPrefixHandler s = ih.next();
        if (s.getName().startsWith("sxi_") || s.getName().startsWith("sxiclass_")) {
          removeHandler = true;
          for (String keepValidate : Config.KEEP_VALIDATE_PREFIXES) {
            if (s.getAliases().equalsIgnoreCase(keepValidate)) {
              removeHandler = false;
            }
          }
          if (removeHandler) {
            ih.remove();
          }
        }
      }
      timer.stop();
      if (Log.OLOGGER.isTraceEnabled()) {
        Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-10. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
      }
      timer.restart();

      oldValidateSearchLogin.getFacetsConfig().getFacet().clear();
      // Add back only the default `flattenedtaxonomies'
      if (oldFacet != null)
        oldValidateSearchLogin.getFacetsConfig().getFacet().add(oldFacet);

      // Remove any existing `validate' search logic, then add the new one
      for (SearchLogic sl : (List<SearchLogic>) (List) sll.getSearchLogic()) {
        if ("validate".equals(sl.getName())) {
          sll.getSearchLogic().remove(sl);
          break;
        }
      }
      timer.stop();
      if (Log.OLOGGER.isTraceEnabled()) {
        Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-11. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
      }
      timer.restart();

      sll.getSearchLogic().add(oldValidateSearchLogin);
    }
    timer.stop();
    if (Log.OLOGGER.isTraceEnabled()) {
      Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-12-1. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
    }
    timer.restart();

    isl.setVersion(xl.getMAMIManagers().getIndexingManager().getIndexSchemaList().getVersion());
    timer.stop();
    if (Log.OLOGGER.isTraceEnabled()) {
      Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-12-2. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
    }
    timer.restart();

    SetIndexSchemaList setSil = new SetIndexSchemaList();
    setSil.setIndexSchemaList(isl);
    xl.getMAMIManagers().getIndexingManager().setIndexSchemaList(setSil);
    timer.stop();
    if (Log.OLOGGER.isTraceEnabled()) {
      Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-12-3. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
    }
    timer.restart();

    acl.setVersion(xl.getMAMIManagers().getIndexingManager().getAnalysisConfigList().getVersion());
    timer.stop();
    if (Log.OLOGGER.isTraceEnabled()) {
      Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-12-4. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
    }
    timer.restart();

    SetAnalysisConfigList setAcl = new SetAnalysisConfigList();
    setAcl.setAnalysisConfigList(acl);
    xl.getMAMIManagers().getIndexingManager().setAnalysisConfigList(setAcl);
    timer.stop();
    if (Log.OLOGGER.isTraceEnabled()) {
      Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-12-5. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
    }
    timer.restart();

    sll.setVersion(xl.getMAMIManagers().getSearchManager().getSearchLogicList().getVersion());
    timer.stop();
    if (Log.OLOGGER.isTraceEnabled()) {
      Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-12-6. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
    }
    timer.restart();
    SetSearchLogicList setSll = new SetSearchLogicList();
    setSll.setSearchLogicList(sll);
    timer.stop();
    if (Log.OLOGGER.isTraceEnabled()) {
      Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-12-7. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
    }

    timer.restart();
    xl.getMAMIManagers().getSearchManager().setSearchLogicList(setSll);
    timer.stop();
    if (Log.OLOGGER.isTraceEnabled()) {
      Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-12-8. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
    }
    timer.restart();
    try {
      ConvertConfig convertConfig = xl.getMAMIManagers().getConvertManager().getConvertConfig();
      convertConfig.getConvertDocumentProcessingSettings().setIndexSingleContainersAsOneDocument(true);
      convertConfig.setVersion(xl.getMAMIManagers().getConvertManager().getConvertConfig().getVersion());
      SetConvertConfig scc = new SetConvertConfig();
      scc.setConvertConfig(convertConfig);
      xl.getMAMIManagers().getConvertManager().setConvertConfig(scc);
      timer.stop();
      if (Log.OLOGGER.isTraceEnabled()) {
        Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-12-9. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
      }
    } catch (Exception e){
      Log.BLOGGER.warn(Log.getTenantMarker(tenant),"Unable to set convert setting for setIndexSingleContainersAsOneDocument.",e);
    }

    timer.stop();
    if (Log.OLOGGER.isTraceEnabled()) {
      Log.BLOGGER.info(Log.getTenantMarker(tenant),"createInternalNonDynaFields-13. time taken(s) = {}", timer.getElapsedTimeSecondsStr());
    }
    timer.restart();

    if (dmConfig.hasSuggest()) {
      createSuggest(config, xl);
    }
  }

  private void clearXLSchema(MAMIClient xl) throws Exception {
    // Prepare to update XL configuration
    SearchManager sm = xl.getMAMIManagers().getSearchManager();
    IndexingManager im = xl.getMAMIManagers().getIndexingManager();

    // 1. Remove all properties and dynamic properties from the `sximodel' classes
    DataModelManager dmm = xl.getMAMIManagers().getDataModelManager();
    DataModelList dml = dmm.getDataModelList();
    for (DataModelClass dmc : (List<DataModelClass>) (List) dml.getDataModelByName("sximodel").getDataModelClass()) {
      dmc.getProperty().clear();
      dmc.getDynamicProperty().clear();
    }

    SetDataModelList setdml = new SetDataModelList();
    setdml.setDataModelList(dml);
    dmm.setDataModelList(setdml);

    // 2. Reset the term score config of `sxisl'
    SearchLogicList searchLogicList = sm.getSearchLogicList();
    SearchLogic searchLogic = searchLogicList.getSearchLogicByName("sxisl");
    if (searchLogic != null) {
      RelevanceConfig relevanceConfig = searchLogic.getRelevanceConfig();
      if (relevanceConfig != null) {
        relevanceConfig.setTermScoreConfig(new TermScoreConfig().withType("RANK"));
      }
    }

    // send update to search mamiClient
    SetSearchLogicList setsearchLogicList = new SetSearchLogicList();
    setsearchLogicList.setSearchLogicList(searchLogicList);
    sm.setSearchLogicList(setsearchLogicList);

    // 3. Store term frequencies for the `text' field
    IndexSchemaList il = im.getIndexSchemaList();
    AlphanumFieldConfig textfield = (AlphanumFieldConfig) il.getIndexSchemaByName("sximodel").getFieldConfigByFieldName("text");

    if (textfield != null) {
      textfield.setStoreTf(true);
    }

    SetIndexSchemaList setil = new SetIndexSchemaList();
    setil.setIndexSchemaList(il);
    im.setIndexSchemaList(setil);
  }

  @Override
  public void reset(Context context) throws MatrixException {

  }


}
