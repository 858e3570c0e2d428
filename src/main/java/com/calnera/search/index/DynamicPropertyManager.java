/*
 * Builds and pushes the search configuration for the "sxiclass" class of the "sximodel" data
 * model: its dynamic properties, its per-field properties, the "sxisl" and "validate" search
 * logics, the analysis mappings, the suggest command tokenization and the secured suggests. Each
 * configuration list is read through the MAMIClient, edited in memory and written back with a Set
 * request after its version is refreshed from the server. createProperties runs the whole
 * sequence, and the order matters. createXLConfigProperties fills the sixw maps that
 * fixupSearchLogics, fixupSummary and fixupSuggest read. fixupMapping reads the facet roots and
 * query prefix handlers that fixupSearchLogics wrote. The data model list in dml is shared by all
 * steps, and applyModel pushes it three times so that later edits reach the server.
 */
package com.calnera.search.index;

import com.lanvebex.derived_object.ENV_VARIABLES;
import com.exalead.cloudview.mami.client.MAMIClient;
import com.exalead.datamodel.v10.AdvancedParams;
import com.exalead.datamodel.v10.AlphanumProperty;
import com.exalead.datamodel.v10.DataModel;
import com.exalead.datamodel.v10.DataModelClass;
import com.exalead.datamodel.v10.DataModelList;
import com.exalead.datamodel.v10.DataProperty;
import com.exalead.datamodel.v10.DynamicProperty;
import com.exalead.datamodel.v10.NumericalProperty;
import com.exalead.datamodel.v10.Property;
import com.exalead.datamodel.v10.SetDataModelList;
import com.exalead.datamodel.v10.expand.ExpandConfig;
import com.exalead.indexing.analysis.v10.AnalysisConfigList;
import com.exalead.indexing.analysis.v10.AnalysisPipeline;
import com.exalead.indexing.analysis.v10.CategoryContentTarget;
import com.exalead.indexing.analysis.v10.ContextMapping;
import com.exalead.indexing.analysis.v10.DateFormatter;
import com.exalead.indexing.analysis.v10.MappingConfiguration;
import com.exalead.indexing.analysis.v10.SemanticProcessor;
import com.exalead.indexing.analysis.v10.SetAnalysisConfigList;
import com.exalead.indexing.analysis.v10.StandardContentTarget;
import com.exalead.indexing.analysis.v10.Target;
import com.exalead.mercury.mami.helper.v10.core.AnalysisConfigListHelper;
import com.exalead.mercury.mami.helper.v10.core.IndexSchemaListHelper;
import com.exalead.mercury.mami.helper.v10.core.SearchLogicListHelper;
import com.exalead.mercury.mami.helper.v10.core.WordDisplayForm;
import com.exalead.mercury.mami.indexing.v10.IndexSchemaList;
import com.exalead.mercury.mami.indexing.v10.SetIndexSchemaList;
import com.exalead.mercury.mami.search.service.SearchManager;
import com.exalead.mercury.mami.search.v20.CategoryPrefixHandler;
import com.exalead.mercury.mami.search.v20.CustomPrefixHandler;
import com.exalead.mercury.mami.search.v20.EnoviaSecureDynamicFieldSuggest;
import com.exalead.mercury.mami.search.v20.FullTextPrefixHandler;
import com.exalead.mercury.mami.search.v20.QueryPrefixHandler;
import com.exalead.mercury.mami.search.v20.SearchAPIConfig;
import com.exalead.mercury.mami.search.v20.SearchAPIConfigList;
import com.exalead.mercury.mami.search.v20.SearchLogic;
import com.exalead.mercury.mami.search.v20.SearchLogicList;
import com.exalead.mercury.mami.search.v20.SetSearchAPIConfigList;
import com.exalead.mercury.mami.search.v20.SetSearchLogicList;
import com.exalead.mercury.mami.search.v20.SetSuggestConfig;
import com.exalead.mercury.mami.search.v20.SimpleSuggestBuildTrigger;
import com.exalead.mercury.mami.search.v20.Suggest;
import com.exalead.mercury.mami.search.v20.SuggestBuildConfig;
import com.exalead.mercury.mami.search.v20.SuggestCommand;
import com.exalead.mercury.mami.search.v20.SuggestConfig;
import com.exalead.mercury.mami.search.v20.SuggestQueryConfig;
import com.exalead.mercury.mami.search.v20.TemplatePrefixHandler;
import com.exalead.mercury.mami.search.v20.TextPrefixHandler;
import com.exalead.mercury.mami.search.v20.UQLConfig;
import com.exalead.search.v30.CategoryFacet;
import com.exalead.search.v30.DateFacet;
import com.exalead.search.v30.DynamicFieldElementSource;
import com.exalead.search.v30.DynamicRangesNumericalFacet;
import com.exalead.search.v30.ExplicitRangesNumericalFacet;
import com.exalead.search.v30.Facet;
import com.exalead.search.v30.FacetView;
import com.exalead.search.v30.FieldSource;
import com.exalead.search.v30.HighlightOperation;
import com.exalead.search.v30.MatchRule;
import com.exalead.search.v30.Meta;
import com.exalead.search.v30.MetaSpecificOperation;
import com.exalead.search.v30.NumericalFacet;
import com.exalead.search.v30.QueryExpansionConfig;
import com.exalead.search.v30.Range;
import com.exalead.search.v30.RelatedTermsSynthesisConfig;
import com.exalead.search.v30.RelevanceConfig;
import com.exalead.search.v30.SnippetOperation;
import com.exalead.search.v30.SortBy;
import com.exalead.search.v30.SortConfig;
import com.exalead.search.v30.SpellCheckerConfig;
import com.exalead.search.v30.TermScoreConfig;
import com.exalead.search.v30.TimeFormatOperation;
import com.exalead.search.v30.TruncateOperation;
import com.calnera.search.Log;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.ConfigBasics;
import com.calnera.search.index.config.DataModelConfig;
import com.calnera.search.index.config.Field;
import com.calnera.search.index.config.IndexedVault;
import com.calnera.search.index.config.Taxonomy;
import com.calnera.search.index.config.parser.bean.RelevancyDefinition;
import com.calnera.search.index.flattening.AggregationRuleDefinition;
import com.calnera.search.index.fts.FTSConstants;
import com.calnera.search.index.helper.StructureIndex;
import com.calnera.search.index.impl.IndexingUtils;

import exa.bee.KeyValue;

import java.time.Instant;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;
import matrix.util.Pair;

/**
 * Instances keep state across steps: the sixw maps only grow. Calling createProperties twice on
 * one instance therefore reuses the entries filled by the first call.
 */
public class DynamicPropertyManager
{
  /**
   * Tenant of the context passed to the constructor; used as the tenant marker in log lines.
   */
  private String tenant;
  
  /**
   * In-memory data model list read at construction. Steps edit this object directly, and
   * applyModel sends it back with the server's current version.
   */
  DataModelList dml;
  private MAMIClient mamiClient;
  /**
   * Source of vault fields, relevancies, limits and feature flags for every step.
   */
  private DataModelConfig dmCfg;
  /**
   * Selectable names that turn a field with type code 8 into an identifier property (type code 23)
   * in createXLConfigProperties. The comparison ignores case.
   */
  private static final String[] fields_with_identifier = { "physicalid", "logicalid", "majorid", "cestamp",
      "updatestamp", "majorids", "versionid" };
  
  /**
   * Only stored by setConfigFields and returned by getConfigFields; no step of this class reads
   * it.
   */
  private Map<String, Set<String>> configFields = null;
  /**
   * Maps an escaped, lower-cased sixw name to each field or aggregation that carries it, in vault
   * order. createXLConfigProperties fills it and creates one property per key. Its key set then
   * decides which properties get sort, meta and facet handling in fixupSearchLogics. Example: two
   * fields both tagged "ds6w:label" end up in one list under
   * escapeFieldName("ds6w:label").toLowerCase().
   */
  private Map<String, List<Field>> sixwFields = new HashMap<String, List<Field>>();
  /**
   * Maps a suggest pattern to its index field. createXLConfigProperties stores suggestable sixw
   * keys with an empty value, then replaces the value with "sxiclass_" plus the dynamic property
   * name found in the property text. fixupSuggest adds the label default and builds one suggest
   * per entry.
   */
  private Map<String, String> suggestableSixwFields = new HashMap<String, String>();
  /**
   * Maps a sixw key to its summary mode, such as "highlight" or "snippet". When several fields
   * give different modes, the last one read wins and only a warning is logged. fixupSummary adds
   * defaults for label and responsible and turns each entry into a hit meta.
   */
  private Map<String, String> summarizableSixwFields = new HashMap<String, String>();
  /**
   * The "sxiclass" class of "sximodel". Every property and dynamic property created here is added
   * to it.
   */
  private DataModelClass default_class = null;
  
  /**
   * Supplies extra dynamic property delegates that createXLDynProperties registers after the
   * built-in ones.
   */
  private final PLMParamDataModel _PLMParamDataModel;
  
  /**
   * Pattern that fixupSuggest adds on every run, paired with DEFAULT_INDEX_FIELD_SUGGEST as its
   * index field.
   */
  public static final String DEFAULT_PATTERN_SUGGEST = "ds6w_58_label";
  public static final String DEFAULT_INDEX_FIELD_SUGGEST = "sxiclass_nofacet_str_nofts_ram";
  
  /**
   * Joined to a dynamic property or property name to form index field and prefix handler names,
   * e.g. "sxiclass_" + "facet_str_fts_noram" gives "sxiclass_facet_str_fts_noram".
   */
  public static final String CLASS_PREFIX = "sxiclass_";
  /**
   * Property name kept out of the literal lower-case matching in fixupSearchLogics and out of the
   * text mapping in fixupMapping.
   */
  public static final String PATHSR = "pathsr";
  
  /**
   * One delegate per combination of facet flag, value kind (str, intbool, num, dblreal, date,
   * datetime, bin), full-text flag and RAM flag. Each exposes a dynamic property through
   * getXLDynProperty and creates properties bound to it. getProperty and the mapping code choose
   * among them by type code and RAM flag.
   */
  private final IDynPropDelegate facet_str_fts_noram;
  private final IDynPropDelegate facet_str_nofts_noram;
  private final IDynPropDelegate facet_str_fts_ram;
  private final IDynPropDelegate facet_str_nofts_ram;
  private final IDynPropDelegate nofacet_str_fts_noram;
  private final IDynPropDelegate nofacet_str_nofts_noram;
  private final IDynPropDelegate nofacet_str_fts_ram;
  private final IDynPropDelegate nofacet_str_nofts_ram;
  private final IDynPropDelegate nofacet_str_nofts_enumerated;
  private final IDynPropDelegate nofacet_str_nofts_identifier;
  private final IDynPropDelegate nofacet_str_nofts_identifier_ram;
  
  private final IDynPropDelegate facet_intbool_nofts_noram;
  private final IDynPropDelegate facet_intbool_nofts_ram;
  private final IDynPropDelegate nofacet_intbool_nofts_noram;
  private final IDynPropDelegate nofacet_intbool_nofts_ram;
  private final IDynPropDelegate facet_num_nofts_noram;
  private final IDynPropDelegate nofacet_num_nofts_ram;
  private final IDynPropDelegate nofacet_num_nofts_noram;
  
  private final IDynPropDelegate nofacet_dblreal_nofts_noram;
  private final IDynPropDelegate nofacet_dblreal_nofts_ram;
  
  private final IDynPropDelegate nofacet_date_nofts;
  private final IDynPropDelegate nofacet_datetime_nofts;
  private final IDynPropDelegate nofacet_date_nofts_ram;
  private final IDynPropDelegate nofacet_datetime_nofts_ram;
  private final IDynPropDelegate facet_datetime_nofts_ram;
  private final IDynPropDelegate facet_datetime_nofts_noram;
  private final IDynPropDelegate facet_date_nofts;
  
  private final IDynPropDelegate nofacet_bin_nofts_noram;
  
  /**
   * Read from dmCfg.isPlmParamActive and passed to PLMParamDataModel.
   */
  private final boolean _isPLMParamActive;
  /**
   * When true, fixupMapping adds textbw targets for relevancies that ask for wildcards. It is also
   * sent as the IsActive value of the query wildcard handler.
   */
  private final boolean _isWildCardActive;
  
  // ---------------------------------------- CONSTRUCTOR -------------------------------------------------
  public DynamicPropertyManager(Context context, DataModelConfig dmCfg, MAMIClient mamiClient)
  {
    this.mamiClient = mamiClient;
    this.dmCfg = dmCfg;
    this.tenant = context.getTenant();
    
    try
    {
      // Later steps edit this copy of the data model list until applyModel pushes it.
      dml = this.mamiClient.getMAMIManagers().getDataModelManager().getDataModelList();
    }
    catch (Exception e)
    {
      Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while getting XL admin service!", e);
    }
    
    // Initialize default class
    DataModel dataModelByName = dml.getDataModelByName("sximodel");
    
    // An existing "sxiclass" is reused. Only when it is absent is a new class created, added and
    // made the default, so repeated runs do not add a second class.
    this.default_class = dataModelByName.getClass("sxiclass");
    if (this.default_class == null)
    {
      this.default_class = new DataModelClass("sxiclass");
      dataModelByName.addClass(this.default_class);
      dataModelByName.setDefaultClass("sxiclass");
    }
    
    // One factory per value kind. Each delegate comes from the factory of its kind; the binary
    // delegate also comes from the string factory.
    IDynPropDelegateFactory strFactory = new StrDynPropertyFactory();
    IDynPropDelegateFactory numFactory = new NumDynPropertyFactory();
    IDynPropDelegateFactory dblrealFactory = new DblrealDynPropertyFactory();
    IDynPropDelegateFactory intboolFactory = new IntboolDynPropertyFactory();
    IDynPropDelegateFactory dateFactory = new DateDynPropertyFactory();
    IDynPropDelegateFactory datetimeFactory = new DatetimeDynPropertyFactory();
    
    facet_str_fts_noram = strFactory.createFacetFtsNoRamDynProperty();
    facet_str_nofts_noram = strFactory.createFacetNoFtsNoRamDynProperty();
    facet_str_fts_ram = strFactory.createFacetFtsRamDynProperty();
    facet_str_nofts_ram = strFactory.createFacetNoFtsRamDynProperty();
    nofacet_str_fts_noram = strFactory.createNoFacetFtsNoRamDynProperty();
    nofacet_str_nofts_noram = strFactory.createNoFacetNoFtsNoRamDynProperty();
    nofacet_bin_nofts_noram = strFactory.createNoFacetNoFtsNoRamBinaryDynProperty();
    nofacet_str_fts_ram = strFactory.createNoFacetFtsRamDynProperty();
    nofacet_str_nofts_ram = strFactory.createNoFacetNoFtsRamDynProperty();
    nofacet_str_nofts_enumerated = strFactory.createNoFacetNoFtsEnumeratedDynProperty();
    nofacet_str_nofts_identifier = strFactory.createNoFacetNoFtsIdentifierDynProperty();
    nofacet_str_nofts_identifier_ram = strFactory.createNoFacetNoFtsIdentifierRamDynProperty();
        
    facet_num_nofts_noram = numFactory.createFacetNoFtsNoRamDynProperty();
    nofacet_num_nofts_ram = numFactory.createNoFacetNoFtsRamDynProperty();
    nofacet_num_nofts_noram = numFactory.createNoFacetNoFtsNoRamDynProperty();
    
    nofacet_intbool_nofts_noram = intboolFactory.createNoFacetNoFtsNoRamDynProperty();
    nofacet_intbool_nofts_ram = intboolFactory.createNoFacetNoFtsRamDynProperty();
    facet_intbool_nofts_noram = intboolFactory.createFacetNoFtsNoRamDynProperty();
    facet_intbool_nofts_ram = intboolFactory.createFacetNoFtsRamDynProperty();
    
    nofacet_dblreal_nofts_noram = dblrealFactory.createNoFacetNoFtsNoRamDynProperty();
    nofacet_dblreal_nofts_ram = dblrealFactory.createNoFacetNoFtsRamDynProperty();

    facet_date_nofts = dateFactory.createFacetNoFtsNoRamDynProperty();
    nofacet_date_nofts = dateFactory.createNoFacetNoFtsNoRamDynProperty();
    nofacet_datetime_nofts = datetimeFactory.createNoFacetNoFtsNoRamDynProperty();
    nofacet_date_nofts_ram = dateFactory.createNoFacetNoFtsRamDynProperty();
    nofacet_datetime_nofts_ram = datetimeFactory.createNoFacetNoFtsRamDynProperty();
    facet_datetime_nofts_ram = datetimeFactory.createFacetNoFtsRamDynProperty();
    facet_datetime_nofts_noram = datetimeFactory.createFacetNoFtsNoRamDynProperty();
    
    // Both flags are read once here, so later changes in dmCfg are not seen by this instance.
    _isPLMParamActive = dmCfg.isPlmParamActive();
    
    _isWildCardActive = dmCfg.isAddWildcardActive();
    
    this._PLMParamDataModel = new PLMParamDataModel(_isPLMParamActive);
  }

  /**
   * Simple setter for fields.
   *
   * @param configFields
   */
  public void setConfigFields(Map<String, Set<String>> configFields) {
    this.configFields = configFields;
  }
  
  /**
   * Simple getter for fields.
   *
   * @return configFields
   */
  public Map<String, Set<String>> getConfigFields() {
    return this.configFields;
  }
  
  /**
   * The first applyModel sends the properties built by the two create steps. resetFacetMaxPerLevel
   * and fixupSearchLogics then edit dml again: facet limits, facet roots and generateFacet flags.
   * The second applyModel sends those edits, and the third sends the model after the ontology,
   * search API and suggest steps. Only the two create steps propagate exceptions; every other step
   * logs its own failure and the sequence continues.
   */
  public void createProperties(Context context)
  {
    //
    // Create XL dynamic properties
    //
    long startXLDynProperties = System.currentTimeMillis();
    
    // Registers the shared dynamic properties on the class before properties bound to them are
    // added by the next step.
    createXLDynProperties();
    
    long endXLDynProperties = System.currentTimeMillis();
    // Elapsed milliseconds are divided by 1000 and printed with two decimals; for example 1234 ms
    // prints "1.23".
    if(Log.OLOGGER.isTraceEnabled()) Log.BLOGGER.info(Log.getTenantMarker(tenant),"Time taken to createXLDynProperties (s) = {}",
      String.format("%.2f",((float)(endXLDynProperties - startXLDynProperties) / 1000.0F)));
    
    // Create custom properties
    long startXLConfigProperties = System.currentTimeMillis();
    
    createXLConfigProperties();
    
    long endXLConfigProperties = System.currentTimeMillis();
    if(Log.OLOGGER.isTraceEnabled()) Log.BLOGGER.info(Log.getTenantMarker(tenant),"Time taken to createXLConfigProperties (s) = {}",
      String.format("%.2f",((float)(endXLConfigProperties - startXLConfigProperties) / 1000.0F)));

    long startApplyModel = System.currentTimeMillis();
    // First push of dml, carrying the new properties and dynamic properties.
    applyModel();
    long endApplyModel = System.currentTimeMillis();
    if(Log.OLOGGER.isTraceEnabled()) Log.BLOGGER.info(Log.getTenantMarker(tenant),"Time taken to applyModel (s) = {}",
      String.format("%.2f",((float)(endApplyModel - startApplyModel) / 1000.0F)));
    
    long startResetFacet = System.currentTimeMillis();
    // Runs on dml in memory after the first push; the second applyModel sends its changes.
    resetFacetMaxPerLevel();
    long endResetFacet = System.currentTimeMillis();
    if(Log.OLOGGER.isTraceEnabled()) Log.BLOGGER.info(Log.getTenantMarker(tenant),"Time taken to resetFacetMaxPerLevel (s) = {}",
      String.format("%.2f",((float)(endResetFacet - startResetFacet) / 1000.0F)));
    
    //
    // Fix up the SearchLogics created by MAMI
    //
    long startSearchLogics = System.currentTimeMillis();
    // Reads the properties from dml and the sixw maps, rewrites both search logics and pushes
    // them. It also changes property advanced params inside dml.
    fixupSearchLogics(context);
    long endSearchLogics = System.currentTimeMillis();
    if(Log.OLOGGER.isTraceEnabled()) Log.BLOGGER.info(Log.getTenantMarker(tenant),"Time taken to fixupSearchLogics (s) = {}",
      String.format("%.2f",((float)(endSearchLogics - startSearchLogics) / 1000.0F)));
    
    long startApplyModel2 = System.currentTimeMillis();
    // Sends the facet roots and generateFacet flags that fixupSearchLogics set on the data model
    // properties.
    applyModel();
    long endApplyModel2 = System.currentTimeMillis();
    if(Log.OLOGGER.isTraceEnabled()) Log.BLOGGER.info(Log.getTenantMarker(tenant),"Time taken to applyModel 2nd (s) = {}",
      String.format("%.2f",((float)(endApplyModel2 - startApplyModel2) / 1000.0F)));

    long startMapping = System.currentTimeMillis();
    // Must follow fixupSearchLogics, because it derives its field list from the sxisl prefix
    // handlers and facets pushed by that step.
    fixupMapping(context);
    long endMapping = System.currentTimeMillis();
    if(Log.OLOGGER.isTraceEnabled()) Log.BLOGGER.info(Log.getTenantMarker(tenant),"Time taken to fixupMapping (s) = {}",
      String.format("%.2f",((float)(endMapping - startMapping) / 1000.0F)));

    // Fill ontology 
    OntologyHandler ontolHandler = new OntologyHandler(context, mamiClient);
    // Ontology properties are created through a separate handler sharing the same MAMIClient and
    // configuration.
    ontolHandler.createProperties(context, dmCfg);

    long startSearchAPI = System.currentTimeMillis();
    // Sets tok0 on the suggest command of every search API config.
    fixupSearchAPI();
    long endSearchAPI = System.currentTimeMillis();
    if(Log.OLOGGER.isTraceEnabled()) Log.BLOGGER.info(Log.getTenantMarker(tenant),"Time taken to fixupSearchAPI (s) = {}",
      String.format("%.2f",((float)(endSearchAPI - startSearchAPI) / 1000.0F)));
    
    //
    // Fix up Suggest
    //
    long startSuggest = System.currentTimeMillis();
    // Relies on suggestableSixwFields, which createXLConfigProperties filled earlier in this run.
    fixupSuggest(context);
    long endSuggest = System.currentTimeMillis();
    if(Log.OLOGGER.isTraceEnabled()) Log.BLOGGER.info(Log.getTenantMarker(tenant),"Time taken to fixupSuggest (s) = {}",
      String.format("%.2f",((float)(endSuggest - startSuggest) / 1000.0F)));

    long startApplyModel3 = System.currentTimeMillis();
    // Final push of dml after the remaining steps.
    applyModel();
    long endApplyModel3 = System.currentTimeMillis();
    if(Log.OLOGGER.isTraceEnabled()) Log.BLOGGER.info(Log.getTenantMarker(tenant),"Time taken to applyModel 3rd (s) = {}",
      String.format("%.2f",((float)(endApplyModel3 - startApplyModel3) / 1000.0F)));

  }

  /**
   * Caps category values per level at dmCfg.getMaxParValues for faceted properties. It covers both
   * the plain properties of "sxiclass" and the properties wrapped in its dynamic properties.
   * Failures are logged, not thrown.
   */
  private void resetFacetMaxPerLevel()
  {
    try
    {
      DataModelClass dmc = dml.getDataModelByName("sximodel").getClass("sxiclass");
      List<Property> properties = dmc.getProperty();
      int maxParValues = dmCfg.getMaxParValues();
      for (Property p : properties)
      {
        setPropFacetMaxPerLevel(p, maxParValues);
      }
      List<DynamicProperty> dProperties = dmc.getDynamicProperty();
      for (DynamicProperty dp : dProperties)
      {
        setPropFacetMaxPerLevel(dp.getProperty(), maxParValues);
      }
      
      if (Log.BLOGGER.isDebugEnabled())
      {
        Log.BLOGGER.debug(Log.getTenantMarker(tenant),"reset Category Facet MaxPerLevel.");
      }
    }
    catch (Exception e)
    {
      Log.OLOGGER.error(Log.getTenantMarker(tenant),"Error while resetting Category Facet MaxPerLevel ", e);
    }
  }

  /**
   * Only alphanumerical and numerical properties flagged as facets are changed; any other property
   * kind is left as is.
   */
  private void setPropFacetMaxPerLevel(Property p, int maxParValues) throws Exception
  {
    if (p instanceof AlphanumProperty)
    {
      if (((AlphanumProperty) p).isFacet())
      {
        ((AlphanumProperty) p).getAdvancedParams().setCategoryFacetMaxPerLevel(maxParValues);
      }
    }
    else if (p instanceof NumericalProperty)
    {
      if (((NumericalProperty) p).isFacet())
      {
        ((NumericalProperty) p).getAdvancedParams().setCategoryFacetMaxPerLevel(maxParValues);
      }
    }
  }

  /**
   * Same value as CLASS_PREFIX; used to build "sxiclass_<property>" handler names.
   */
  static String sxiclass = "sxiclass_";

  /**
   * Rebuilds the "sxisl" and "validate" search logics from the data model and the sixw maps. It
   * resets limits, spell checking, facets and query prefix handlers, then adds per-property
   * handlers, sorts, metas and facets. Afterwards it adds the fixed text, textbw, nomenclature,
   * wildcard and security handlers and replaces the hit metas. The edited list is pushed once,
   * after both logics are done. An exception outside the per-property block skips the push and is
   * only logged.
   */
  private void fixupSearchLogics(Context context)
  {
    if (Log.BLOGGER.isDebugEnabled())
    {
      Log.BLOGGER.debug(Log.getTenantMarker(tenant),"fix up SearchLogics");
    }

    try
    {
      boolean approximation = dmCfg.isApproximation();
      int maxHitsPerSlice = dmCfg.getMaxHitsPerSlice();
      int maxQueryTimeMs = dmCfg.getMaxQueryTimeMS();
      int maxTotalTimeMs = dmCfg.getMaxTotalTimeMS();
      int maxMatches = dmCfg.getMaxMatches();
      boolean enabledSpellChecker = dmCfg.getEnabled();

      SearchLogicList sll = this.mamiClient.getMAMIManagers().getSearchManager().getSearchLogicList();
      SearchLogicListHelper helper = new SearchLogicListHelper(sll);

      // Both logics get the same rework. Only "sxisl" receives the hit and time limits from dmCfg.
      for (String searchLogicName : new String[] { "sxisl", "validate" })
      {
        if (Log.BLOGGER.isTraceEnabled())
        {
          Log.BLOGGER.trace(Log.getTenantMarker(tenant),"start search logic: " + searchLogicName);
          Log.BLOGGER.trace(Log.getTenantMarker(tenant),"************************************* start search logic: " + searchLogicName);
        }

        SearchLogic searchLogic = helper.getSearchLogic(searchLogicName);

        RelatedTermsSynthesisConfig relatedTermConfig = new RelatedTermsSynthesisConfig();

        if (searchLogicName.equals("sxisl"))
        {
          searchLogic.getLimitsConfig().setMaxHitsPerSlice(maxHitsPerSlice);
          searchLogic.getLimitsConfig().setMaxQueryTimeMS(maxQueryTimeMs);
          searchLogic.getLimitsConfig().setMaxTotalTimeMS(maxTotalTimeMs);
          searchLogic.getSpellCheckerConfig().setEnabled(enabledSpellChecker);
        }

        // The spell checker flag is applied to both logics; for "sxisl" it is set a second time
        // here with the same value.
        SpellCheckerConfig spellChecker = searchLogic.getSpellCheckerConfig();
        spellChecker.setEnabled(enabledSpellChecker);

        // dict0 and tok0 are the same dictionary and tokenization names used by the text handlers
        // built below.
        relatedTermConfig.setDictionaryName("dict0");
        searchLogic.setRelatedTermsSynthesisConfig(relatedTermConfig);
        searchLogic.setSpellCheckerConfig(spellChecker);

        searchLogic.setTokenizationConfig("tok0");

        // Only facets declared on the "sxiclass" class get the per-level cap.
        for (Facet facet : searchLogic.getFacetsConfig().getFacet())
        {
          if ("sxiclass".equals(facet.getDataModelClass()))
          {
            facet.setMaxCategoriesPerLevel(dmCfg.getMaxParValues());
          }
        }

        // Modify general search logic parameters
        UQLConfig uqlConfig = searchLogic.getUQLConfig();
        // A query that uses an unknown prefix is evaluated as false instead of failing.
        uqlConfig.setMissingPrefixBehaviour(UQLConfig.MissingPrefixBehaviour.REPLACE_BY_FALSE);
        // query expansion config
        uqlConfig.setQueryExpansionConfig(new QueryExpansionConfig().withDetectCJ(false));

        SortConfig sortConfig = null;

        // Default XL config
        RelevanceConfig relevance = searchLogic.getRelevanceConfig();
        // When the relevance config or its sort config is missing, sortConfig stays null.
        // createdDS6WSortByMetaFacets then returns at once for every property, so no sorts, sixw
        // metas or sixw facets are added to this logic.
        if (relevance != null)
        {
          if (relevance.getTermScoreConfig() != null)
          {
            relevance.getTermScoreConfig().setType(TermScoreConfig.Type.RANK_IDF);
          }
          sortConfig = relevance.getSortConfig();
          if (sortConfig != null)
          {
            sortConfig.setDiscardInvalidSort(true);
          }
        }

        // Remove query prefix handler related to sxiclass
        List<QueryPrefixHandler> newQPHList = new ArrayList<QueryPrefixHandler>();
        // Drops every handler whose name starts with "sxiclass", so the property loop below
        // rebuilds them from the current data model. After this, the checks for an existing
        // "sxiclass_<name>" handler only see handlers added during this pass.
        for (QueryPrefixHandler qph : uqlConfig.getQueryPrefixHandler())
        {
          if (!qph.getName().startsWith("sxiclass"))
          {
            newQPHList.add(qph);
          }
        }
        uqlConfig.getQueryPrefixHandler().clear();
        uqlConfig.getQueryPrefixHandler().addAll(newQPHList);

        DataModelClass dmc = dml.getDataModelByName("sximodel").getDataModelClassByName("sxiclass");

        List<Meta> fields = new ArrayList<Meta>();

        // correct the category facet definition
        List<Facet> facetList = searchLogic.getFacetsConfig().getFacet();

        // Every DateFacet is removed. Date properties instead get category or explicit-range
        // facets from createdDS6WSortByMetaFacets.
        List<Facet> newFacetList = new ArrayList<Facet>();
        for(Facet ft : facetList) {
          if(ft instanceof DateFacet) {
              continue;
          }
          newFacetList.add(ft);
        }
        facetList.clear();
        facetList.addAll(newFacetList);

        // remove existing tree categories with categories and newcategories field
        if (searchLogic.getUQLConfig().getQueryPrefixHandlerByName("ds6w") != null)
        {
          searchLogic.getUQLConfig().removeQueryPrefixHandlerByName("ds6w");
        }
        if (searchLogic.getFacetsConfig().getFacetById("ds6w") != null)
        {
          searchLogic.getFacetsConfig().removeFacetById("ds6w");
        }
       
        if (searchLogic.getUQLConfig().getQueryPrefixHandlerByName("ds6waltexplicit") != null)
        {
          searchLogic.getUQLConfig().removeQueryPrefixHandlerByName("ds6waltexplicit");
        }
        if (searchLogic.getFacetsConfig().getFacetById("ds6waltexplicit") != null)
        {
          searchLogic.getFacetsConfig().removeFacetById("ds6waltexplicit");
        }

        // The ds6w facet and handler are built by hand below, so the property's own prefix
        // generation is switched off. For ds6waltexplicit, facet and analysis generation are
        // switched off as well.
        if ((dmc.getPropertyByName("ds6w") instanceof AlphanumProperty))
        {
          AlphanumProperty property = (AlphanumProperty) dmc.getPropertyByName("ds6w");
          AdvancedParams adParams = property.getAdvancedParams();
          adParams.setGeneratePrefix(false);
          property.setAdvancedParams(adParams);
        }
        if ((dmc.getPropertyByName("ds6waltexplicit") instanceof AlphanumProperty))
        {
          AlphanumProperty property = (AlphanumProperty) dmc.getPropertyByName("ds6waltexplicit");
          AdvancedParams adParams = property.getAdvancedParams();
          adParams.setGeneratePrefix(false);
          adParams.setGenerateFacet(false);
          adParams.setGenerateAnalysis(false);
          property.setAdvancedParams(adParams);
        }

        // The ds6w facet reads the "categories" field under Top/ClassProperties/ds6w. The
        // alternative one reads "newcategories" under Top/NewClassProperties/ds6w. Both are at
        // most 10 levels deep and use the same per-level cap.
        facetList.add(new CategoryFacet().withCategoryField("categories").withDataModelClass("sxiclass").withId("ds6w").withInNavigation(true).withMaxCategoryTreeDepth(10).withRoot("Top/ClassProperties/ds6w").withMaxCategoriesPerLevel(dmCfg.getMaxParValues()));

        facetList.add(new CategoryFacet().withCategoryField("newcategories").withDataModelClass("sxiclass").withId("ds6waltexplicit").withInNavigation(true).withMaxCategoryTreeDepth(10).withRoot("Top/NewClassProperties/ds6w").withMaxCategoriesPerLevel(dmCfg.getMaxParValues()));

        CategoryPrefixHandler catQueryPrefixHandler = new CategoryPrefixHandler().withDataModelClass("sxiclass").withIndexField("categories").withName("ds6w").withRoot("Top/ClassProperties/ds6w");
        searchLogic.getUQLConfig().getQueryPrefixHandler().add(catQueryPrefixHandler);

        // To be able to search on altExplicit
        CategoryPrefixHandler catQueryPrefixHandlerAlt = new CategoryPrefixHandler().withDataModelClass("sxiclass").withIndexField("newcategories").withName("ds6waltexplicit").withRoot("Top/NewClassProperties/ds6w");
        searchLogic.getUQLConfig().getQueryPrefixHandler().add(catQueryPrefixHandlerAlt);
        
        List<Property> allProp = dmc.getProperty();

        // Live key view of sixwFields; membership marks a property as a sixw property.
        Set<String> sixwFieldsSet = sixwFields.keySet();

        // With the new indexed security, the 'mxov' prefix handler is removed.
        if (Config.useNewIndexedSecurity())
        {
          searchLogic.getUQLConfig().removeQueryPrefixHandlerByName("mxov");
        }

        // A failure inside this block stops the remaining properties and the majorid meta for this
        // logic. It is logged, and the fixed handlers below are still configured.
        try
        {
          for (Property p : allProp)
          {
            if ((p instanceof AlphanumProperty))
            {
              AlphanumProperty dp = (AlphanumProperty) p;
              boolean isInternal = "internal".equals(dp.comment);
              // Skip internal properties and properties generating their own facet
              if ((!dp.getAdvancedParams().isGenerateFacet() || !dp.isFacet()) && !isInternal)
              {
                // A null dynamic property name passes the two equalsIgnoreCase tests, since they
                // return false for null, and is then stopped by the explicit null test.
                String dynPropName = dp.getDynamicProperty();

                //
                // No QPH for:
                // - binary properties
                // - non faceted boolean properties
                // - properties without dynamic property
                // - properties which already have a sxiclass_ query prefix handler
                //
                if (!AbstractDynPropFactory.DynPropClzEnum.nofacet_bin_nofts_noram.name().equalsIgnoreCase(dynPropName)
                    && !AbstractDynPropFactory.DynPropClzEnum.nofacet_intbool_nofts_noram.name().equalsIgnoreCase(dynPropName)
                    && dynPropName != null
                    && searchLogic.getUQLConfig().getQueryPrefixHandlerByName(sxiclass + p.getName()) == null)
                {
                  // The handler is named "sxiclass_<property>", searches "sxiclass_<dynamic
                  // property>" and uses the property name as alias. Example: property
                  // "ds6w_58_label" on "facet_str_fts_noram" gives handler
                  // "sxiclass_ds6w_58_label" over index field "sxiclass_facet_str_fts_noram".
                  boolean patternSearch = dp.getAdvancedParams().isPatternSearchEnabled();

                  // generate a custom field query handler for each tagging property
                  FullTextPrefixHandler fieldsPH = new FullTextPrefixHandler().withName(sxiclass + p.getName()).withIndexFields(sxiclass + dynPropName).withForcedDynamicMetaName(p.getName())
                      .withDataModelState("customized").withAliases(p.getName()).withPatternSearch(patternSearch).withTokenizationConfig("tok0").withPatternMaxMatches(maxMatches);
                  // Faceted sixw properties also get a "<name>_cf" category handler over
                  // "newcategories". Its root comes from getVirtualRoot in the new-tree form,
                  // typed xsd:boolean when the dynamic property contains "_intbool_" and
                  // xsd:string otherwise.
                  if ((dp.isFacet()) && (sixwFieldsSet.contains(p.getName())))
                  {
                    String type = "xsd:string";
                    if (dynPropName.contains("_intbool_"))
                    {
                      type = "xsd:boolean";
                    }
                    CategoryPrefixHandler catQueryPrefixHandler2 = new CategoryPrefixHandler().withDataModelClass("sxiclass").withIndexField("newcategories").withName(p.getName() + "_cf")
                        .withRoot(getVirtualRoot(context, p.getName(), type, true));
                    if (searchLogic.getUQLConfig().getQueryPrefixHandlerByName(p.getName() + "_cf") != null)
                    {
                      searchLogic.getUQLConfig().removeQueryPrefixHandlerByName(p.getName() + "_cf");
                    }
                    searchLogic.getUQLConfig().getQueryPrefixHandler().add(catQueryPrefixHandler2);

                    // Boolean facets get their "sxiclass_<name>" handler as a category handler on
                    // "categories" (old tree). Their dynamic property has no "_str_", so no
                    // full-text handler is added for them further down.
                    if ("xsd:boolean".equals(type))
                    {
                      CategoryPrefixHandler catQueryPrefixHandler1 = new CategoryPrefixHandler().withDataModelClass("sxiclass").withIndexField("categories").withName(sxiclass + p.getName())
                          .withDataModelState("customized").withRoot(getVirtualRoot(context, p.getName(), type, false)).withAliases(p.getName());
                      if (searchLogic.getUQLConfig().getQueryPrefixHandlerByName(sxiclass + p.getName()) != null)
                      {
                        searchLogic.getUQLConfig().removeQueryPrefixHandlerByName(sxiclass + p.getName());
                      }
                      searchLogic.getUQLConfig().getQueryPrefixHandler().add(catQueryPrefixHandler1);

                    }

                    if (searchLogic.getUQLConfig().getQueryPrefixHandlerByName(p.getName() + "_cfph") != null)
                    {
                      searchLogic.getUQLConfig().removeQueryPrefixHandlerByName(p.getName() + "_cfph");
                    }
                  }

                  // Identifier properties, and string properties other than pathsr and internal
                  // path or link fields, switch to literal lower-case matching with no semantic
                  // content or tokenization. In "sxisl" every such handler is switched. In
                  // "validate" only aliases listed in KEEP_VALIDATE_PREFIXES are switched, and the
                  // others keep tokenized matching.
                  if ("identifier".equalsIgnoreCase(dp.getSemanticType())
                      || (dynPropName.contains("_str_") && !PATHSR.equals(p.getName())
                          && !p.getName().startsWith(IndexingUtils.escapeFieldName("internal_path_"))
                          && !p.getName().startsWith(IndexingUtils.escapeFieldName("internal_link_"))))
                  {
                    // In the validate search logic, only the kept prefixes lose their semantic content
                    boolean isKeptValidatePrefix = false;
                    for (String kvPrefix : Config.KEEP_VALIDATE_PREFIXES)
                    {
                      // The alias compared here is the property name set on the handler above.
                      if (fieldsPH.getAliases().equalsIgnoreCase(kvPrefix))
                      {
                        isKeptValidatePrefix = true;
                      }
                    }

                    if (!"validate".contentEquals(searchLogicName) || isKeptValidatePrefix)
                    {
                      fieldsPH.withSemanticContent(false).withTokenizationConfig(null).withMatchingMode("lowercase");
                    }
                  }

                  // Spell check
                  if (searchLogic.getUQLConfig().getQueryPrefixHandlerByName("sxiclass_" + p.getName() + "_ph") != null)
                  {
                    searchLogic.getUQLConfig().removeQueryPrefixHandlerByName("sxiclass_" + p.getName() + "_ph");
                  }

                  // Stale "sxiclass_<name>_ph" and bare "<name>" handlers are removed before the
                  // new one is added, so one name never has two handlers.
                  if (searchLogic.getUQLConfig().getQueryPrefixHandlerByName(p.getName()) != null)
                  {
                    searchLogic.getUQLConfig().removeQueryPrefixHandlerByName(p.getName());
                  }
                  // Only string dynamic properties get the full-text handler. Other kinds rely on
                  // the category handlers added above.
                  if (dynPropName.contains("_str_"))
                  {
                    searchLogic.getUQLConfig().getQueryPrefixHandler().add(fieldsPH);
                  }
                }
              }
            }
            else if ((p instanceof NumericalProperty))
            {
              NumericalProperty dp = (NumericalProperty) p;
              boolean isInternal = "internal".equals(dp.comment);
              // Only faceted, non-internal sixw numerical properties are considered here.
              if ((dp.isFacet()) && (!isInternal) && (sixwFieldsSet.contains(p.getName())))
              {
                String dynPropName = dp.getDynamicProperty();

                // Only faceted date, datetime and integer properties without a sxiclass_ query prefix handler
                if ((AbstractDynPropFactory.DynPropClzEnum.facet_datetime_nofts_noram.name().equalsIgnoreCase(dynPropName)
                    || AbstractDynPropFactory.DynPropClzEnum.facet_datetime_nofts_ram.name().equalsIgnoreCase(dynPropName)
                    || AbstractDynPropFactory.DynPropClzEnum.facet_date_nofts.name().equalsIgnoreCase(dynPropName)
                    || AbstractDynPropFactory.DynPropClzEnum.facet_num_nofts_noram.name().equalsIgnoreCase(dynPropName)
                    || AbstractDynPropFactory.DynPropClzEnum.facet_num_nofts_noram.name().equalsIgnoreCase(dynPropName))
                    && dynPropName != null
                    && searchLogic.getUQLConfig().getQueryPrefixHandlerByName(sxiclass + p.getName()) == null)
                {
                  // Let's add the proper interval category facet
                  String type = "xsd:date";
                  // Numbers use an xsd:integer root; date and datetime use xsd:date. The "_cf"
                  // handler is replaced if present, as for alphanumerical facets.
                  if (dynPropName.contains("_num_"))
                  {
                    type = "xsd:integer";
                  }

                  CategoryPrefixHandler catQueryPrefixHandler2 = new CategoryPrefixHandler().withDataModelClass("sxiclass").withIndexField("newcategories").withName(p.getName() + "_cf")
                      .withRoot(getVirtualRoot(context, p.getName(), type, true));
                  if (searchLogic.getUQLConfig().getQueryPrefixHandlerByName(p.getName() + "_cf") != null)
                  {
                    searchLogic.getUQLConfig().removeQueryPrefixHandlerByName(p.getName() + "_cf");
                  }
                  searchLogic.getUQLConfig().getQueryPrefixHandler().add(catQueryPrefixHandler2);
                }
              }
            }
            // Sixw properties other than ds6w get a sort entry and, when needed, metas and facets.
            // ds6w itself keeps the category facet built above.
            if(p instanceof DataProperty) {
              String propertyName = p.getName();
              // filter only sixw (with ds6w). Do not want to add the reference category to address the category path.
              if(sixwFieldsSet.contains(propertyName) && !"ds6w".equals(propertyName)) {
                createdDS6WSortByMetaFacets(context, dmc, p, sortConfig, searchLogic, fields, facetList, ((DataProperty)p).isFacet());
              }
            }
          }

          // Truncate the standard meta majorid to 32 characters
          Meta majorIdMeta = new Meta().withName("majorid");
          // The majorid meta shows the "<class>_majorid" index field cut to 32 characters; strict
          // truncation is requested.
          MetaSpecificOperation metaSpecificOperation = new TruncateOperation().withMaxLength(32).withStrict(true).withName("Truncation");
          FieldSource truncSource = new FieldSource().withIndexField(dmc.getName() + "_majorid");

          majorIdMeta.withMetaSpecificOperation(metaSpecificOperation).withMetaSource(truncSource).withDataModelClass("sxiclass").withDataModelState("customized");

          fields.add(majorIdMeta);
        }
        catch(Exception e)
        {
          Log.OLOGGER.error(Log.getTenantMarker(tenant),"Failed to do fixupSearchLogics ", e);
        }
        catch(Throwable e)
        {
          Log.OLOGGER.error(Log.getTenantMarker(tenant),"Failed to do fixupSearchLogics ", e);
        }

        // Legacy handlers are dropped on every run; the text handlers below replace them.
        if (searchLogic.getUQLConfig().getQueryPrefixHandlerByName("SXIPrefixHandler") != null)
        {
          searchLogic.getUQLConfig().removeQueryPrefixHandlerByName("SXIPrefixHandler");
        }
        if (searchLogic.getUQLConfig().getQueryPrefixHandlerByName("phtextsxitok") != null)
        {
          searchLogic.getUQLConfig().removeQueryPrefixHandlerByName("phtextsxitok");
        }
        if (searchLogic.getUQLConfig().getQueryPrefixHandlerByName("phtextsxitokspecial") != null)
        {
          searchLogic.getUQLConfig().removeQueryPrefixHandlerByName("phtextsxitokspecial");
        }

        // For mxentry and mxreadentry, a custom handler "<name>withcustomqph" is added only if
        // missing and only when the property exists and is alphanumerical. Its key values are
        // Separator "|", DynamicProperty "sxiclass_<dynamic property>", Any "any" and Property set
        // to the name.
        for (String valueQPH : new String[]{"mxentry", "mxreadentry"})
        {
          if (searchLogic.getUQLConfig().getQueryPrefixHandlerByName(valueQPH+ "withcustomqph") == null)
          {
            Property p = dmc.getPropertyByName(valueQPH);
            if (p != null)
            {
              if ((p instanceof AlphanumProperty))
              {
                AlphanumProperty ap = (AlphanumProperty) p;
    
                CustomPrefixHandler newQueryPrefixHandler = new CustomPrefixHandler();
                newQueryPrefixHandler.setName(valueQPH+ "withcustomqph");
                newQueryPrefixHandler.setClassId("com.calnera.search.qph.indexedsecurity.IndexedSecurityCombinatorial");
                KeyValue attrSeparator = new KeyValue();
                attrSeparator.setKey("Separator");
                attrSeparator.setValue("|");
                KeyValue dynProp = new KeyValue();
                dynProp.setKey("DynamicProperty");
                dynProp.setValue(sxiclass + ap.getDynamicProperty());
                KeyValue any = new KeyValue();
                any.setKey("Any");
                any.setValue("any");
                KeyValue prop = new KeyValue();
                prop.setKey("Property");
                prop.setValue("" + valueQPH);
    
                newQueryPrefixHandler.getKeyValue().add(attrSeparator);
                newQueryPrefixHandler.getKeyValue().add(dynProp);
                newQueryPrefixHandler.getKeyValue().add(any);
                newQueryPrefixHandler.getKeyValue().add(prop);
    
                searchLogic.getUQLConfig().getQueryPrefixHandler().add(newQueryPrefixHandler);
              }
            }
          }
        }
        
        // "text" is always removed and rebuilt: pattern search on, index field weight "2", tok0
        // and dict0. It also becomes the default handler. If the helper returns null, the error is
        // logged and the default still names "text".
        searchLogic.getUQLConfig().removeQueryPrefixHandlerByName("text");
        
        FullTextPrefixHandler qph = SearchLogicListHelper.makeFullTextPrefixHandler("text", null, "text", null, "tok0", "dict0");
        if (qph == null)
        {
          Log.OLOGGER.error(Log.getTenantMarker(tenant),"Failed to make FullTextPrefixHandler for text");
        }
        else
        {
          qph.withPatternSearch(true);
          qph.withPatternMaxMatches(maxMatches);
          qph.setIndexFieldWeights("2");
          searchLogic.getUQLConfig().getQueryPrefixHandler().add(qph);
        }
        searchLogic.getUQLConfig().setDefaultPrefixHandler("text");
        
        // BW_QPH
        if(null != searchLogic.getUQLConfig().getQueryPrefixHandlerByName("textbw"))
        {
          searchLogic.getUQLConfig().removeQueryPrefixHandlerByName("textbw");
        }
        // "textbw" is built like "text" but without semantic content, tokenization or dictionary,
        // so it matches literally. The nomenclature handler and the highlight metas refer to it.
        FullTextPrefixHandler qph_bw = SearchLogicListHelper.makeFullTextPrefixHandler("textbw", null, "textbw", null, "tok0", "dict0");
        if(null == qph_bw)
        {
          Log.OLOGGER.error(Log.getTenantMarker(tenant),"Failed to make FullTextPrefixHandler for textbw");
        }
        else
        {
          qph_bw.withPatternSearch(true);
          qph_bw.withPatternMaxMatches(maxMatches);
          qph_bw.setIndexFieldWeights("2");
          qph_bw.withSemanticContent(false).withTokenizationConfig(null).withDictionaryName(null);
          searchLogic.getUQLConfig().getQueryPrefixHandler().add(qph_bw);
        }
        
        
        // With approximation on, the text handler gets the "approximate{}" expansion; otherwise
        // any expansion is cleared.
        QueryPrefixHandler text = searchLogic.getUQLConfig().getQueryPrefixHandlerByName("text");
        if (text != null)
        {
          if (approximation)
          {
            text.setQueryExpansionConfig("approximate{}");
          }
          else
          {
            text.setQueryExpansionConfig(null);
          }
        }

        List<QueryPrefixHandler> all = searchLogic.getUQLConfig().getQueryPrefixHandler();
        List<QueryPrefixHandler> targets = new ArrayList();
        // Handlers are collected first and removed in a second loop, so the list being iterated is
        // not modified while it is read.
        for (QueryPrefixHandler queryByPrefixHandler : all)
        {
          if ((queryByPrefixHandler != null) && ((queryByPrefixHandler instanceof FullTextPrefixHandler)))
          {
            targets.add(queryByPrefixHandler);
          }
        }

        // Remove the 'sxitok' full text prefix handlers previously generated.
        for (QueryPrefixHandler queryByPrefixHandler : targets)
        {
          String name = queryByPrefixHandler.getName();
          if(name.equals("text") || name.equals("textbw"))
            continue;
          // Generated "sxitok" full-text handlers are removed; text and textbw are kept even if
          // their names were to match.
          if(name.contains("sxitok")) {
            searchLogic.getUQLConfig().removeQueryPrefixHandlerByName(name);
            targets.remove(name);
          }
        }
        
        // Handler names and the minimum size come from FTSConstants. Existing handlers with those
        // names are removed by object before the new ones are added.
        String nomenclaturePh = FTSConstants.getNomenclaturePh();
        String nomenclaturePhSlash = FTSConstants.getNomenclaturePhSlash();
        String nomenclatureUqcSize = FTSConstants.getNomenclatureMinUqcSize();
        
        if (searchLogic.getUQLConfig().getQueryPrefixHandlerByName(nomenclaturePh) != null)
        {
          searchLogic.getUQLConfig().getQueryPrefixHandler().remove(searchLogic.getUQLConfig().getQueryPrefixHandlerByName(nomenclaturePh));
        }
        if (searchLogic.getUQLConfig().getQueryPrefixHandlerByName(nomenclaturePhSlash) != null)
        {
          searchLogic.getUQLConfig().getQueryPrefixHandler().remove(searchLogic.getUQLConfig().getQueryPrefixHandlerByName(nomenclaturePhSlash));
        }
        
        CustomPrefixHandler newNomenClaturePrefixHandler = new CustomPrefixHandler();
        newNomenClaturePrefixHandler.setName(nomenclaturePh);
        newNomenClaturePrefixHandler.setClassId("com.calnera.search.qph.wildcard.WildCardPrefixHandler");

        if (approximation)
        {
          newNomenClaturePrefixHandler.setQueryExpansionConfig("approximate{}");
        }
        else
        {
          newNomenClaturePrefixHandler.setQueryExpansionConfig(null);
        }

        // The nomenclature handler gets three settings: "text" as normal target, "textbw" as
        // nomenclature target, and the UQC size limit.
        KeyValue prefixHandlerTarget = new KeyValue();
        prefixHandlerTarget.setKey("PrefixHandlerTarget");
        prefixHandlerTarget.setValue("text");
        KeyValue prefixHandlerTargetForNomenclature = new KeyValue();
        prefixHandlerTargetForNomenclature.setKey("PrefixHandlerTargetNomenclature");
        prefixHandlerTargetForNomenclature.setValue("textbw");
        KeyValue uqcSizeMin = new KeyValue();
        uqcSizeMin.setKey("UQCSizeLimit");
        uqcSizeMin.setValue(nomenclatureUqcSize);
        
        newNomenClaturePrefixHandler.getKeyValue().add(prefixHandlerTarget);
        newNomenClaturePrefixHandler.getKeyValue().add(prefixHandlerTargetForNomenclature);
        newNomenClaturePrefixHandler.getKeyValue().add(uqcSizeMin);
        
        // The slash handler rewrites "/" in the query into "_47_" through the Source and
        // Replacement settings.
        CustomPrefixHandler newNomenClatureSlashPrefixHandler = new CustomPrefixHandler();
        newNomenClatureSlashPrefixHandler.setName(nomenclaturePhSlash);
        newNomenClatureSlashPrefixHandler.setClassId("com.exalead.EscapePrefixHandler");
  
        KeyValue valueSrc = new KeyValue();
        valueSrc.setKey("Source");
        valueSrc.setValue("/");
        
        KeyValue valueReplace = new KeyValue();
        valueReplace.setKey("Replacement");
        valueReplace.setValue("_47_");
        
        newNomenClatureSlashPrefixHandler.getKeyValue().add(valueSrc);
        newNomenClatureSlashPrefixHandler.getKeyValue().add(valueReplace);
        
        // The slash handler is added before the nomenclature handler in the list.
        searchLogic.getUQLConfig().getQueryPrefixHandler().add(newNomenClatureSlashPrefixHandler);
       
        searchLogic.getUQLConfig().getQueryPrefixHandler().add(newNomenClaturePrefixHandler);
        
        // QUERY PREFIX FOR WILDCARD CUSTOMIZATION On Query:
        String pqPh = FTSConstants.getPqPh();
        String pqUqcSize = FTSConstants.getPqMinUqcSize();
        
        if(searchLogic.getUQLConfig().getQueryPrefixHandlerByName(pqPh) != null)
        {
          searchLogic.getUQLConfig().getQueryPrefixHandler().remove(searchLogic.getUQLConfig().getQueryPrefixHandlerByName(pqPh));
        }
        
        // The query wildcard handler is always added. Whether it acts is passed as IsActive
        // ("true" or "false" from the flag), together with its UQC size limit.
        CustomPrefixHandler wildCardAddInQueryPrefixHandler = new CustomPrefixHandler();
        wildCardAddInQueryPrefixHandler.setName(pqPh);
        // Here need class name for qph
        wildCardAddInQueryPrefixHandler.setClassId("com.calnera.search.pq.wildcard.AddWildCardPrefixHandler");
        
        KeyValue pkvActive = new KeyValue();
        pkvActive.setKey("IsActive");
        pkvActive.setValue(Boolean.toString(_isWildCardActive));

        KeyValue uqcSizeMin2 = new KeyValue();
        uqcSizeMin2.setKey("UQCSizeLimit");
        uqcSizeMin2.setValue(pqUqcSize);
        
        wildCardAddInQueryPrefixHandler.getKeyValue().add(pkvActive);
        wildCardAddInQueryPrefixHandler.getKeyValue().add(uqcSizeMin2);
        
        searchLogic.getUQLConfig().getQueryPrefixHandler().add(wildCardAddInQueryPrefixHandler);
        
        // SUMMARY/HIGHLIGHT
        fixupSummary(context,fields);
        
        // Indexed VAULT
        IndexedVault[] st = dmCfg.indexedVaults();
        {
          // Only fields with type code 13 or 15 get an expand meta, for both their name and their
          // sixw. Each meta reads the nofacet_str_nofts_noram dynamic field with an exact match on
          // the escaped name, which is where fixupMapping copies these values. Lower-cased names
          // already handled in this vault are skipped.
          for (int i = 0; i < st.length; i++)
          {
            List<Field> fields1 = new LinkedList(Arrays.asList(st[i].indexedBOFields()));
            fields1.addAll(Arrays.asList(st[i].indexedRelFields()));
  
            //QPH For expand
            Set<String> processedFieldsInternalName = new HashSet<String>();
            {        
              for (Field field : fields1)
              {
                Set<String> propNames = new HashSet();
                propNames.add(field.getName());
                String sixw = field.getSixw();
                if ((sixw != null) && (!sixw.isEmpty()))
                {
                  propNames.add(sixw);
                }
  
                // Alias on ds6w prefix
                for (String propName : propNames)
                {
                  switch (field.getType())
                  {
                    // expand
                  case 13:
                  case 15:
                    if (!processedFieldsInternalName.contains(propName.toLowerCase()))
                    {
                      MatchRule mr = new MatchRule().withMode("exact").withPattern(IndexingUtils.escapeFieldName(propName));
                      DynamicFieldElementSource dynamicFieldElementSourceExpand = new DynamicFieldElementSource().withIndexField(CLASS_PREFIX
                          + nofacet_str_nofts_noram.getXLDynProperty().getProperty().getName()).withMatchRule(mr);
                      Meta expand = new Meta().withName(IndexingUtils.escapeFieldName(propName)).withDataModelState("customized").withMetaSource(dynamicFieldElementSourceExpand);
                      fields.add(expand);
                      processedFieldsInternalName.add(propName.toLowerCase());
                    }
                    break;
                  }
                }
              }
            }
          }
        }
        
        // Make the ds6w:resourceUid prefix handler also match the physicalid
        QueryPrefixHandler currentFieldPrefixHandler = searchLogic.getUQLConfig().getQueryPrefixHandlerByName(CLASS_PREFIX + IndexingUtils.escapeFieldName("ds6w:resourceUid".toLowerCase()));
        // Makes the resourceUid prefix, "sxiclass_" plus the escaped lower-case
        // "ds6w:resourceUid", also match physicalid.
        if (currentFieldPrefixHandler != null)
        {
          if ((currentFieldPrefixHandler instanceof TemplatePrefixHandler))
          {
            TemplatePrefixHandler template = (TemplatePrefixHandler) currentFieldPrefixHandler;
            // The indexOf check keeps reruns from appending the physicalid clause twice.
            if(template.getTemplate().indexOf("OR physicalid:(__QUERY__)") == -1)
            {
              template.setTemplate(template.getTemplate() + " OR physicalid:(__QUERY__)");
            }
          }
          // Prefix Handler is a full text
          if ((currentFieldPrefixHandler instanceof FullTextPrefixHandler))
          {
            // A full-text handler is renamed with a "redirect" suffix. A template handler then
            // takes over the original name and aliases; its template is the escaped name with
            // "redirect" OR physicalid:(__QUERY__).
            currentFieldPrefixHandler.setName(currentFieldPrefixHandler.getName() + "redirect");
            TemplatePrefixHandler tph = new TemplatePrefixHandler().withTemplate(IndexingUtils.escapeFieldName("ds6w:resourceUid".toLowerCase()) + "redirect OR physicalid:(__QUERY__)").withAliases(IndexingUtils.escapeFieldName("ds6w:resourceUid".toLowerCase())).withName(CLASS_PREFIX + IndexingUtils.escapeFieldName("ds6w:resourceUid".toLowerCase()));
            searchLogic.getUQLConfig().getQueryPrefixHandler().add(tph);
          }
        }
        else
        {
          // With no handler at all, the prefix only searches physicalid.
          TemplatePrefixHandler tphMin = new TemplatePrefixHandler().withTemplate("physicalid:(__QUERY__)").withAliases(IndexingUtils.escapeFieldName("ds6w:resourceUid".toLowerCase())).withName(CLASS_PREFIX + IndexingUtils.escapeFieldName("ds6w:resourceUid".toLowerCase()));
          searchLogic.getUQLConfig().getQueryPrefixHandler().add(tphMin);
        }
        // Hit metas are replaced wholesale. Only the metas built in this pass remain: majorid,
        // snippets, sixw metas and expand metas.
        searchLogic.getHitConfig().getMeta().clear();
        searchLogic.getHitConfig().withMeta(fields);

        if (Log.BLOGGER.isTraceEnabled())
        {
          Log.BLOGGER.trace(Log.getTenantMarker(tenant),"************************************* end search logic: " + searchLogicName);
          Log.BLOGGER.trace(Log.getTenantMarker(tenant),"end search logic: " + searchLogicName);
        }
      }
      
      // The list is pushed once, after both logics are edited, with the server's current version.
      // "validate" is set to tok0 just before.
      sll.setVersion(this.mamiClient.getMAMIManagers().getSearchManager().getSearchLogicList().getVersion());
      helper.setTokenization("validate", "tok0");
      SetSearchLogicList sslr = new SetSearchLogicList();
      sslr.setSearchLogicList(sll);
      this.mamiClient.getMAMIManagers().getSearchManager().setSearchLogicList(sslr);        
    }
    catch (Exception e)
    {
      Log.OLOGGER.error(Log.getTenantMarker(tenant),"Error while getting ", e);
    }
  }

  /**
   * Rewrites the "sximodel" index schema and analysis mappings so that customized fields, sixw
   * facets, dates and the textbw field are fed correctly. Customized mappings are dropped and
   * rebuilt from the dmCfg fields and from the sxisl prefix handlers pushed by fixupSearchLogics.
   * The index schema, analysis config and search logic lists are then pushed in that order. Any
   * exception stops the step before the pushes and is only logged.
   */
  private void fixupMapping(Context context)
  {
    try
    {
      if (Log.BLOGGER.isDebugEnabled())
      {
        Log.BLOGGER.debug(Log.getTenantMarker(tenant),"Customization mapping for FTS...");
      }
      IndexSchemaList isl = mamiClient.getMAMIManagers().getIndexingManager().getIndexSchemaList();

      // With the new indexed security, the 'mxov' field is removed.
      if (Config.useNewIndexedSecurity())
      {
        isl.getIndexSchemaByName("sximodel").removeFieldConfigByFieldName("mxov");
      }

      IndexSchemaListHelper islh = new IndexSchemaListHelper(isl);
      SearchLogicList sll = mamiClient.getMAMIManagers().getSearchManager().getSearchLogicList();
      SearchLogicListHelper sllh = new SearchLogicListHelper(sll);
      SearchLogic sl = sllh.getSearchLogic("sxisl");

      // FTS customization - create the "textbw" field

      String bw_name = "textbw";

      // textbw is added to the schema only once; later runs find it and leave it.
      boolean existsFieldBW = islh.hasField("sximodel", bw_name);

      if (!existsFieldBW)
      {
        islh.addField("sximodel", IndexSchemaListHelper.makeAlphanumField(bw_name, false, true, false, 8192, true, true));
      }

      AnalysisConfigList acl = mamiClient.getMAMIManagers().getIndexingManager().getAnalysisConfigList();

      AnalysisConfigListHelper acllh = new AnalysisConfigListHelper(acl);
      
      // Remove the RulesMatcher.0 semantic processor
      AnalysisPipeline analysisPipelineRemoveextra = acllh.getAnalysisConfig("sximodel").getAnalysisPipelineByName("sxiap");
      
      List<SemanticProcessor> listSpRM = analysisPipelineRemoveextra.getSemanticProcessor();
      
      SemanticProcessor spRM = null;
      
      // If several processors are named "RulesMatcher.0", the last one found is the one removed.
      for (SemanticProcessor cursor : listSpRM)
      {
        if (cursor.getName().contentEquals("RulesMatcher.0"))
        {
          spRM = cursor;
        }
      }
      
      if (spRM != null)
      {
        listSpRM.remove(spRM);
      }
        
      String analysisConfig = acl.getAnalysisConfigByName("sximodel").getName();
      // All mappings below go to the first pipeline of the "sximodel" analysis config. The "sxiap"
      // pipeline handled above is looked up separately by name.
      String analysisPipeline1 = ((AnalysisPipeline) acllh.getAnalysisConfig(analysisConfig).getAnalysisPipeline().get(0)).getName();
      
      analysisPipelineRemoveextra.setTokenizationConfig("tok0");

      MappingConfiguration mConf = acllh.getMappingConfiguration(analysisConfig, analysisPipeline1);
      List<ContextMapping> olds = mConf.getContextMapping();
      List<ContextMapping> cmsAlias = new ArrayList<ContextMapping>();

      // Keeps a mapping unless it is customized (rebuilt below), is mxov under the new indexed
      // security, or has textbw as its single target (rebuilt by the wildcard step).
      for (ContextMapping cmold : olds)
      {
        boolean include = true;
        if ("customized".equalsIgnoreCase(cmold.getDataModelState()))
        {
          include = false;
        }

        // With the new indexed security, skip the 'mxov' mapping
        if (Config.useNewIndexedSecurity() && ("mxov".equals(cmold.getName())))
        {
          include = false;
        }

        // Drop the mappings whose single target is the textbw field
        if (cmold.getTarget().size() == 1)
        {
          // Only a mapping with exactly one target pointing at textbw is dropped; a mapping with
          // more targets is kept.
          for(Target t : cmold.getTarget()) {
            if((t instanceof StandardContentTarget))
            {
              if (((StandardContentTarget) t).getIndexField().contentEquals(bw_name))
              {
                include = false;
                break;
              }
            }
          }
        }
        
        if (include)
        {
          cmsAlias.add(cmold);
        }
      }
      // The filtered list replaces the original mapping list of the configuration.
      mConf.contextMapping = cmsAlias;

      // Customization of the Mapping to add : textbw in the target of the relevancy fields

      if (Log.BLOGGER.isDebugEnabled())
      {
        Log.BLOGGER.trace(Log.getTenantMarker(tenant),"Wildcard custo : " + _isWildCardActive);
      }
      if (_isWildCardActive)
      {
        List<RelevancyDefinition> relevancies = dmCfg.getRelevancies();
        if (relevancies != null)
        {
          for (RelevancyDefinition rd : relevancies)
          {
            String sixw = rd.getSixw();
            int weight = rd.getWeight();
            boolean wildcard = rd.isWithWildcard();
            if ((sixw == null) || (sixw.isEmpty()))
            {
              // A relevancy without a sixw is only warned about and skipped.
              Log.BLOGGER.warn(Log.getTenantMarker(tenant),"Null or empty 'sixw' in relevancy definitions");
            }
            else if ((wildcard) && (!acllh.hasContextMapping("sximodel", "sxiap", sixw)))
            {
              acllh.addStandardContentTarget(analysisConfig, analysisPipeline1, StructureIndex.getCVName(sixw), false, bw_name, true, weight, 0L, false, null, true, false, false,
                  true, null, false, false, false);
              ContextMapping afterCustoCM = acllh.getContextMapping(analysisConfig, analysisPipeline1, StructureIndex.getCVName(sixw), false, null, false, false, false);
              afterCustoCM.setSemantic(false);

              if (mConf.contextMapping.contains(afterCustoCM))
              {
                mConf.contextMapping.remove(afterCustoCM);
              }

              mConf.contextMapping.add(afterCustoCM);
            }
          }
        }
      }

      //
      // Expand
      //
      ExpandConfig expConf = new ExpandConfig();
      expConf = expConf.withAnalysisConfigList(acl);
      expConf = expConf.withDataModelList(mamiClient.getMAMIManagers().getDataModelManager().getDataModelList());
      expConf = expConf.withIndexSchemaList(isl);
      expConf = expConf.withSearchLogicList(sll);

      // Fields
      LinkedList<Field> fields = new LinkedList<>();

      // The field list holds internal fields first, then the relation and business object fields
      // of each vault, then its aggregation rules. When a lower-cased name appears twice, the
      // first definition wins.
      for (Config.InternalFieldDefinition internal : Config.InternalFieldDefinition.values())
      {
        fields.add(internal.toField());
      }

      for (IndexedVault vault : dmCfg.indexedVaults())
      {
        Collections.addAll(fields, vault.indexedAllRelFields());
        Collections.addAll(fields, vault.indexedAllBOFields());

        for (AggregationRuleDefinition aggregate : vault.getAggregationRules())
        {
          fields.add(aggregate.toField());
        }
      }

    
      Set<String> processedFieldsInternalName = new HashSet<String>();
      
      for (Field field : fields)
      {
        Set<String> propNames = new HashSet();
        propNames.add(field.getName());
        String sixw = field.getSixw();
        if ((sixw != null) && (!sixw.isEmpty()))
        {
          propNames.add(sixw);
        }

        // Alias on ds6w prefix
        for (String propName : propNames)
        {
          if (processedFieldsInternalName.contains(propName.toLowerCase()))
          { // avoids several definitions, taking the first one by default
            continue;
          }
          processedFieldsInternalName.add(propName.toLowerCase());

          switch (field.getType())
          {
          // Type codes 2 and 7 are handled only under their sixw name; for the field's own name
          // the break skips them. Type 2 uses facet_num_nofts_noram, type 7 the RAM or non-RAM
          // facet_intbool delegate.
          case 2:
          case 7:
            if (propName.equals(field.getName()))
            {
              break;
            }
            IDynPropDelegate dynPropertyLine;
            if((field.getType() == 2)) {
              dynPropertyLine = facet_num_nofts_noram;
            } else {
              dynPropertyLine = field.isRamBased() ? facet_intbool_nofts_ram : facet_intbool_nofts_noram;
            }
            String type = field.getType() == 2 ? "xsd:integer" : "xsd:boolean";

            // A non-semantic mapping stores the value in the chosen facet dynamic field and feeds
            // both category trees: "categories" under the old root and "newcategories" under the
            // new root.
            ContextMapping contextMapping = acllh.getContextMapping(analysisConfig, analysisPipeline1, IndexingUtils.escapeFieldName(propName), true, null, false, false, false);
            contextMapping.setDataModelClass("sxiclass");
            contextMapping.setDataModelState("customized");
            contextMapping.setDataModelProperty(IndexingUtils.escapeFieldName(propName));
            contextMapping.setSemantic(false);

            //Store the field
            StandardContentTarget std = AnalysisConfigListHelper.makeStandardContentTarget(CLASS_PREFIX + dynPropertyLine.getXLDynProperty().getProperty().getName(), true, 0, 0, true,
                null, true, false, false, false);
            std.setPrefixWithContext(true);

            // Feed the category facets
            CategoryContentTarget ct_intbool = AnalysisConfigListHelper.makeCategoryContentTarget("categories", true, 0, 0, getVirtualRoot(context, propName, type), WordDisplayForm.NORMALIZED,
                true, true);
            CategoryContentTarget ct_intbool_extra = AnalysisConfigListHelper.makeCategoryContentTarget("newcategories", true, 0, 0, getVirtualRoot(context, propName, type, true),
                WordDisplayForm.NORMALIZED, true, true);

            contextMapping.getTarget().add(std);
            contextMapping.getTarget().add(ct_intbool);
            contextMapping.getTarget().add(ct_intbool_extra);

            break;
          // Values with type code 13 or 15 go to the dblreal dynamic field, RAM or not. A second,
          // unprefixed target copies them into the nofacet_str_nofts_noram field that the expand
          // metas read.
          case 13:
          case 15:
            ContextMapping dateCM = acllh.getContextMapping(analysisConfig, analysisPipeline1, IndexingUtils.escapeFieldName(propName), true, null, false, false, false);
            dateCM.setDataModelClass("sxiclass");
            dateCM.setDataModelState("customized");
            dateCM.setDataModelProperty(IndexingUtils.escapeFieldName(propName));
            dateCM.setSemantic(false);

            //Store the field
            std = AnalysisConfigListHelper.makeStandardContentTarget(
                CLASS_PREFIX + (field.isRamBased() ? nofacet_dblreal_nofts_ram : nofacet_dblreal_nofts_noram).getXLDynProperty().getProperty().getName(), true, 0, 0, true, null, true,
                false, false, false);
            std.setPrefixWithContext(true);

            //Also store field used by expand
            StandardContentTarget std_expand = AnalysisConfigListHelper.makeStandardContentTarget(
                CLASS_PREFIX + nofacet_str_nofts_noram.getXLDynProperty().getProperty().getName(), false, 4, 0, true, null, true, false, false, false);
            std_expand.setPrefixWithContext(false);

            dateCM.getTarget().add(std);
            dateCM.getTarget().add(std_expand);
            break;
          }
          
        }
        
      }

      // Collects property names from the sxisl handlers. Full-text "sxiclass_" handlers on "_str_"
      // fields (not pathsr or internal path or link) give the name after the prefix, with "_ph"
      // stripped. Date "_cf" handlers in the new tree give the part before "_cf". Example:
      // "sxiclass_ds6w_58_label_ph" gives "ds6w_58_label", and "x_cf" gives "x".
      List<QueryPrefixHandler> all = sl.getUQLConfig().getQueryPrefixHandler();
      List<String> nameSxiclassFieldFTS = new ArrayList();
      for (QueryPrefixHandler queryByPrefixHandler : all)
      {
        if ((queryByPrefixHandler != null))
        {
          if ((queryByPrefixHandler instanceof FullTextPrefixHandler))
          {
            String indexFields = ((TextPrefixHandler) queryByPrefixHandler).getIndexFields();
            String aliases = ((TextPrefixHandler) queryByPrefixHandler).getAliases();
            if (queryByPrefixHandler.getName().startsWith(CLASS_PREFIX))
            {
              if ((indexFields.contains("_str_")) && (!PATHSR.equals(aliases)) && (!aliases.startsWith(IndexingUtils.escapeFieldName("internal_path_")))
                  && (!aliases.startsWith(IndexingUtils.escapeFieldName("internal_link_"))))
              {
                String name = queryByPrefixHandler.getName().substring(CLASS_PREFIX.length());
                if (name.endsWith("_ph"))
                {
                  name = name.substring(0, name.length() - 3);
                }
                nameSxiclassFieldFTS.add(name);
              }
            }
          } 
          else if ((queryByPrefixHandler instanceof CategoryPrefixHandler))
          {
            String root = ((CategoryPrefixHandler) queryByPrefixHandler).getRoot();
            if ((root.contains("NewClassProperties")) && (root.contains("xsd:date")) && (queryByPrefixHandler.getName().contains("_cf")))
            {
              nameSxiclassFieldFTS.add(queryByPrefixHandler.getName().substring(0, queryByPrefixHandler.getName().indexOf("_cf")));
            }
          }
        }
      }

      DataModelClass dmc = dml.getDataModelByName("sximodel").getDataModelClassByName("sxiclass");
      List<Facet> facetList = sl.getFacetsConfig().getFacet();

      for (String fieldname : nameSxiclassFieldFTS)
      {
        // Names whose property is missing or is neither alphanumerical nor numerical are skipped.
        Property prop = dmc.getProperty(fieldname);
        boolean createTextTarget = true;

        if ((prop instanceof AlphanumProperty) || (prop instanceof NumericalProperty))
        {
          if (prop instanceof NumericalProperty)
            createTextTarget = false;
            
          DataProperty dp = (DataProperty) prop;
          if (dp.isFacet())
          {
            // root is the facet root that createdDS6WSortByMetaFacets stored on the property.
            // newroot comes from the facet with the same id: a category facet's root or a
            // numerical facet's virtual root, or "" when none matches.
            String root = dp.getAdvancedParams().facetRoot;
            String newroot = "";
            for (Facet f : facetList)
            {
              if (f.getId().equals(fieldname))
              {
                if ((f instanceof CategoryFacet))
                {
                  CategoryFacet catF = (CategoryFacet) f;
                  newroot = catF.getRoot();
                }
                else if ((f instanceof NumericalFacet))
                {
                  NumericalFacet catF = (NumericalFacet) f;
                  newroot = catF.virtualRoot;
                }
              }
            }

            // presence of a predicates tree,
            // no need to create a virtual root for the category facet
            if ((root != null) && (!root.isEmpty()))
            {
              // A date root makes a DateFormatter copy the value into "_df" in the indexer format
              // "%Y/%m/%d-%H:%M:%S". The formatter is removed by name before it is added, so only
              // one copy exists.
              boolean isDate = root.contains("xsd:date");
              if (isDate)
              {
                // specific processing for dates
                // the values are converted back and put in a new context
                DateFormatter convertToValues = new DateFormatter().withInputContext(fieldname).withInputFormat("%Y/%m/%d-%H:%M:%S").withDateOutputContext("_df").withRemoveOriginalChunk(false).withName(fieldname + "_Formatter");
                analysisPipelineRemoveextra.removeDocumentProcessorByName(fieldname + "_Formatter");
                analysisPipelineRemoveextra.documentProcessor.add(convertToValues);

              }
              
              if (isDate)
              {
                // Clear the current targets of the converted date context
                ContextMapping expand = acllh.getContextMapping(analysisConfig, analysisPipeline1, fieldname + "_df", true, "tok0", false, false, false);
                // The "_df" mapping loses its old targets, so the category targets below are the
                // only ones left.
                expand.target.clear();
              }

              // The old-tree category target goes on the "_df" mapping for dates and on the plain
              // field mapping otherwise. Content cleanup is turned off when dmCfg asks for it.
              CategoryContentTarget ct_root = AnalysisConfigListHelper.makeCategoryContentTarget("categories", true, 0, 0, root, WordDisplayForm.NORMALIZED, true, true);
              if (!dmCfg.getCleanupContent())
                ct_root.setCleanupContent(false);

              acllh.getContextMapping(analysisConfig, analysisPipeline1, fieldname + (isDate ? "_df" : ""), true, "tok0", false, false, false).getTarget().add(ct_root);
              
              // Custom Date and Date use the same root. Avoid to duplicate content by rehashing already available root.
              if (!isDate || !dp.comment.equals("mappedcustom"))
              {
                // A date with comment "mappedcustom" gets no new-tree target, since its range
                // facet shares the root. Other properties also feed "newcategories" under newroot.
                CategoryContentTarget ct_root_extra = AnalysisConfigListHelper.makeCategoryContentTarget("newcategories", true, 0, 0, newroot, WordDisplayForm.NORMALIZED, true, true);

                if (!dmCfg.getCleanupContent())
                  ct_root_extra.setCleanupContent(false);

                acllh.getContextMapping(analysisConfig, analysisPipeline1, fieldname + (isDate ? "_df" : ""), true, "tok0", false, false, false).getTarget().add(ct_root_extra);
              }
            }
          }
          
          // Numerical properties never get a text target. Alphanumerical ones get it only when
          // they are indexed in the text field.
          if ((prop instanceof NumericalProperty) || ((prop instanceof AlphanumProperty) && !((AlphanumProperty) prop).isIndexInTextField()))
          {
            createTextTarget = false;
          }
          
          if (createTextTarget)
          {
            // The text target has weight 3 and goes to the "text" field; a dictionary target is
            // added too.
            acllh.addStandardContentTarget(analysisConfig, analysisPipeline1, fieldname, true, "text", true, 3, 0L, false, null, true, false, false, true, null, false, false, false);
          }
          
          ContextMapping contextMapping = acllh.getContextMapping(analysisConfig, analysisPipeline1, fieldname, true, null, false, false, false);
          contextMapping.setDataModelClass("sxiclass");
          contextMapping.setDataModelState("customized");
          contextMapping.setSemantic(true);
          contextMapping.setTokenizationConfig("tok0");
          contextMapping.setDataModelProperty(fieldname);

          if (createTextTarget)
          {
            AnalysisConfigListHelper.addDictionaryTarget(contextMapping, null, true, false, false, false);
          }
          
          // The semantic mapping replaces an equal one already in the list, and is kept only if it
          // has at least one target.
          if (mConf.contextMapping.contains(contextMapping))
          {
            mConf.contextMapping.remove(contextMapping);
          }
          if (!contextMapping.target.isEmpty())
          {
            mConf.contextMapping.add(contextMapping);
          }

          // Facet
          acllh.addStandardContentTarget(analysisConfig, analysisPipeline1, fieldname, false, dmc.getName() + "_" + dp.getDynamicProperty(), true, 4, 0L, true, null, false, true, false, true, null,
              false, false, false);
          // A second, non-semantic mapping stores the value into "<class>_<dynamic property>" with
          // weight 4 and replaces any equal mapping.
          ContextMapping contextMapping_extra = acllh.getContextMapping(analysisConfig, analysisPipeline1, fieldname, false, null, false, false, false);
          contextMapping_extra.setDataModelClass("sxiclass");
          contextMapping_extra.setDataModelState("customized");
          contextMapping_extra.setSemantic(false);
          contextMapping_extra.setDataModelProperty(fieldname);

          if (mConf.contextMapping.contains(contextMapping_extra))
          {
            mConf.contextMapping.remove(contextMapping_extra);
          }
          
          mConf.contextMapping.add(contextMapping_extra);          
        }
      }

      // Special mapping there to have the field as we want for the field ds6w
      String realDS6wNew = IndexingUtils.escapeFieldName("ds6waltexplicit");
 
      // ds6waltexplicit feeds the "newcategories" tree under Top/NewClassProperties/ds6w, to match
      // the facet and handler created in fixupSearchLogics.
      ContextMapping contextMappingds6waltexplicit = acllh.getContextMapping(analysisConfig, analysisPipeline1, realDS6wNew, true, null, false, false, false);
      contextMappingds6waltexplicit.setDataModelClass("sxiclass");
      contextMappingds6waltexplicit.setDataModelState("customized");
      contextMappingds6waltexplicit.setDataModelProperty(realDS6wNew);
      contextMappingds6waltexplicit.setSemantic(false);

      //Feed the tree
      CategoryContentTarget ct_ds6walt = AnalysisConfigListHelper.makeCategoryContentTarget("newcategories", true, 0, 0, "Top/NewClassProperties/ds6w", WordDisplayForm.NORMALIZED, true,
          true);
      if (!dmCfg.getCleanupContent())
      {
        ct_ds6walt.setCleanupContent(false);
      }

      contextMappingds6waltexplicit.getTarget().add(ct_ds6walt);
      
      if (Log.BLOGGER.isDebugEnabled())
      {
        Log.BLOGGER.trace(Log.getTenantMarker(tenant),"Wildcard custo : " + _isWildCardActive);
      }

      sl.setTokenizationConfig("tok0");

      // internal field customization
      String[] internalField = { "listoffields", "listofcfgfields" };
      // listoffields and listofcfgfields are stored in the nofacet_str_nofts_identifier dynamic
      // field.
      for (String fieldName : internalField)
      {
        ContextMapping internalFieldPctTarget = acllh.getContextMapping(analysisConfig, analysisPipeline1, IndexingUtils.escapeFieldName(fieldName), true, null, false, false, false);
        internalFieldPctTarget.setDataModelClass("sxiclass");
        internalFieldPctTarget.setDataModelState("customized");
        internalFieldPctTarget.setSemantic(false);
        internalFieldPctTarget.setDataModelProperty(IndexingUtils.escapeFieldName(fieldName));

        StandardContentTarget internalfieldSct = AnalysisConfigListHelper.makeStandardContentTarget(CLASS_PREFIX + nofacet_str_nofts_identifier.getXLDynProperty().getProperty().getName(), true, 4, 0,
            false, null, true, false, false, true);
        internalFieldPctTarget.getTarget().add(internalfieldSct);
      }

      // Propagate changes on the services
      isl.setVersion(mamiClient.getMAMIManagers().getIndexingManager().getIndexSchemaList().getVersion());
      // Each list gets the server's current version just before its own Set request.
      SetIndexSchemaList repSss = new SetIndexSchemaList();
      repSss.setIndexSchemaList(isl);
      mamiClient.getMAMIManagers().getIndexingManager().setIndexSchemaList(repSss);

      acl.setVersion(mamiClient.getMAMIManagers().getIndexingManager().getAnalysisConfigList().getVersion());
      SetAnalysisConfigList setAcl = new SetAnalysisConfigList();
      setAcl.setAnalysisConfigList(acl);
      mamiClient.getMAMIManagers().getIndexingManager().setAnalysisConfigList(setAcl);

      sll.setVersion(mamiClient.getMAMIManagers().getSearchManager().getSearchLogicList().getVersion());
      SetSearchLogicList sslr = new SetSearchLogicList();
      sslr.setSearchLogicList(sll);
      mamiClient.getMAMIManagers().getSearchManager().setSearchLogicList(sslr);
    }
    catch (Exception e)
    {
      Log.OLOGGER.error(Log.getTenantMarker(tenant),"Failed to customize mapping for FTS ", e);
    }
  }

  /**
   * Adds snippet and highlight metas to the hit meta list built by fixupSearchLogics. It first
   * sets defaults for label and responsible, then removes earlier snippet metas. It adds one text
   * snippet on "text" and one meta per summarizable data property of "sxiclass", named
   * "<property>" plus the escaped ":snippet" suffix.
   */
  private void fixupSummary(Context context, List<Meta> fields) throws Exception
  {
    String ds6wNameSnippet = IndexingUtils.escapeFieldName("ds6w:snippet").toLowerCase();
    String ds6wNameSnippetPostfix = IndexingUtils.escapeFieldName(":snippet").toLowerCase();

    // Provide default settings here
    String ds6wName = IndexingUtils.escapeFieldName("ds6w:label").toLowerCase();
    // Label and responsible default to "highlight" only when no field configured a summary for
    // them.
    if(!summarizableSixwFields.containsKey(ds6wName)) {
      if (Log.BLOGGER.isDebugEnabled())
      {
        Log.BLOGGER.trace(Log.getTenantMarker(tenant),"Set default summary configuration for ds6w:label: highlight");
      }
      summarizableSixwFields.put(ds6wName, "highlight");
    }
    
    String ds6wResponsible = IndexingUtils.escapeFieldName("ds6w:responsible").toLowerCase();
    if(!summarizableSixwFields.containsKey(ds6wResponsible)) {
      if (Log.BLOGGER.isTraceEnabled())
      {
        Log.BLOGGER.trace(Log.getTenantMarker(tenant),"Set default summary configuration for ds6w:responsible: highlight");
      }
      summarizableSixwFields.put(ds6wResponsible, "highlight");
    }
    
    // Earlier snippet metas are removed first, so a rerun on the same list does not duplicate
    // them.
    for (Iterator<Meta> iter = fields.iterator(); iter.hasNext();) 
    {
      Meta meta = iter.next();
      if (meta.getName().endsWith(ds6wNameSnippetPostfix))
      {
        iter.remove();
      }
      else if (meta.getName().equals(ds6wNameSnippet))
      {
        iter.remove();
      }
    }
    
    int maxSentenceSegments = dmCfg.getMaxSentenceSegments();
    int maxBytesToProcess = dmCfg.getMaxBytesToProcess();
    
    //Default snippet
    Meta defaultSnippet = new Meta();
    // The default snippet summarizes "text": 10 to 300 characters, 150-character segments, at
    // least 3 words per relevant sentence, and segment and byte limits from dmCfg.
    FieldSource fieldSource = new FieldSource("text");
    SnippetOperation s = new SnippetOperation().
      withName("Text Summary").
      withAnalysisConfig("sximodel").
      withAnalysisPipeline("sxiap").
      withHighlightFacetIds("").
      withHighlightExtraPrefixHandlers("").
      withMinLength(10).
      withMaxLength(300).
      withMaxSentenceSegmentLength(150).
      withMinNbWordsInRelevantSentence(3).
      withMaxSentenceSegments(maxSentenceSegments).
      withMaxBytesToProcess(maxBytesToProcess).
      withRemoveDuplicateSegments(true).
      withMaxConsecutiveSeparators(0).
      withSplitOnSentences(true).
      withHighlight(true).
      withHighlightFacetIds("").
      withRelaxAndNodesPolicy("toplevel").
      withIfMetasMatch("").
      withMinimalPatternHighlight(true);
    defaultSnippet =
        defaultSnippet.withName(ds6wNameSnippet).withMetaSource(fieldSource).withMetaSpecificOperation(s);
    fields.add(defaultSnippet);

    DataModelClass dmc = dml.getDataModelByName("sximodel").getDataModelClassByName("sxiclass");

    for(Property p : dmc.getProperty()) {
      if(p instanceof DataProperty) {
        // Properties with no entry, or with "false" or "none" (any case), get no meta.
        String others = this.summarizableSixwFields.get(p.getName());
        if (null == others || others.equalsIgnoreCase("false") || others.equalsIgnoreCase("none")) 
        {
          continue;
        }
        
        MetaSpecificOperation specialHandler = null;
        
        switch (others) 
        {
          // Unknown values are logged and then fall through to the highlight case, since the
          // default label has no break.
          default:
            if (Log.BLOGGER.isDebugEnabled())
            {
              Log.BLOGGER.debug(Log.getTenantMarker(tenant),"Unknown snippet configuration " + others + " - will use default one");
            }
          case "true":
          case "highlight":
            // Highlight also searches textbw, text and the property's own handler, and needs only
            // one word per relevant sentence.
            specialHandler = new HighlightOperation().
              withName("Highlight for " + p.getName()).
              withAnalysisConfig("sximodel").
              withAnalysisPipeline("sxiap").
              withHighlightFacetIds("").
              //BW_QPH
              withHighlightExtraPrefixHandlers("textbw,text," + p.getName()).
              withMinNbWordsInRelevantSentence(1).
              withMaxBytesToProcess(maxBytesToProcess).
              withMaxConsecutiveSeparators(0).
              withRelaxAndNodesPolicy("toplevel").
              withMinimalPatternHighlight(true);
            break;
          
          // The "snippet" mode builds a full summary limited to 300 characters and 10 segments.
          case "snippet":
            specialHandler = new SnippetOperation().
              withName("Summary for " + p.getName()).
              withAnalysisConfig("sximodel").
              withAnalysisPipeline("sxiap").
              withHighlightFacetIds("").
              withHighlightExtraPrefixHandlers("textbw,text").
              withMinLength(1).
              withMaxLength(300).
              withMaxSentenceSegmentLength(300).
              withMinNbWordsInRelevantSentence(1).
              withMaxSentenceSegments(10).
              withMaxBytesToProcess(maxBytesToProcess).
              withRemoveDuplicateSegments(true).
              withMaxConsecutiveSeparators(0).
              withSplitOnSentences(true).
              withHighlight(true).
              withHighlightFacetIds("").
              withRelaxAndNodesPolicy("toplevel").
              withIfMetasMatch("").
              withMinimalPatternHighlight(true);
            break;
        }
        
        if (null != specialHandler)
        {
          Meta specialSnippet = new Meta();
          // The meta reads "<class>_<dynamic property>" with an exact match on the property name
          // and does not keep the dynamic meta name.
          DynamicFieldElementSource dfes = new DynamicFieldElementSource().
            withIndexField(dmc.getName() + "_" + ((DataProperty)p).getDynamicProperty()).
            withMatchRule(new MatchRule().withMode("exact").withPattern(p.getName())).withKeepMetaName(false);
          specialSnippet = specialSnippet.withName(p.getName() + ds6wNameSnippetPostfix).withMetaSource(dfes).withMetaSpecificOperation(specialHandler);
          
          fields.add(specialSnippet);
        }
      }
    }
  } 

  /**
   * Sets tok0 on the "/suggest" command of each search API config and pushes the list. Configs
   * without that command are left unchanged. Any error is logged.
   */
  private void fixupSearchAPI()
  {
    try
    {
      SearchManager searchManager = this.mamiClient.getMAMIManagers().getSearchManager();
      SearchAPIConfigList rbl = searchManager.getSearchAPIConfigList();
      for (SearchAPIConfig rb : rbl.getSearchAPIConfig())
      {
        SuggestCommand sc = (SuggestCommand)rb.getCommandByBase("/suggest");
        if(sc != null) {
          sc.setTokenizationConfig("tok0");
        }
      }
      
      SetSearchAPIConfigList ssc = new SetSearchAPIConfigList().withSearchAPIConfigList(rbl);
      
      searchManager.setSearchAPIConfigList(ssc);
    }
    catch(Exception e)
    {
      Log.OLOGGER.error(Log.getTenantMarker(tenant),"Failed to get MAMIClient", e);
    }
  }

  /**
   * Registers the label pattern, then builds one secured suggest per pattern for each active
   * tenant, and one more set without a tenant. addSuggest ignores the tenant-less calls in cloud
   * mode. The whole suggest config is pushed once at the end.
   */
  private void fixupSuggest(Context context)
  {    
    // Manually add the ds6w:label field
    suggestableSixwFields.put(DEFAULT_PATTERN_SUGGEST, DEFAULT_INDEX_FIELD_SUGGEST);

    try
    {
      // MAMI MANAGER
      SearchManager searchManager = this.mamiClient.getMAMIManagers().getSearchManager();
      
      SuggestConfig sc = searchManager.getSuggestConfig();
      
      List<String> tenants = this.getActivesTenants(context);
      
      if(!tenants.isEmpty())
      {
        for(String tenant : tenants)
        {
          suggestableSixwFields.forEach((pattern, indexField) ->
          {
            addSuggest(sc, pattern, indexField, tenant);
          });
        }
      }
      
      // Suggest without tenant
      suggestableSixwFields.forEach((pattern, indexField) ->
      {
        addSuggest(sc, pattern, indexField, "");
      });
      
      searchManager.setSuggestConfig(new SetSuggestConfig().withSuggestConfig(sc));
    } 
    catch(Exception e)
    {
      Log.OLOGGER.error(Log.getTenantMarker(tenant),"Failed to get MAMIClient", e);
    }
  }
  
  /**
   * Adds (or replaces) the secured suggest of a suggestable field.
   * There is one suggest per suggestable field and, in the cloud, per tenant.
   * 
   * @param config
   * @param pattern
   * @param indexField
   * @param tenantName
   */
  public static synchronized void addSuggest(SuggestConfig config, String pattern, String indexField, String tenantName)
  {
    // this method is for environments from cloud with DS_IN_CLOUD env var
    // and for onprem with or without tenant
    final String ds_in_cloud = System.getenv("DS_IN_CLOUD");
    // Any non-empty tenant name, the cloud flag, or a non-empty DS_IN_CLOUD variable makes this
    // cloud mode; only when none holds is it on-premise.
    final boolean isOnPrem = !(ENV_VARIABLES.IS_MXENV_DOT_SH_FROM_CLOUD.isEnabled || ! tenantName.isEmpty() || (ds_in_cloud != null && !ds_in_cloud.isEmpty()));
    final boolean isCloud = !isOnPrem;
    
    // In cloud mode a call without tenant adds nothing, so the tenant-less pass of fixupSuggest
    // only has an effect on-premise.
    if(isCloud && tenantName.isEmpty())
    {
      return;
    }
    
    // The base query keeps FTS-available documents and excludes the listed flattened taxonomies.
    // In cloud mode it is narrowed to one tenant.
    String sxiquery = "availability:FTS AND NOT (flattenedtaxonomies:\"types/Person\" OR flattenedtaxonomies:\"types/Security Context\" OR flattenedtaxonomies:\"users/ENOVIA_CLOUD\" OR flattenedtaxonomies:\"users/Service Creator\" OR flattenedtaxonomies:\"users/Corporate\" OR flattenedtaxonomies:\"users/User Agent\" OR flattenedtaxonomies:\"users/SLMInstallerAdmin\")";
      
    final String securedSuggest_Pattern = "securedSuggest_";
    
    // Example: pattern "ds6w_58_label" gives "OnPremise_securedSuggest_ds6w_58_label" on-premise,
    // and "t1_securedSuggest_ds6w_58_label" for tenant "t1".
    String suggName = securedSuggest_Pattern + pattern;
    String mxentryQuery = "availability:aclfts";
    
    if (isOnPrem) 
    {
      suggName = "OnPremise_" + suggName;
    }
    else 
    {
      suggName = tenantName + "_" + suggName;
      
      sxiquery += " AND tenant:" + tenantName;
      mxentryQuery += " AND tenant:" + tenantName;
    }
    
    EnoviaSecureDynamicFieldSuggest secured = new EnoviaSecureDynamicFieldSuggest();
    secured.setSuggestName(suggName);
    secured.setMode("exact");
    secured.setPattern(pattern);
    secured.setKeepContext(false);
    secured.setKeepContext(false);
    secured.setLogic("sxisl");
    secured.setTarget("sxist0");
    secured.setIndexField(indexField);
    
    secured.setQuery(sxiquery);
    secured.setMxentryQuery(mxentryQuery);
    
    secured.setSecurityTokensMeta("mxov");
    
    // Queries allow distance 1. Edit distances start at lengths 3 and 6, autocomplete is off, and
    // the secure check times out after 200 ms.
    SuggestQueryConfig sqc = new SuggestQueryConfig();
    sqc.setDistance(1);
    sqc.setMinLengthForDistance1(3);
    sqc.setMinLengthForDistance2(6);
    sqc.setAutocomplete(false);
    sqc.setRecursive(true);
    sqc.setSecureSuggestTimeoutMS(200);
    
    // Entries are built whole: no substrings, splitting or permutations. They are at most 50
    // characters, with 10 suggestions and 3 URLs per entry, secured with the "enovia" model.
    SuggestBuildConfig sbc = new SuggestBuildConfig();
    sbc.setSubExpr(false);
    sbc.setSubString(false);
    sbc.setSplitSentence(false);
    sbc.setSplitNGrams(1);
    sbc.setComputePermutation(false);
    sbc.setMaxEntryLength(50);
    sbc.setMaxSuggestions(10);
    sbc.setNbUrlsPerEntry(3);
    sbc.setTokenizationConfig("tok0");
    sbc.setSanitizeEntries(false);
    sbc.setSecure(true);
    sbc.setSecurityModel("enovia");
    
    secured.setSuggestQueryConfig(sqc);
    secured.setSuggestBuildConfig(sbc);
    
    // On-premise, an existing build trigger is carried over so a rebuild keeps its schedule;
    // otherwise a new simple trigger is set. Cloud suggests get no trigger here.
    if (isOnPrem) 
    {
      Suggest previous = config.getSuggestBySuggestName(suggName);
      if(null != previous && previous instanceof EnoviaSecureDynamicFieldSuggest)
      {
        secured.setSuggestBuildTrigger(((EnoviaSecureDynamicFieldSuggest) previous).getSuggestBuildTrigger());
      }
      else
      {
        secured.setSuggestBuildTrigger(new SimpleSuggestBuildTrigger().withStartTimestamp(1544061600000l).
            withRepeatInterval(86400000l));
      }
    }
    
    // A suggest with the same name is removed before adding, so repeated calls replace it instead
    // of duplicating it.
    if(null != config.getSuggestBySuggestName(suggName))
    {
      config.removeSuggestBySuggestName(suggName);
    }
    config.withSuggest(secured);
  }
  
  /**
   * Lists the tenants whose "active" select is TRUE. A tenant context, an empty answer or a failed
   * query returns an empty list.
   */
  private List<String> getActivesTenants(Context context)
  {
    List<String> tenants = new ArrayList<>();
    String mqlReturn = "";
    
    // use active select on list tenant to filter on active tenants only
    try
    {
      if(!context.isTenant())
      {
        mqlReturn = MQLCommand.exec(context, "list tenant * select active", new String[]{});
      }
    }
    catch (MatrixException e)
    {
      Log.OLOGGER.error(Log.getTenantMarker(tenant),"Failed to retrieve tenants", e);
    }
    if(mqlReturn.length() == 0)
    {
      return tenants;
    }
    
    // Parsing expects a header line containing "tenant" with the name as its fourth
    // space-separated token. Any later line containing "TRUE" adds the name from the last header.
    String[] lines = mqlReturn.split("\n");
    String currentTenant = "";
    for(String line : lines)
    {
      if(line.contains("tenant"))
      {
        currentTenant = line.split(" ")[3];
        continue;
      }
      if(line.contains("TRUE"))
      {
        tenants.add(currentTenant);
      }
    }
    return tenants;
  }

  /**
   * 6w facet. indexField may me different.
   * p is datamodel properties.
   *
   * @param context
   * @param dmc
   * @param p
   * @param sortConfig
   * @param sl
   * @param fields
   * @param facetList
   * @param bFacet
   * @throws Exception
   */
  private void createdDS6WSortByMetaFacets(Context context, DataModelClass dmc, Property p, SortConfig sortConfig, SearchLogic sl, List<Meta> fields, List<Facet> facetList, boolean bFacet) throws Exception
  {
    // Creates or refreshes an inactive sort on the property. For properties whose comment starts
    // with "mapped", it also adds hit metas and replaces facets: dates get category or day-range
    // facets, doubles get unit ranges, and other kinds get category facets in the new tree. It
    // also records the old-tree root as the property's facet root and turns off its own facet
    // generation. Nothing happens without a sort config.
    boolean caseinsensitive = dmCfg.isCaseinsensitive();
    
    String propName = p.getName();

    if (sortConfig == null)
    {
      return;
    }

    SortBy sb = sortConfig.getSortByByName(propName);

    // An existing sort of the same name is reused and reset to the new expression and inactive
    // state, so reruns do not add duplicates.
    if(sb == null) {
      sb = new SortBy().withName(propName).withExpr(makeExtractExpr(dmc, p, caseinsensitive)).withActive(false);
      sortConfig.getSortBy().add(sb);
    } else {
      sb.setExpr(makeExtractExpr(dmc, p, caseinsensitive));
      sb.setActive(false);
    }

    String comment = p.getComment();
    if(comment != null && comment.startsWith("mapped")) {
      String dynProp = ((DataProperty)p).getDynamicProperty();
      // Date-time values are shown in ISO UTC form through a meta that reads the dynamic field
      // with an exact match on the property name.
      if(p instanceof NumericalProperty && ((NumericalProperty) p).getTypeAsEnum().equals(NumericalProperty.Type.DATE_TIME)) {
        TimeFormatOperation tfo = new TimeFormatOperation().withOutputFormat("%Y-%m-%dT%H:%M:%SZ");
        //Get back the custo. Field expected through a copy.
        MatchRule mr = new MatchRule().withMode("exact").withPattern(propName);

        DynamicFieldElementSource dfes = new DynamicFieldElementSource().withIndexField(dmc.getName() + "_" + ((DataProperty)p).getDynamicProperty()).withMatchRule(mr);

        Meta additionnal = new Meta().withName(propName).withMetaSpecificOperation(tfo).withMetaSource(dfes).withDataModelClass("sxiclass").withDataModelState("customized");

        fields.add(additionnal);

        // Interval facet according to the date
        String type = "xsd:date";

        String root = getVirtualRoot(context, propName, type);
        String newroot = getVirtualRoot(context, propName, type, true);

        // presence of a predicates tree,
        // no need to create a virtual root for the category facet
        if(bFacet && newroot != null && newroot.length() > 0) {
          // Both the facet with the property id and the one with the "_ddf" suffix are removed
          // before the new facet is added.
          Facet toBeRemoved = sl.getFacetsConfig().getFacetById(propName);
          if(toBeRemoved != null) {
            facetList.remove(toBeRemoved);
          }

          toBeRemoved = sl.getFacetsConfig().getFacetById(propName + "_ddf");
          if(toBeRemoved != null) {
            facetList.remove(toBeRemoved);
          }

          // Plain mapped dates get a disjunctive category facet on "newcategories", 10 levels
          // deep. "mappedcustom" dates get the day-range facet from createDateFacetWithRanges
          // instead.
          if(!comment.contains("custom")) { 
            facetList.add(new CategoryFacet().withCategoryField("newcategories").withDataModelClass("sxiclass").withId(propName).withInHits(true).withInNavigation(true).withMaxCategoryTreeDepth(10).withMaxCategoriesPerLevel(dmCfg.getMaxParValues()).withRoot(newroot).withRefinementPolicy("disjunctive"));
          } else {
            toBeRemoved = sl.getFacetsConfig().getFacetById(p.getName());
            if(toBeRemoved != null) {
              facetList.remove(toBeRemoved);
            }
            facetList.add(createDateFacetWithRanges(context, dmc.getName()+"_"+((DataProperty)p).getDynamicProperty(), p.getName()));        
          }
        }

        NumericalProperty np = (NumericalProperty)p;
        AdvancedParams ap2 = np.getAdvancedParams();
        // The old-tree root is stored only for facets with a non-empty root; facet generation is
        // switched off in all cases.
        if(bFacet && !root.isEmpty()) {
          ap2.setFacetRoot(root);
        } else if(bFacet) {
          if (Log.BLOGGER.isTraceEnabled())
          {
            Log.BLOGGER.trace(Log.getTenantMarker(tenant),"Property {} doesn't have a predicate hierarchy", np.getName());
          }
        }
        
        ap2.setGenerateFacet(false);
        np.setAdvancedParams(ap2);
      } else if(p instanceof NumericalProperty && ((NumericalProperty) p).getTypeAsEnum().equals(NumericalProperty.Type.DOUBLE)) {
        // Interval facet according to the @dynProp
        String type = "xsd:real";

        // Doubles get a meta without formatting, and their previous facet is always removed.
        String root = getVirtualRoot(context, propName, type);
        String newroot = getVirtualRoot(context, propName, type, true);

        //Get back the custo. Field expected through a copy.
        MatchRule mr = new MatchRule().withMode("exact").withPattern(propName);

        DynamicFieldElementSource dfes = new DynamicFieldElementSource().withIndexField(dmc.getName() + "_" + ((DataProperty)p).getDynamicProperty()).withMatchRule(mr);

        Meta additionnal = new Meta().withName(propName).withMetaSource(dfes).withDataModelClass("sxiclass").withDataModelState("customized");

        fields.add(additionnal);

        Facet toBeRemoved = sl.getFacetsConfig().getFacetById(propName);
        if(toBeRemoved != null) {
          facetList.remove(toBeRemoved);
        }

        // A range facet is added only when the comment has a unit ("mapped:<unit>") and a root
        // exists. Example: "mapped:lengthmetric" selects lengthmetric; "mapped:foo" fails valueOf
        // and falls back to generic. "mappedcustom" adds no facet.
        if(p.getComment().startsWith("mapped:") && root != null && root.length() > 0) {
          RealFacetEnum rfe;
          try {
            rfe = RealFacetEnum.valueOf(p.getComment().substring("mapped:".length()));
          } catch (IllegalArgumentException e) {
            rfe = RealFacetEnum.generic;
          }
          NumericalFacet nf = rfe.getRange(dmc, (NumericalProperty) p, newroot);
          nf.withVirtualRoot(newroot).withRefinementPolicy("disjunctive").withId(propName).withInHits(true).withInNavigation(true);
          facetList.add(nf);
        }
      } else {
        String root = "";
        // The root type follows the dynamic property name: "_str_" gives xsd:string, "_intbool_"
        // xsd:boolean, "_num_" xsd:integer. Other names leave both roots empty.
        if(dynProp.indexOf("_str_") > -1) {
          root = getVirtualRoot(context, propName, "xsd:string");
        } else if(dynProp.indexOf("_intbool_") > -1) {
          root = getVirtualRoot(context, propName, "xsd:boolean");
        } else if(dynProp.indexOf("_num_") > -1) {
          root = getVirtualRoot(context, propName, "xsd:integer");
        }

        String newroot = "";
        if(dynProp.indexOf("_str_") > -1) {
          newroot = getVirtualRoot(context, propName, "xsd:string", true);
        } else if(dynProp.indexOf("_intbool_") > -1) {
          newroot = getVirtualRoot(context, propName, "xsd:boolean", true);
        } else if(dynProp.indexOf("_num_") > -1) {
          newroot = getVirtualRoot(context, propName, "xsd:integer", true);
        }

        if(p instanceof DataProperty) {
          DataProperty dp = (DataProperty)p;
          AdvancedParams ap2 = dp.getAdvancedParams();
          // presence of a predicates tree,
          // no need to create a virtual root for the category facet
          if(!root.isEmpty()) {
            ap2.setFacetRoot(root);
          } else if(bFacet) {
            if (Log.BLOGGER.isTraceEnabled())
            {
              Log.BLOGGER.trace(Log.getTenantMarker(tenant),"Property {} doesn't have a predicate hierarchy", dp.getName());
            }
          }
          ap2.setGenerateFacet(false);
          dp.setAdvancedParams(ap2);

          //If Facet available, need to modify to ds6w_ tree
          if(bFacet && !root.isEmpty()) {
            // The replacement category facet is only 7 levels deep and uses newroot, while the
            // stored facet root stays the old-tree root.
            Facet toBeRemoved = sl.getFacetsConfig().getFacetById(propName);
            if(toBeRemoved != null) {
              facetList.remove(toBeRemoved);
            }
            facetList.add(
                new CategoryFacet().
                  withCategoryField("newcategories").
                  withDataModelClass("sxiclass").
                  withId(propName).
                  withInNavigation(true).
                  withMaxCategoryTreeDepth(7).
                  withMaxCategoriesPerLevel(dmCfg.getMaxParValues()).
                  withRoot(newroot).
                  withRefinementPolicy("disjunctive"));
          }
        }
      }
    }
  }

  private static String getVirtualRoot(Context context, String propName, String rootType) throws Exception
  {
    // Shorthand for the old-tree root.
    return getVirtualRoot(context, propName, rootType, false);
  }

  private static String getVirtualRoot(Context context, String propName, String rootType, boolean caseinsensitive) throws Exception
  {
    // An empty or null lineage gives "", which callers read as having no predicate tree.
    String lineage = CrawlerCache.getLineageString(context, IndexingUtils.unescapeFieldName(propName));

    if ((lineage != null) && (lineage.length() > 0)) {
      StringBuffer newCat = new StringBuffer();
      // The new tree uses the unescaped property name and the old tree uses the lineage; both are
      // followed by "implicit" and the type, separated by BEL. Slashes are escaped before the BELs
      // become "/". Example: a name without slashes and type xsd:string gives
      // Top/NewClassProperties/<name>/implicit/xsd:string.
      newCat.append(caseinsensitive ? IndexingUtils.unescapeFieldName(propName) : lineage).append('\007').append("implicit").append('\007').append(rootType);
      return (caseinsensitive ? "Top/NewClassProperties/" : "Top/ClassProperties/ds6w/") + IndexingUtils.escapeSlash(newCat.toString()).replaceAll("(\007)", "/");
    }
    return "";
  }

  /**
   * Example: class "sxiclass", dynamic property "facet_str_fts_noram", property "p" gives
   * #extract(sxiclass_facet_str_fts_noram, "p"). #strnormalize is used instead for
   * case-insensitive strings. Without a dynamic property the result is "sxiclass_p".
   */
  private static String makeExtractExpr(DataModelClass dmc, Property p, boolean caseinsensitive)
  {
    if ((p instanceof DataProperty))
    {
      DataProperty dp = (DataProperty) p;
      String dynProp = dp.getDynamicProperty();
      if ((dynProp != null) && (dynProp.length() > 0))
      {
        if(caseinsensitive && dynProp.contains("_str_")) {
          return "#strnormalize(" + dmc.getName() + "_" + ((DataProperty)p).getDynamicProperty() + ", \"" + p.getName() + "\")";
        }
        return "#extract(" + dmc.getName() + "_" + ((DataProperty)p).getDynamicProperty() + ", \"" + p.getName() + "\")";
      }
    }
    return dmc.getName() + "_" + p.getName();
  }

  /**
   * Registers every built-in and PLM param dynamic property on the default class. A delegate with
   * no dynamic property is skipped. One whose property name already exists on the class is not
   * added again, so reruns keep a single copy.
   */
  private void createXLDynProperties()
  {
    ArrayList<IDynPropDelegate> list = new ArrayList();
    list.add(facet_str_fts_noram);
    list.add(facet_str_nofts_noram);
    list.add(facet_str_fts_ram);
    list.add(facet_str_nofts_ram);
    list.add(nofacet_str_fts_ram);
    list.add(nofacet_str_nofts_ram);
    list.add(nofacet_str_fts_noram);
    list.add(nofacet_str_nofts_noram);
    list.add(nofacet_str_nofts_enumerated);
    list.add(nofacet_str_nofts_identifier);
    list.add(nofacet_str_nofts_identifier_ram);
    list.add(facet_intbool_nofts_noram);
    list.add(facet_intbool_nofts_ram);
    list.add(nofacet_intbool_nofts_noram);
    list.add(nofacet_intbool_nofts_ram);
    list.add(facet_num_nofts_noram);
    list.add(nofacet_num_nofts_ram);
    list.add(nofacet_num_nofts_noram);
    list.add(nofacet_date_nofts);
    list.add(nofacet_datetime_nofts);
    list.add(nofacet_date_nofts_ram);
    list.add(nofacet_datetime_nofts_ram);
    list.add(facet_datetime_nofts_noram);
    list.add(facet_datetime_nofts_ram);
    list.add(nofacet_bin_nofts_noram);
    list.add(facet_date_nofts);
    list.add(nofacet_dblreal_nofts_noram);
    list.add(nofacet_dblreal_nofts_ram);

    for(IDynPropDelegate idyn : _PLMParamDataModel.getDynProp()) {
      list.add(idyn);
    }

    List<DynamicProperty> existingProperties = default_class.getDynamicProperty();
    for (IDynPropDelegate delegate : list) {

      //Avoid null property
      DynamicProperty linkToStore = delegate.getXLDynProperty();
      if(linkToStore != null) {
        boolean found = false;
        for(DynamicProperty dp : existingProperties) {
          //Looks for pre-existing property with the same name
          Property existingProperty = dp.getProperty();

          if(existingProperty != null && linkToStore != null &&
              existingProperty.name.equals(linkToStore.getProperty().getName())) {
            found = true;
          }
        }
        if(found == false) {
          this.default_class.dynamicProperty.add(linkToStore);
        }
      }
    }
  }

  /**
   * Creation of XL class properties (all fields)
   *
   */
  private void createXLConfigProperties()
  {
    // Adds one property per vault field, taxonomy and aggregation to "sxiclass", and fills the
    // sixw, suggest and summary maps. It then adds one property per sixw key, the internal fields
    // and fixed internal properties. Last, it forces the indexer's date input format on all date
    // properties. An existing property is replaced only when the new field is RAM-based.
    Map<String, String> originalSixws = new HashMap<String, String>();
    IndexedVault[] vaults = dmCfg.indexedVaults();
    for (int i = 0; i < vaults.length; i++)
    {
      List<Field> fields = new LinkedList(Arrays.asList(vaults[i].indexedBOFields()));
      fields.addAll(Arrays.asList(vaults[i].indexedRelFields()));

      Taxonomy[] taxonomies = vaults[i].taxonomies();
      for (Taxonomy tax : taxonomies) 
      {
        fields.add(tax);
      }

      for (Field f : fields)
      {
        if (f == null) {
          continue;
        }
        
        if (f != null)
        {
          // Fields limited to SDC or to SXI get no property here.
          if (f.isOnlyForSDC() || f.isOnlyForSXI())
          {
            continue;
          }
        }

        if ("bo.PLMDerivedObjRepresentation.V_DerivedOf".equals(f.getName()))
        { // Field V_DerivedOf is indexed as an identifier
          // V_DerivedOf is rebuilt with type code 23 and all its other attributes unchanged, so it
          // becomes an identifier property.
          f = new Field(f.getName(), f.getKey(), f.getSelectable(), 23, f.isParametric(), f.getAttributes(), f.isSuggest(), f.getSummary(), f.isRetrievable(), f.isRamBased(),
              f.isOnlyForSDC(), f.isUseSimpleProperty(), f.isMultiValued(), f.isOnlyForSXI(), f.isUseForFTS(), f.isOverrideDefault(), f.getOverrideTypes(), f.isSearchable(), 
              f.getSixw(), f.getSdcRulesAsString());
        }
        
        boolean sixwFound = false;
        if (f.getAttributes() != null)
        {
          String sixw = (String) f.getAttributes().get("sixw");
          if ((sixw != null) && (!sixw.isEmpty()))
          {
            // The key is the escaped, lower-cased sixw; originalSixws keeps the raw value to check
            // the hardcoded RAM-based list later.
            sixw = IndexingUtils.escapeFieldName(sixw).toLowerCase();
            List<Field> fieldsLoop = (List) sixwFields.get(sixw);
            if (fieldsLoop == null)
            {
              fieldsLoop = new ArrayList<Field>();
            }
            
            fieldsLoop.add(f);
            sixwFields.put(sixw, fieldsLoop);
            originalSixws.put(sixw, (String) f.getAttributes().get("sixw"));
            sixwFound = true;
            if(f.isSuggest())
            {
              suggestableSixwFields.put(sixw, "");
            }

            String summary = f.getSummary();
            // A summary of "false", blank or null is not recorded.
            if(summary != null && !summary.trim().isEmpty() && !summary.equalsIgnoreCase("false"))
            {
              String formerSummary = summarizableSixwFields.put(sixw, summary);
              if (formerSummary != null && !formerSummary.equals(summary))
              {
                Log.BLOGGER.warn(Log.getTenantMarker(tenant),"What is summary for " + f.getName() + "? " + summary + " or " + formerSummary + "?");
              }
            }
          }
          
        }
        
        for (String name : fields_with_identifier)
        {
          // Matching fields of type code 8 get an identifier property (type code 23) with full
          // text on. A field with a sixw gets it non-RAM, because the RAM flag moves to the sixw
          // property. The loop ends at the first matching name.
          if ((name.equalsIgnoreCase(f.getSelectable())) && (f.getType() == 8))
          { // Identifier fields are created as identifier properties
            
            Property previousProperty = default_class.getProperty(f.indexedAs());
            
            // Do not override an existing property unless ramBased is set
            if (previousProperty == null || f.isRamBased())
            {
              // Clean before override.
              if (previousProperty != null)
              {
                default_class.removePropertyByName(f.indexedAs());
              }
              
              Property property = getProperty(f.indexedAs(), 23, (!sixwFound) ? f.isRamBased() : false, f.isUseSimpleProperty(), f.isMultiValued(), true,
                  f.isSearchable());

              if (property != null)
              {
                this.default_class.property.add(property);
              }
              
            }
            break;
          }
        }

        Property previousProperty = default_class.getProperty(f.indexedAs());
        // Do not override an existing property unless ramBased is set
        if (previousProperty == null || f.isRamBased())
        {
          // Clean before override.
          if (previousProperty != null)
          {
            default_class.removePropertyByName(f.indexedAs());
          }

          // Local enum for the RAM decision on the field's own property.
          enum ForceRamBased
          {
            enabled, keep_unchanged
          }

          // Hardcoded fields are forced to be ramBased.
          ForceRamBased forceRambased = ConfigBasics.hardcodedRamBasednonDS6WFields.contains(f.name) ? ForceRamBased.enabled : ForceRamBased.keep_unchanged;

          // RAM is forced for hardcoded fields. Otherwise a field with a sixw is stored non-RAM
          // and one without a sixw keeps its own flag. Example: RAM field with sixw, not
          // hardcoded, gives isRam false.
          Property property = getProperty(f.indexedAs(), f.getType(), forceRambased == ForceRamBased.enabled ? true : (!sixwFound) ? f.isRamBased() : false, f.isUseSimpleProperty(),
              f.isMultiValued(), f.isUseForFTS(), f.isSearchable());
          if (property != null)
          {
            this.default_class.property.add(property);
          }
          
        }
      }

      List<AggregationRuleDefinition> aggregations = vaults[i].getAggregationRules();
      for (AggregationRuleDefinition aggregate : aggregations)
      {
        // Aggregations record their sixw but not the raw name, suggest or summary, and use their
        // alternative type code.
        Field f = aggregate.toField();
        
        boolean sixwFound = false;
        if (aggregate.getSixw() != null && !aggregate.getSixw().isEmpty())
        {
          String sixw = IndexingUtils.escapeFieldName(aggregate.getSixw()).toLowerCase();
          
          List<Field> fieldsLoop = (List) sixwFields.get(sixw);

          if (fieldsLoop == null) {
            fieldsLoop = new ArrayList<Field>();
          }

          fieldsLoop.add(f);
          sixwFields.put(sixw, fieldsLoop);
          sixwFound = true;
        }

        Property previousProperty = default_class.getProperty(f.indexedAs());

        // Do not override an existing property unless ramBased is set
        if (previousProperty != null && !f.isRamBased())
        {
          continue;
        }
        
        // Clean before override.
        if (previousProperty != null)
        {
          default_class.removePropertyByName(f.indexedAs());
        }
        
        Property property = getProperty(f.indexedAs(), f.getAltType(), (!sixwFound) ? f.isRamBased() : false, f.isUseSimpleProperty(), f.isMultiValued(), f.isUseForFTS(),
                f.isSearchable());
        if(property != null)
        {
          this.default_class.property.add(property);
        }
      }

    }

    // ds6w field + additionnal one based on the custom ones defined
    Set<String> sixwKeys = sixwFields.keySet();

    // Exemple: dynamicProperty="ds6w_intbool_nofts_ram"
    Pattern pattern = Pattern.compile("dynamicProperty=\"([^\"]+)\"");
    
    for (String key : sixwKeys) 
    { 
      List<Field> tmpFields = sixwFields.get(key);
      
      // The type comes from the last RAM-based field of the key, or from the first field when none
      // is RAM-based.
      Field fieldForType = (Field)tmpFields.get(0);
      for (Field fTmp : tmpFields) 
      {
        if (fTmp.isRamBased())
        {
          fieldForType = fTmp;
        }
      }
      
      if (fieldForType == null)
      {
        continue;
      }
      
      // A property already named like the key is kept as is.
      if (default_class.getProperty(key) != null)
      {
        continue;
      }
      
      boolean forcedRambased = ConfigBasics.hardcodedRamBasedDS6WFields.contains(originalSixws.get(key));

      boolean customizable = true; // Most of ds6w fields can be customized. Exceptions are listed and handled below.
      
      int type = fieldForType.getType();
      // Type codes are normalized before getProperty. 9, 1009 and 10 become 9; 4 and 1004 become
      // 24; 2/1002 and 7/1007 keep their base code. 25 forces RAM and a "generic" unit; 14 is
      // kept. Any other code is kept but marked not customizable.
      switch (fieldForType.getType()) {
        case 9:
        case 1009:
        case 10:
          type = 9;
          break;
        case 4:
        case 1004:
          type = 24;
          break;
        case 2:
        case 1002:
          type = 2;
          break;
        case 7:
        case 1007:
          type = 7;
          break;
        case 25:
          forcedRambased = true;
          type = 25;
          
          // Without unit, the generic ranges are used
          if (null == fieldForType.getAttributes().get("unit"))
          {
            fieldForType.getAttributes().put("unit", "generic");
          }
          break;

        case 14:
          break;
        default:
          customizable = false; // Non-standard case: No customization!
          break;
      }

      Property customization = getProperty(key, type, fieldForType.isRamBased() || forcedRambased, fieldForType.isUseSimpleProperty(), fieldForType.isMultiValued(), false, fieldForType.isSearchable());

      // Codes 13 and 15 also get a "<key>_uom" string property.
      if (type == 13 || type == 15) //We also add a string to have the unit mapped as well.
      {
        Property stringProp = getProperty(key + "_uom", 8, false, false, fieldForType.isMultiValued(), false, false);
        if (stringProp != null)
        {
          this.default_class.property.add(stringProp);
        }
      }
      
      if (customization != null)
      {
        this.default_class.property.add(customization);

        // The dynamic property name is read from the property text. Example:
        // dynamicProperty="ds6w_intbool_nofts_ram" stores "sxiclass_ds6w_intbool_nofts_ram". If
        // nothing matches, the suggest keeps the empty index field.
        if(suggestableSixwFields.containsKey(key)) {
          //Need to identify the xxx_ dynamic field to know the suggest field correctly
          Matcher matcher = pattern.matcher(customization.toString());
          
          if (matcher.find()) 
          {
            suggestableSixwFields.put(key, "sxiclass_" + matcher.group(1));
          }
        }

        if(customizable) {
          //Set custom mapping where required.

          String comment = "mapped";
          if(fieldForType.isCustomized()) {
            comment += "custom";
          } else {
            String unit = (String) fieldForType.getAttributes().get("unit");
            if(unit != null && !unit.isEmpty()) {
              comment += (":" + unit);
            }
          }

          customization.setComment(comment);
        }
        
        if (customization instanceof AlphanumProperty)
        {
          AlphanumProperty ap = (AlphanumProperty) customization;

          AdvancedParams adParams = ap.getAdvancedParams();
          // Sixw string properties never generate their own facet; fixupSearchLogics builds it
          // instead.
          adParams.setGenerateFacet(false);
          ap.setAdvancedParams(adParams);
        }
        
      }
    }

    //Internal fields
    {
      for (Config.InternalFieldDefinition internal : Config.InternalFieldDefinition.values())
      {
        // Internal fields are added only when absent and are marked "internal", which
        // fixupSearchLogics uses to skip them.
        Field f = internal.toField();
  
        Property previousProperty = default_class.getProperty(f.indexedAs());
  
        // Do not override an existing property
        if (previousProperty == null)
        {
          Property property = getProperty(f.indexedAs(), f.getType(), f.isRamBased(), f.isUseSimpleProperty(), f.isMultiValued(), internal.hasFTSEnabled(), f.isSearchable());
          if (property != null)
          {
            property.comment = "internal";
  
            this.default_class.property.add(property);
          }
        }
      }
    }
    
    // Fixed internal properties are added only when missing. Each has its own searchable, RAM,
    // retrievable and arity settings.
    AlphanumProperty apXIReceipt = new AlphanumProperty("processing_spec");
    apXIReceipt.withComment("internal");
    apXIReceipt.withSearchable(false);
    apXIReceipt.withRamBased(false);
    apXIReceipt.withRetrievable(true);
    apXIReceipt.setSemanticType("identifier");
    apXIReceipt.setArity(Property.Arity.MANY);
    if (default_class.getProperty("processing_spec") == null)
    {
      this.default_class.property.add(apXIReceipt);
    }
    

    AlphanumProperty  apFSId = new AlphanumProperty("fsid");
    apFSId.withComment("internal");
    apFSId.withSearchable(true);
    apFSId.withRamBased(true);
    apFSId.setSemanticType("identifier");
    if(default_class.getProperty("fsid") == null) {
      this.default_class.property.add(apFSId);
    }

    AlphanumProperty  apFSChildrenId = new AlphanumProperty("fschildrenids");
    apFSChildrenId.withComment("internal");
    apFSChildrenId.withSearchable(false);
    apFSChildrenId.withRamBased(false);
    apFSChildrenId.withRetrievable(true);
    apFSChildrenId.setSemanticType("identifier");
    apFSChildrenId.setArity(Property.Arity.MANY);
    if(default_class.getProperty("fschildrenids") == null) {
      this.default_class.property.add(apFSChildrenId);
    }

    AlphanumProperty  apOrLoc = new AlphanumProperty("originallocation");
    apOrLoc.withComment("internal");
    apOrLoc.withSearchable(false);
    apOrLoc.withRamBased(false);
    apOrLoc.withRetrievable(true);
    apOrLoc.setSemanticType("identifier");
    apOrLoc.setArity(Property.Arity.ONE);
    if(default_class.getProperty("originallocation") == null) {
      this.default_class.property.add(apOrLoc);
    }

    AlphanumProperty  apOrPoint = new AlphanumProperty("originalpointed");
    apOrPoint.withComment("internal");
    apOrPoint.withSearchable(false);
    apOrPoint.withRamBased(false);
    apOrPoint.withRetrievable(true);
    apOrPoint.setSemanticType("identifier");
    apOrPoint.setArity(Property.Arity.MANY);
    if(default_class.getProperty("originalpointed") == null) {
      this.default_class.property.add(apOrPoint);
    }

    AlphanumProperty  apDriveFolderPath = new AlphanumProperty("drivefolderpath");
    apDriveFolderPath.withComment("internal");
    apDriveFolderPath.withSearchable(true);
    apDriveFolderPath.withRamBased(false);
    apDriveFolderPath.withRetrievable(true);
    apDriveFolderPath.setSemanticType("identifier");
    apDriveFolderPath.setArity(Property.Arity.ONE);
    
    if(default_class.getProperty("drivefolderpath") == null) {
      this.default_class.property.add(apDriveFolderPath);
    }

    //Force the input format of all DATETIME & DATE properties to be the one of the Indexer
    List<Property> listOfProps = default_class.getProperty();

    // Every date and date-time property uses the indexer's input format "%Y/%m/%d-%H:%M:%S", the
    // same format the DateFormatter in fixupMapping reads.
    for (final Property p : listOfProps)
    {
      if ((p instanceof NumericalProperty) && (((NumericalProperty) p).getTypeAsEnum().equals(NumericalProperty.Type.DATE_TIME) 
          || ((NumericalProperty) p).getTypeAsEnum().equals(NumericalProperty.Type.DATE)))
      {
        final NumericalProperty np = (NumericalProperty) p;
        AdvancedParams adParams = np.getAdvancedParams();
        adParams.dateInputFormat = "%Y/%m/%d-%H:%M:%S";
        np.setAdvancedParams(adParams);
      }
    }
  }

  /**
   * Pushes dml after copying the version the server currently reports, rather than the version
   * read at construction. Errors are logged.
   */
  private void applyModel() 
  {
    try 
    {
      DataModelList dmList = mamiClient.getMAMIManagers().getDataModelManager().getDataModelList();
      dml.setVersion(dmList.getVersion());
      // Update data model
      SetDataModelList dmr = new SetDataModelList().withDataModelList(dml);
      mamiClient.getMAMIManagers().getDataModelManager().setDataModelList(dmr);
    }
    catch (Exception e)
    {
      Log.OLOGGER.error(Log.getTenantMarker(tenant),"Error while getting ", e);
    } 
  }

  /**
   * Builds a property bound to the delegate for a field type code. RAM picks the _ram variant, and
   * fullText picks the fts variant for codes 8/11/12 and 9/10/17/1009. Codes 2/1002, 4/1004 and 21
   * ignore both flags. Binary (20) is never searchable, and unknown codes return null.
   */
  public Property getProperty(String name, int type, boolean isRam, boolean simpleProperty, boolean multiple, boolean fullText, boolean searchable)
  {
    switch (type)
    {
    case 1:
      return isRam ? nofacet_num_nofts_ram.createDynBasedProperty(name, true, simpleProperty, multiple, searchable) : nofacet_num_nofts_noram.createDynBasedProperty(name, true, simpleProperty, multiple, searchable);

    case 2:
    case 1002:
      return facet_num_nofts_noram.createDynBasedProperty(name, true, simpleProperty, multiple, searchable);

    case 3:
      return isRam ? nofacet_date_nofts_ram.createDynBasedProperty(name, true, simpleProperty, multiple, searchable) : nofacet_date_nofts.createDynBasedProperty(name, true, simpleProperty, multiple, searchable);

    case 4:
    case 1004:
      return facet_date_nofts.createDynBasedProperty(name, true, simpleProperty, multiple, searchable);

    case 6:
      return isRam ? nofacet_str_nofts_ram.createDynBasedProperty(name, true, simpleProperty, multiple, searchable) : nofacet_str_nofts_noram.createDynBasedProperty(name, true, simpleProperty, multiple, searchable);

    case 7:
    case 1007:
      return isRam ? facet_intbool_nofts_ram.createDynBasedProperty(name, true, simpleProperty, multiple, searchable) : facet_intbool_nofts_noram.createDynBasedProperty(name, true, simpleProperty, multiple, searchable);

    case 8:
    case 11:
    case 12:
      if (isRam) {
        return fullText ? nofacet_str_fts_ram.createDynBasedProperty(name, true, simpleProperty, multiple, searchable) : nofacet_str_nofts_ram.createDynBasedProperty(name, true, simpleProperty, multiple, searchable);
      }
      return fullText ? nofacet_str_fts_noram.createDynBasedProperty(name, true, simpleProperty, multiple, searchable) : nofacet_str_nofts_noram.createDynBasedProperty(name, true, simpleProperty, multiple, searchable);

    case 9:
    case 10:
    case 17:
    case 1009:
      if (isRam) {
        return fullText ? facet_str_fts_ram.createDynBasedProperty(name, true, simpleProperty, multiple, searchable) : facet_str_nofts_ram.createDynBasedProperty(name, true, simpleProperty, multiple, searchable);
      }
      return fullText ? facet_str_fts_noram.createDynBasedProperty(name, true, simpleProperty, multiple, searchable) : facet_str_nofts_noram.createDynBasedProperty(name, true, simpleProperty, multiple, searchable);

    case 13:
    case 15:
      return isRam ? nofacet_dblreal_nofts_ram.createDynBasedProperty(name, true, simpleProperty, multiple, searchable) : nofacet_dblreal_nofts_noram.createDynBasedProperty(name, true, simpleProperty, multiple, searchable);

    case 14:
      return isRam ? nofacet_datetime_nofts_ram.createDynBasedProperty(name, true, simpleProperty, multiple, searchable) : nofacet_datetime_nofts.createDynBasedProperty(name, true, simpleProperty, multiple, searchable);

    case 16:
      return isRam ? nofacet_intbool_nofts_ram.createDynBasedProperty(name, true, simpleProperty, multiple, searchable) : nofacet_intbool_nofts_noram.createDynBasedProperty(name, true, simpleProperty, multiple, searchable);

      // Binary ==> never searchable
    case 20:
      return nofacet_bin_nofts_noram.createDynBasedProperty(name, true, simpleProperty, multiple, false);

    case 21:
      return this.nofacet_str_nofts_enumerated.createDynBasedProperty(name, true, simpleProperty, multiple, searchable);

    case 23:
      return isRam ? nofacet_str_nofts_identifier_ram.createDynBasedProperty(name, true, simpleProperty, multiple, searchable) : nofacet_str_nofts_identifier.createDynBasedProperty(name, true, simpleProperty, multiple, searchable);

    case 24:
      return isRam ? facet_datetime_nofts_ram.createDynBasedProperty(name, true, simpleProperty, multiple, searchable) : facet_datetime_nofts_noram.createDynBasedProperty(name, true, simpleProperty, multiple, searchable);

    case 25:
      return isRam ? nofacet_dblreal_nofts_ram.createDynBasedProperty(name, true, simpleProperty, multiple, searchable) : nofacet_dblreal_nofts_noram.createDynBasedProperty(name, true, simpleProperty, multiple, searchable);

    }
    
    return null;
  }

  /**
   * Returns the index field name for a field. The special full-text name gives "text", and simple
   * properties give "sxiclass_" plus their index name. Otherwise the type code is mapped to a
   * dynamic property class name, always taking the fts variant for string codes. Codes 5, 18, 19
   * and 22 give "sxiclass_" alone, and unknown codes give null.
   */
  public static String getELLQLFieldQueryName(Context context, String fieldName) throws MatrixException
  {
    //In order to expose the text field
    if(fieldName.equalsIgnoreCase("ENOVIA_FTS")) {
      return "text";
    }

    //Get the selectable from the fieldname
    DataModelConfig dmCfg = Config.getInstance(context).getDataModelConfig();
    
    Field field = dmCfg.indexedBOField(fieldName);
    if (field == null) {
      field = dmCfg.indexedRelField(fieldName);
    }
    
    if(field.isUseSimpleProperty()) {
      return CLASS_PREFIX + field.indexedAs();
    }

    String realFieldName = "";
    switch (field.getType()) {
      case 1:
        realFieldName = field.isRamBased() ? AbstractDynPropFactory.DynPropClzEnum.nofacet_num_nofts_ram.name() : AbstractDynPropFactory.DynPropClzEnum.nofacet_num_nofts_noram.name();
        break;
      case 2:
      case 1002:
        realFieldName = AbstractDynPropFactory.DynPropClzEnum.facet_num_nofts_noram.name();
        break;
      case 3:
        realFieldName = field.isRamBased() ? AbstractDynPropFactory.DynPropClzEnum.nofacet_date_nofts_ram.name() : AbstractDynPropFactory.DynPropClzEnum.nofacet_date_nofts.name();
        break;
      case 4:
      case 1004:
        realFieldName = AbstractDynPropFactory.DynPropClzEnum.facet_date_nofts.name();
        break;
      case 5:
      case 18:
      case 19:
      case 22:
        break;
      case 6:
        realFieldName = field.isRamBased() ? AbstractDynPropFactory.DynPropClzEnum.nofacet_str_nofts_ram.name() : AbstractDynPropFactory.DynPropClzEnum.nofacet_str_nofts_noram.name();
        break;
      case 16:
        realFieldName = field.isRamBased() ? AbstractDynPropFactory.DynPropClzEnum.nofacet_intbool_nofts_ram.name() : AbstractDynPropFactory.DynPropClzEnum.nofacet_intbool_nofts_noram.name();
        break;
      case 7:
      case 1007:
        realFieldName = field.isRamBased() ? AbstractDynPropFactory.DynPropClzEnum.facet_intbool_nofts_ram.name() : AbstractDynPropFactory.DynPropClzEnum.facet_intbool_nofts_noram.name();
        break;
      case 8:
      case 11:
      case 12:
        realFieldName = field.isRamBased() ? AbstractDynPropFactory.DynPropClzEnum.nofacet_str_fts_ram.name() : AbstractDynPropFactory.DynPropClzEnum.nofacet_str_fts_noram.name();
        break;
      case 9:
      case 10:
      case 17:
      case 1009:
        realFieldName = field.isRamBased() ? AbstractDynPropFactory.DynPropClzEnum.facet_str_fts_ram.name() : AbstractDynPropFactory.DynPropClzEnum.facet_str_fts_noram.name();
        break;
      case 13:
      case 15:
        realFieldName = field.isRamBased() ? AbstractDynPropFactory.DynPropClzEnum.nofacet_dblreal_nofts_ram.name() : AbstractDynPropFactory.DynPropClzEnum.nofacet_dblreal_nofts_noram.name();
        break;
      case 14:
        realFieldName = field.isRamBased() ? AbstractDynPropFactory.DynPropClzEnum.nofacet_datetime_nofts_ram.name() : AbstractDynPropFactory.DynPropClzEnum.nofacet_datetime_nofts.name();
        break;
      case 20:
        realFieldName = AbstractDynPropFactory.DynPropClzEnum.nofacet_bin_nofts_noram.name();
        break;
      case 21:
        realFieldName = AbstractDynPropFactory.DynPropClzEnum.nofacet_str_nofts_enumerated.name();
        break;
      case 23:
        realFieldName = field.isRamBased() ? AbstractDynPropFactory.DynPropClzEnum.nofacet_str_nofts_identifier_ram.name() : AbstractDynPropFactory.DynPropClzEnum.nofacet_str_nofts_identifier.name();
        break;
      case 24:
        realFieldName = field.isRamBased() ? AbstractDynPropFactory.DynPropClzEnum.facet_datetime_nofts_ram.name() : AbstractDynPropFactory.DynPropClzEnum.facet_datetime_nofts_noram.name();
        break;
      case 25:
        realFieldName = field.isRamBased() ? AbstractDynPropFactory.DynPropClzEnum.nofacet_dblreal_nofts_ram.name() : AbstractDynPropFactory.DynPropClzEnum.nofacet_dblreal_nofts_noram.name();
        break;
      default:
        return null;
    }
    
    return CLASS_PREFIX + realFieldName;
  }

  /**
   * Returns the field's index name for the listed codes, "graph" for 22, and null for any other
   * code. The special full-text name gives "text".
   */
  public static String getUQLFieldQueryName(Context context, String fieldName) throws MatrixException
  {
    //In order to expose the text field
    if(fieldName.equalsIgnoreCase("ENOVIA_FTS")) {
      return "text";
    }

    //Get the selectable from the fieldname
    DataModelConfig dmCfg = Config.getInstance(context).getDataModelConfig();
    Field field = dmCfg.indexedBOField(fieldName);
    if (field == null) {
      field = dmCfg.indexedRelField(fieldName);
    }
    
    switch (field.getType()) {
      case 1:
      case 3:
      case 4:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 20:
      case 21:
      case 23:
      case 24:
      case 25:
      case 1002:
      case 1004:
      case 1007:
      case 1009:
        return field.indexedAs();
      case 22:
        return "graph";
    }
    return null;
  }

  /**
   * Day-age buckets for date facets. Each bucket has a title, a minimum age and a maximum age in
   * days, and null means open.
   */
  public enum DateRanges
  {
    AFTER_TODAY("After today", null, -1),
    TODAY("Today", 0, 0),
    LESS_THAN_A_WEEK("Less than a week", 1, 6),
    LESS_THAN_A_MONTH("Less than a month", 7, 30),
    LESS_THAN_A_YEAR("Less than a year", 31, 365),
    MORE_THAN_A_YEAR("More than a year", 365, null);

    public final String text;
    public final Integer atLeastThisManyDaysOld;
    public final Integer atMostThisManyDaysOld;

    DateRanges(final String text, final Integer atLeastThisManyDaysOld, final Integer atMostThisManyDaysOld) {
      this.text = text;
      this.atLeastThisManyDaysOld = atLeastThisManyDaysOld;
      this.atMostThisManyDaysOld = atMostThisManyDaysOld;
    }

    /**
     * Example: MORE_THAN_A_YEAR gives min 365 only, AFTER_TODAY gives max -1 only, and
     * LESS_THAN_A_WEEK gives 1 to 6.
     */
    private Range toRange() {
      if (Objects.isNull(atMostThisManyDaysOld)) {
        return new Range().withMin(atLeastThisManyDaysOld).withTitle(text);
      }
      else if (Objects.isNull(atLeastThisManyDaysOld)) {
        return new Range().withMax(atMostThisManyDaysOld).withTitle(text);
      }
      else {
        return new Range().withMax(atMostThisManyDaysOld).withMin(atLeastThisManyDaysOld).withTitle(text);
      }
    }

    public static DateRanges fromTitle(final String title) {
      // Example: "Less than a week" becomes LESS_THAN_A_WEEK. An unknown title throws
      // IllegalArgumentException from valueOf.
      return DateRanges.valueOf(title.replaceAll(" ", "_").toUpperCase());
    }

    public Pair<String, String> toRefineBounds() {
      final Instant now = Instant.now();
      // The maximum age is widened by one day away from zero. Example: 6 becomes 7, so the week
      // gives lower now-7d and upper now-1d. -1 becomes -2, so after-today gives lower now+2d and
      // no upper. TODAY gives now for both bounds, and a null maximum gives no lower bound.
      final Integer computedAtMostThisManyDaysOld = atMostThisManyDaysOld == null ? 0 : Integer.signum(atMostThisManyDaysOld) * (1+ Math.abs(atMostThisManyDaysOld));
      final String upperRefineBound = atLeastThisManyDaysOld == null ? null : now.minus(Period.ofDays(atLeastThisManyDaysOld)).toString();
      final String lowerRefineBound = atMostThisManyDaysOld == null ? null : now.minus(Period.ofDays(computedAtMostThisManyDaysOld)).toString();

      return Pair.make(lowerRefineBound, upperRefineBound);
    }
  }

  /**
   * Creates a new XL date facet with explicit ranges
   */
  NumericalFacet createDateFacetWithRanges(
      final Context context,
      String newFieldName,
      String propName
  ) throws Exception {

    // Builds a facet with one explicit range per DateRanges bucket, in declaration order. Its
    // expression is the day count from the extracted date to now. The root uses the new-tree form
    // with type xsd:daterange.
    List<Range> rangeList = new ArrayList<>();
    for (DateRanges d : DateRanges.values()) {
      rangeList.add(d.toRange());
    }


    final NumericalFacet numericalFacet = new ExplicitRangesNumericalFacet().withId(propName)
        .withExpr("#ndays(#extract(" + newFieldName + ", \"" + propName  + "\"), #now) ")
        .withInHits(true)
        .withInNavigation(true)
        .withVirtualRoot(getVirtualRoot(context, propName, "xsd:daterange", true))
        .withReverse(false)
        .withSortFunction(FacetView.SortFunction.COUNT.toString())
        .withRefinementPolicy("disjunctive")
        .withMinDocsPerCategory(1)
        .withRange(rangeList)
        ;

    return numericalFacet;
  }

  /**
   * Unit families for double facets, selected by the unit in a "mapped:<unit>" comment. toString
   * returns the unit, which here equals the constant name.
   */
  public enum RealFacetEnum
  {
    massmetric("massmetric"), massimperial("massimperial"), lengthmetric("lengthmetric"), lengthimperial("lengthimperial"), generic("generic");

    private final String unit;

    RealFacetEnum(final String unit)
    {
      this.unit = unit;
    }

    /**
     * Mass bounds are in kilograms and length bounds in meters, as the titles show. Example: 1.E-4
     * to 9.99E-3 is "100mg to 10g", 0.453592 starts "1 lb to 200 lb", and 0.0254 starts "1 in to 3
     * in".
     */
    NumericalFacet getRange(DataModelClass dmc, DataProperty p, String root)
    {
      switch (this)
      {
      case massmetric:
        List<Range> rangeList = new ArrayList<>();
        ExplicitRangesNumericalFacet nF;
        // 100mg
        rangeList.add(new Range().withMax(9.E-5).withTitle("less than 100mg"));
        // 10g
        rangeList.add(new Range(1.E-4, 9.99E-3, "100mg to 10g"));
        // 1kg
        rangeList.add(new Range(1.E-2, 9.9999E-1, "10g to 1kg"));
        // 100kg
        rangeList.add(new Range(1., 99.99999, "1kg to 100kg"));
        // 10T
        rangeList.add(new Range(100., 9999.99999, "100kg to 10T"));
        // Greater than 10T
        rangeList.add(new Range().withMin(10000.).withTitle("more than 10T"));
        nF = new ExplicitRangesNumericalFacet().
            withRange(rangeList).
            withExpr(makeExtractExpr(dmc, p, false)).
            withVirtualRoot(root).
            withDefaultPrecision(5).
            withInHits(true);
        return nF;

      case massimperial:
        rangeList = new ArrayList<>();
        // 0.002 oz 
        rangeList.add(new Range().withMax(5.6E-5).withTitle("less than 0.002 oz"));
        // <0.2 oz
        rangeList.add(new Range(5.7E-5, 0.005669, "0.002 oz to 0.2 oz"));
        // < 1 lb
        rangeList.add(new Range(0.00567, 0.453591, "0.2 oz to 1 lb"));
        // 200 lb
        rangeList.add(new Range(0.453592, 90.718473, "1 lb to 200 lb"));
        // 2000 lb
        rangeList.add(new Range(90.718474, 907.184749, "200 lb to 2000 lb"));
        // Greater than 2000 lb
        rangeList.add(new Range().withMin(907.18475).withTitle("more than 2000 lb"));
        nF = new ExplicitRangesNumericalFacet().
            withRange(rangeList).
            withExpr(makeExtractExpr(dmc, p, false)).
            withVirtualRoot(root).
            withDefaultPrecision(5).
            withInHits(true);
        return nF;
  
      case lengthmetric:
        rangeList = new ArrayList<>();
        // less than 1 mm
        rangeList.add(new Range().withMax(0.0009).withTitle("less than 1 mm"));
        // from 1 mm to 3 mm
        rangeList.add(new Range(0.001, 0.0029, "1 mm to 3 mm"));
        // from 3 mm to 10 mm
        rangeList.add(new Range(0.003, 0.0099, "3 mm to 10 mm"));      
        // from 10 mm to 30 mm
        rangeList.add(new Range(0.01, 0.0299, "10 mm to 30 mm"));
        // from 30 mm to 100 mm
        rangeList.add(new Range(0.03, 0.0999, "30 mm to 100 mm"));
        // from 100 mm to 300 mm
        rangeList.add(new Range(0.1, 0.2999, "100 mm to 300 mm"));
        // from 300 mm to 1 m
        rangeList.add(new Range(0.3, 0.9999, "300 mm to 1 m"));
        // from 1 m to 3m
        rangeList.add(new Range(1., 2.9999, "1 m to 3 m"));
        // from 3 m to 10 m
        rangeList.add(new Range(3., 9.9999, "3 m to 10 m"));
        // Greater than 10m
        rangeList.add(new Range().withMin(10.).withTitle("more than 10 m"));
  
        nF = new ExplicitRangesNumericalFacet().
            withRange(rangeList).
            withExpr(makeExtractExpr(dmc, p, false)).
            withVirtualRoot(root).
            withDefaultPrecision(4).
            withInHits(true);
        return nF;
  
      case lengthimperial:
        rangeList = new ArrayList<>();
        // less than 0.03 in
        rangeList.add(new Range().withMax(0.00075).withTitle("less than 0.03 in"));
        // from 0.03 in to 0.1 in ( 1-3 mm)
        rangeList.add(new Range(0.00076, 0.00253, "0.03 in to 0.1 in"));
        // from 0.1 in to 0.3 in (3-10 mm)
        rangeList.add(new Range(0.00254, 0.00761, "0.1 in to 0.3 in"));      
        // from 0.3 in to 1 in (10 to 30 mm)
        rangeList.add(new Range(0.00762, 0.02539, "0.3 in to 1 in"));
        // from 1 in to 3 in (30 to 100 mm)
        rangeList.add(new Range(0.0254, 0.07619, "1 in to 3 in"));
        // from 3 in to 1 ft (100 to 300 mm)
        rangeList.add(new Range(0.0762, 0.3047, "3 in to 1ft"));
        // from 1 ft to 3ft (300 mm to 1 m)
        rangeList.add(new Range(0.3048, 0.9143, "1ft to 3ft"));
        // from 3ft to 10ft (1m to 3m)
        rangeList.add(new Range(0.9144, 3.0479, "3ft to 10ft"));
        // from 10ft to 30ft (3m to 10m)
        rangeList.add(new Range(3.048, 9.1439, "10ft to 30ft"));
        // Greater than 30ft (>10m)
        rangeList.add(new Range().withMin(9.144).withTitle("more than 30ft"));
  
        nF = new ExplicitRangesNumericalFacet().
            withRange(rangeList).
            withExpr(makeExtractExpr(dmc, p, false)).
            withVirtualRoot(root).
            withDefaultPrecision(4).
            withInHits(true);
        return nF;
      case generic:
      // Any other unit gets 5 linear dynamic ranges over up to 100 values, with a minimum range
      // size of 0.1 and 4 digits of precision.
      default:
        /* Generic case: generate a DynamicRange default properties! */
        return new DynamicRangesNumericalFacet().
            withNbRanges(5).
            withExpr(makeExtractExpr(dmc, p, false)).
            withMaxValues(100).
            withMax(9.223372036854776E18).
            withMin(-9.223372036854776E18).
            withPolicy("linear").
            withMinimumRangeSize(0.1).
            withAdjustRanges(true).
            withLsb(0).
            withMsb(63).
            withDefaultPrecision(4).
            withInHits(true).
            withVirtualRoot(root);
      }
    }

    @Override
    public String toString()
    {
      return this.unit;
    }
  }
}
