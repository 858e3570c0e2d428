package com.calnera.search.index.impl;

import com.lanvebex.search.Constants;
import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.calnera.search.index.docbuilder.helper.graph.SDCGraphDescriptorEscaped;
import com.lanvebex.search.index.processor.AggregationRuleProcessor;
import com.lanvebex.search.index.processor.TransformationRuleProcessor;
import com.lanvebex.search.index.processor.clazz.aggregation.AggregationRuleConfig;
import com.lanvebex.search.index.processor.clazz.aggregation.BasicAggregationProcessorConfig;
import com.lanvebex.search.index.processor.clazz.aggregation.MetaAggregationRuleConfig;
import com.lanvebex.search.index.resource.BasicAggregationProcessorConfigFactory;
import com.lanvebex.search.index.resource.IndexingResourceConstants;
import com.lanvebex.search.index.resource.IndexingResourceManager;
import com.lanvebex.search.index.rule.StructureRule;
import com.lanvebex.search.index.rule.filebuilder.DictionaryFileBuilder;
import com.lanvebex.search.index.rule.filebuilder.json.JsonRulesFileBuilder;
import com.lanvebex.search.index.rule.generator.SDCRuleGeneratorHelper;
import com.lanvebex.search.index.rule.generator.json.JsonRuleGenerator;
import com.exalead.cloudview.mami.client.MAMIClient;
import com.exalead.mercury.mami.consolidation.service.ConsolidationManager;
import com.exalead.mercury.mami.consolidation.v10.AggregationProcessorConfigList;
import com.exalead.mercury.mami.consolidation.v10.CommonProcessorConfig;
import com.exalead.mercury.mami.consolidation.v10.CommonTransformationProcessorConfig;
import com.exalead.mercury.mami.consolidation.v10.ConsolidationConfig;
import com.exalead.mercury.mami.consolidation.v10.ConsolidationConfigList;
import com.exalead.mercury.mami.consolidation.v10.CustomJavaAggregationProcessor;
import com.exalead.mercury.mami.consolidation.v10.CustomJavaTransformationProcessor;
import com.exalead.mercury.mami.consolidation.v10.SetConsolidationConfigList;
import com.exalead.mercury.mami.consolidation.v10.TransformationProcessorConfigList;
import com.calnera.search.Log;
import com.calnera.search.index.CrawlerCache;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.config.Field;
import com.calnera.search.index.config.IndexedVault;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.flattening.AggregationRuleDefinition;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.helper.StructureIndex;

import exa.bee.KeyValue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ConsolidationServerConfigManager {

	private final Context context;
	private final MAMIClient mamiClient;
	private final String tenant;
	private IndexingResourceManager indexingResourceManager;
	private final String rulesFileGenerationDir;
	private final Config cfg;

	public ConsolidationServerConfigManager(Context context, MAMIClient mamiClient, Config config) throws Exception {
		this.context = context;
		this.mamiClient = mamiClient;
		this.tenant = Config.getTenant(context);
		this.cfg = config;
		this.rulesFileGenerationDir = buildRulesDirectory(this.tenant, config.getCrawlerConfig().getJsonPath());
		try {
			indexingResourceManager = new IndexingResourceManager(tenant, mamiClient, rulesFileGenerationDir);
		} catch (Exception exp) {
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to initialize IndexingResourceManager.", exp);
			throw new Exception("Unable to initialize IndexingResourceManager.", exp);
		}
	}
	
	private String buildRulesDirectory(String tenant, String rulesFileGenerationDir) throws MatrixException {
		if (!rulesFileGenerationDir.endsWith(File.separator)) {
			rulesFileGenerationDir = rulesFileGenerationDir.concat(File.separator);
		}
		String intermediateDirectory = rulesFileGenerationDir + "ConsoBoxConfig" + File.separator + Thread.currentThread().getName() + File.separator; 
		File f = new File(intermediateDirectory);
		if (!f.exists()) {
			if (f.mkdirs()) {
				if (Log.BLOGGER.isDebugEnabled()) {
					Log.BLOGGER.debug(Log.getTenantMarker(tenant), "JSON rules file intermediate directory: {} was created.", intermediateDirectory);
				}
			} else {
				final String errorMessage = "JSON rules file directory: " + intermediateDirectory + tenant + " could not be created. Please ensure that the process has permissions to create the directory and then try setting the config.xml again.";
				Log.OLOGGER.error(Log.getTenantMarker(tenant), errorMessage);
				throw new MatrixException(errorMessage);
			}
		}
		return buildTenantDir(intermediateDirectory, tenant);
	}

	private String buildTenantDir(final String rulesFileGenerationDir, final String tenant)  throws MatrixException {
		String ret = "";
		if (rulesFileGenerationDir != null && !rulesFileGenerationDir.isEmpty()) {
			ret = rulesFileGenerationDir + tenant + File.separator;
			File f = new File(ret);
			if(f.exists()) {
				if (Log.BLOGGER.isDebugEnabled()) {
					Log.BLOGGER.debug(Log.getTenantMarker(tenant), "JSON rules file directory: {} already exists. ", ret);
				}
				clearDirectory(f);
			}
			if (f.mkdir()) {
				if (Log.BLOGGER.isDebugEnabled()) {
					Log.BLOGGER.debug(Log.getTenantMarker(tenant), "JSON rules file directory: {} was created. ", ret);
				}
			} else {
				final String errorMessage = "JSON rules file intermediate directory: " + rulesFileGenerationDir + " was created, but couldn't create the tenant directory: " + ret + " inside it. Please ensure that the process has permissions to create the directory and then try setting the config.xml again.";
				Log.OLOGGER.error(Log.getTenantMarker(tenant), errorMessage);
				throw new MatrixException(errorMessage);
			}
		}
		return ret;
	}

	public boolean setConsolidationServerConfig() throws Exception {
		boolean isServerConfigUpdated = false;
		if (Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Building consolidation server configuration...");
		}
		try {
			ConsolidationManager mgr = mamiClient.getMAMIManagers().getConsolidationManager();
			ConsolidationConfigList consolidationConfigList = mgr.getConsolidationConfigList();
			List<ConsolidationConfig> consolidationConfigs = consolidationConfigList.getConsolidationConfig();
			boolean isMaster = true;
			for (ConsolidationConfig consolidationConfig : consolidationConfigs) {
				String consolidationConfigName = consolidationConfig.getName();
				if (consolidationConfigName != null && consolidationConfigName.startsWith("sxiconsolidation")) {
					List<CommonProcessorConfig> aggregationProcessorConfigListER = null;
					List<CommonTransformationProcessorConfig> transformationProcessorConfigListER = null;
					if ("__global__".equals(tenant)) {
						//retaining the ER Connector Immutable Aggregation Rules
						aggregationProcessorConfigListER = getERConnectorImmutableAggregationRules(consolidationConfig);

						//retaining the ER Connector Immutable Transformation Rules
						transformationProcessorConfigListER = getERConnectorImmutableTransRules(consolidationConfig);

						//clearing all the existing rules
						clearRules(consolidationConfig);
					}					
					try {
						//adding pre-processing transformation type rules&processes
						addPreProcessingTransformationRules(context, consolidationConfig, isMaster);
						final Set<String> sdcTypesPerCVName = new HashSet<>();
						List<String> transformationRules = addConfigGeneratedTransformationRules(context, consolidationConfig, isMaster); 
						if (transformationRules != null && !transformationRules.isEmpty()) {
							sdcTypesPerCVName.addAll(transformationRules);
						}
						
						//adding pre-processing aggregation rules&processes
						addPreProcessingAggregationRules(context, consolidationConfig, isMaster);						
						List<String> aggregationRules = addConfigGeneratedAggregationRules(context, consolidationConfig, isMaster); 
						if (aggregationRules != null && !aggregationRules.isEmpty()) {
							sdcTypesPerCVName.addAll(aggregationRules);
						}
						
						if (isMaster && sdcTypesPerCVName != null && !sdcTypesPerCVName.isEmpty()) {
							if (Log.BLOGGER.isDebugEnabled()) {
								Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Deploying all generated json rules to the Cloudview instance.  Is Master: {}", Boolean.valueOf(isMaster));
							}
							final String jsonResourceName = "ConsolidationServerRules__" + tenant + ".zip";
							final String jsonResourcePrefix = "SXIConsolidationServerRules";
							final String jsonResourceSystem = "SXI";
							final String jsonResourceDescription = "Zipped resource containing json representation of generated consolidation server rules.";
							indexingResourceManager.deployFileToResource(jsonResourceName, jsonResourcePrefix, jsonResourceSystem, jsonResourceDescription, new ArrayList<String>(sdcTypesPerCVName));
						}
						if (Log.BLOGGER.isDebugEnabled()) {
							Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Consolidation server config was generated successfully for {}", consolidationConfigName);
						}
						//Marking isMaster as false, as it is only true for the first consolidation server
						isMaster = false;
					}
					catch(MatrixException exp) {
						Log.OLOGGER.error(Log.getTenantMarker(tenant), "Could not set the consolidation server config for {}", consolidationConfigName, exp);
						throw exp;
					}
					isServerConfigUpdated = true;
					
					if ("__global__".equals(tenant)) {
						//adding the hardcoded rules for DT and REL
						addHardcodedRules(context, consolidationConfig);
					}
					
					//Adding the rules for Vplm types
					addConfigGenerated3DRules(context, consolidationConfig);

					//adding the retained ER Connector Immutable aggregation and transformation rules
					if ("__global__".equals(tenant)) {
						addERConnectorImmutableAggrRules(consolidationConfig, aggregationProcessorConfigListER);

						addERConnectorImmutableTransformationRules(consolidationConfig, transformationProcessorConfigListER);
					}
					
					//adding post processing aggregation rules				
					addPostProcessingAggregationRules(context, consolidationConfig);
				} 
			}

			final SetConsolidationConfigList setConsolidationConfigList = new SetConsolidationConfigList();
			setConsolidationConfigList.setConsolidationConfigList(consolidationConfigList);
			mgr.setConsolidationConfigList(setConsolidationConfigList);
			String rulesFileLocation = cfg.getCrawlerConfig().getJsonPath();
			if (!rulesFileLocation.endsWith(File.separator)) {
				rulesFileLocation = rulesFileLocation.concat(File.separator);
			}
			File intermediate = new File(rulesFileLocation.concat("ConsoBoxConfig").concat(File.separator).concat(Thread.currentThread().getName()));
			clearDirectory(intermediate);
		}
		catch(Exception exp)
		{
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Failed to build consolidation server manager!!! ", exp);
			isServerConfigUpdated = false;
			throw new Exception(exp);
		}		
		if(isServerConfigUpdated) {
			if (Log.BLOGGER.isDebugEnabled()) {
				Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Consolidation server configuration was built successfully!!! These changes will now have to be applied successfully!!!");
			}
		}
		return isServerConfigUpdated;
	}

	private void clearRules(ConsolidationConfig consolidationConfig) {
		if (Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Clearing existing transformation and aggregation rules from consolidation server...");
		}
		AggregationProcessorConfigList aggrProcList = consolidationConfig.getAggregationProcessorConfigList();
		List<CommonProcessorConfig> aggrProcRuleConfig = aggrProcList.getCommonProcessorConfig();
		aggrProcRuleConfig.clear();
		consolidationConfig.setAggregationProcessorConfigList(aggrProcList);
		
		TransformationProcessorConfigList transProcList = consolidationConfig.getTransformationProcessorConfigList();
		List<CommonTransformationProcessorConfig> transProcRuleConfig = transProcList.getCommonTransformationProcessorConfig();
		transProcRuleConfig.clear();
		consolidationConfig.setTransformationProcessorConfigList(transProcList);
		if (Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Cleared existing transformation and aggregation rules from consolidation server.");
		}
	}

	private void addERConnectorImmutableAggrRules(ConsolidationConfig consolidationConfig, List<CommonProcessorConfig> aggregationProcessorConfigListER) {
		AggregationProcessorConfigList aggrProcConfigUpdated = consolidationConfig.getAggregationProcessorConfigList();
		if (aggregationProcessorConfigListER != null && !aggregationProcessorConfigListER.isEmpty()) {
			aggrProcConfigUpdated.commonProcessorConfig.addAll(aggregationProcessorConfigListER);
			consolidationConfig.setAggregationProcessorConfigList(aggrProcConfigUpdated);
			if (Log.BLOGGER.isDebugEnabled()) {
				Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Adding ER Connector Immutable aggregation rules to consolidation server.");
			}
		}		
	}

	private void addERConnectorImmutableTransformationRules(ConsolidationConfig consolidationConfig, List<CommonTransformationProcessorConfig> transformationProcessorConfigListER) {
		TransformationProcessorConfigList transformationProcessorConfigList = consolidationConfig.getTransformationProcessorConfigList();			
		if (transformationProcessorConfigListER != null && !transformationProcessorConfigListER.isEmpty()) {
			transformationProcessorConfigList.commonTransformationProcessorConfig.addAll(transformationProcessorConfigListER);
			consolidationConfig.setTransformationProcessorConfigList(transformationProcessorConfigList);
			if (Log.BLOGGER.isDebugEnabled()) {
				Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Adding ER Connector Immutable transformation rules to consolidation server.");
			}
		}		
	}

	private List<CommonProcessorConfig> getERConnectorImmutableAggregationRules(ConsolidationConfig consolidationConfig) {
		if (Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Checking for ER Connector Immutable aggregation rules...");
		}
		List<CommonProcessorConfig> result = new ArrayList<>();
		List<CommonProcessorConfig> aggregationProcRuleConfig = consolidationConfig.getAggregationProcessorConfigList().getCommonProcessorConfig();
		if (aggregationProcRuleConfig == null) {
			aggregationProcRuleConfig = new ArrayList<CommonProcessorConfig>();
		}
		for (CommonProcessorConfig aggregationProcessorAsIs : aggregationProcRuleConfig) {
			if (aggregationProcessorAsIs != null && aggregationProcessorAsIs.getName().startsWith("Immutable")) {
				if (aggregationProcessorAsIs instanceof CustomJavaAggregationProcessor && "ImmutableGetFolderPath".equals(aggregationProcessorAsIs.getName())) {
					final CustomJavaAggregationProcessor erImmutableGetFolderPathAggregationProcessor = (CustomJavaAggregationProcessor)aggregationProcessorAsIs;
					final CustomJavaAggregationProcessor.Config erImmutableGetFolderPathAggregationProcessorConfig = erImmutableGetFolderPathAggregationProcessor.getConfig();
					if (erImmutableGetFolderPathAggregationProcessorConfig != null) {
						for (KeyValue keyValue : erImmutableGetFolderPathAggregationProcessorConfig.getKeyValue()) {
							if ("GraphPath".equals(keyValue.getKey()) && "(-eno:from[eno:co:Drive Content].eno:to[eno:bo:DriveFolder])*".equals(keyValue.getValue())) {
								keyValue.setValue("(-eno:from[eno:co:Drive Content{'physicalid'}].eno:to[eno:bo:DriveFolder{'label'}])*");
								break;
							}
						}
					}
					result.add(erImmutableGetFolderPathAggregationProcessor);
				} else {
					result.add(aggregationProcessorAsIs);
				}
			}
		}
		if (!result.isEmpty()) {
			if (Log.BLOGGER.isDebugEnabled()) {
				Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Found ER Connector Immutable aggregation rules.");
			}
		} else {
			if (Log.BLOGGER.isDebugEnabled()) {
				Log.BLOGGER.debug(Log.getTenantMarker(tenant), "No ER Connector Immutable aggregation rules were found.");
			}
		}
		return result;		
	}

	private List<CommonTransformationProcessorConfig> getERConnectorImmutableTransRules(ConsolidationConfig consolidationConfig) {
		if (Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Checking for ER Connector Immutable transformation rules...");
		}
		List<CommonTransformationProcessorConfig> result = new ArrayList<CommonTransformationProcessorConfig>();
		List<CommonTransformationProcessorConfig> transformationProcRuleConfig = consolidationConfig.getTransformationProcessorConfigList().getCommonTransformationProcessorConfig();
		if (transformationProcRuleConfig == null) {
			transformationProcRuleConfig = new ArrayList<CommonTransformationProcessorConfig>();
		}
		for (CommonTransformationProcessorConfig transformationProcessorConfig : transformationProcRuleConfig) {
			if (transformationProcessorConfig != null && transformationProcessorConfig.getName().startsWith("Immutable")) {
				result.add(transformationProcessorConfig);
			}
		}
		if (!result.isEmpty()) {
			if (Log.BLOGGER.isDebugEnabled()) {
				Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Found ER Connector Immutable transformation rules.");
			}
		} else {
			if (Log.BLOGGER.isDebugEnabled()) {
				Log.BLOGGER.debug(Log.getTenantMarker(tenant), "No ER Connector Immutable transformation rules were found.");
			}
		}
		return result;		
	}

	private void addHardcodedRules(final Context context, final ConsolidationConfig consolidationConfig) throws Exception {
		if (Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Adding hardcoded rules to consolidation server...");
		}
		
		final ISDCGraphDescriptor sdcGraphDescriptor = new SDCGraphDescriptorEscaped();
		
		// Get all DT types grouped by their SDC code
		final Map<String, Set<String>> typesPerSDCCode = new HashMap<>();
		final Map<String, Set<String>> boTypesPerSDCCode = SDCCodeHelper.getBOTypesPerSDCCode(context, cfg.getDataModelConfig());
		for (Map.Entry<String, Set<String>> entry : boTypesPerSDCCode.entrySet()) {
			Set<String> types = typesPerSDCCode.get(entry.getKey());
			if (types == null) {
				types = new HashSet<>();
				typesPerSDCCode.put(entry.getKey(), types);
			}
			for (String typeName : entry.getValue()) {
				types.add(sdcGraphDescriptor.createNodeType(StructureGraph.DocumentType.BO, typeName));
			}
		}

		// Get all REL types grouped by their SDC code
		final Map<String, Set<String>> relTypesPerSDCCode = SDCCodeHelper.getRELTypesPerSDCCode(context, cfg.getDataModelConfig());
		for (Map.Entry<String, Set<String>> entry : relTypesPerSDCCode.entrySet()) {
			Set<String> types = typesPerSDCCode.get(entry.getKey());
			if (types == null) {
				types = new HashSet<>();
				typesPerSDCCode.put(entry.getKey(), types);
			}
			for (String typeName : entry.getValue()) {
				types.add(sdcGraphDescriptor.createNodeType(StructureGraph.DocumentType.REL, typeName));
			}
			if (Log.BLOGGER.isDebugEnabled()) {
				Log.BLOGGER.debug(Log.getTenantMarker(tenant), "SDCCode '" + entry.getKey() + " is mapped with the following REL type(s) '" + entry.getValue() + "'");
			}
		}
		
		//Log out typesPerSDCCode
		for (Map.Entry<String, Set<String>> entry : typesPerSDCCode.entrySet()) {
			if (Log.BLOGGER.isDebugEnabled()) {
				Log.BLOGGER.debug(Log.getTenantMarker(tenant), "SDCCode '" + entry.getKey() + " is mapped with the following CV type(s) '" + entry.getValue() + "'");
			}
		}
		
		final Set<String> typesPerSDCCodePersonFullName = typesPerSDCCode.get(IndexingResourceConstants.SDCCode.PERSON_FULLNAME.getCode());
		if (typesPerSDCCodePersonFullName != null && typesPerSDCCodePersonFullName.size() > 0) {
			final Set<String> typesPerSDCCodePerson = new HashSet<>();
			typesPerSDCCodePerson.add(StructureGraph.createType(StructureGraph.DocumentType.BO, getSchemaProperty(context, "type_Person", "Person")));
			typesPerSDCCode.put(IndexingResourceConstants.SDCCode.PERSON.getCode(), typesPerSDCCodePerson);
		}

		final Set<String> typesPerSDCCodeGroupTitle = typesPerSDCCode.get(IndexingResourceConstants.SDCCode.GROUP_TITLE.getCode());
		if (typesPerSDCCodeGroupTitle != null && typesPerSDCCodeGroupTitle.size() > 0) {
			final Set<String> typesPerSDCCodeGroup = new HashSet<>();
			typesPerSDCCodeGroup.add(Constants.Type.BO_GROUP_PROXY);
			typesPerSDCCode.put(IndexingResourceConstants.SDCCode.GROUP.getCode(), typesPerSDCCodeGroup);
		}
		
		final TransformationProcessorConfigList transformationProcessorConfigListHardcoded = consolidationConfig.getTransformationProcessorConfigList();
		for (Map.Entry<String, List<IndexingResourceConstants.TransformationProcessor>> entry : IndexingResourceConstants.TRANSFORMATION_PROCESSOR_PER_SDC_CODE.entrySet()) {
			final Set<String> typesPerSDCCodeXXX = typesPerSDCCode.get(entry.getKey());
			if (!IndexingResourceConstants.ALWAYS_ON_SDC_CODES.contains(entry.getKey()) && (typesPerSDCCodeXXX == null || typesPerSDCCodeXXX.isEmpty())) {
				if (Log.BLOGGER.isDebugEnabled()) {
					Log.BLOGGER.debug(Log.getTenantMarker(tenant), "No types declared for transformation processor with SDC code '" + entry.getKey() + "'");
				}
				continue;
			}
			for (final IndexingResourceConstants.TransformationProcessor transformationProcessor : entry.getValue()) {
				final StructureRule.SDCJavaRule structureRule = new StructureRule.SDCJavaRule(transformationProcessor.getName(), transformationProcessor.getClassName(), StructureRule.RuleContext.CREATE_UPDATE, StructureRule.MimeType.JAVA, "");
				final CustomJavaTransformationProcessor transformationProcessorConfig = structureRule.getTransProcConfig();
				final List<KeyValue> configKeyValue = new ArrayList<KeyValue>();
				final KeyValue key = new KeyValue().withKey("ProcessedDocumentTypes");
				if (typesPerSDCCodeXXX != null) {
					int i = 0;
					for (String configType : typesPerSDCCodeXXX) {
						key.withKeyValue(new KeyValue().withKey(String.valueOf(i)).withValue(configType));
						i++;
					}
				}
				configKeyValue.add(key);
				transformationProcessorConfig.setConfig(new CustomJavaTransformationProcessor.Config().withKeyValue(configKeyValue));
				if (!checkTransformationProcessorExists(transformationProcessorConfigListHardcoded.commonTransformationProcessorConfig, transformationProcessorConfig)) {
					transformationProcessorConfigListHardcoded.commonTransformationProcessorConfig.add(transformationProcessorConfig);
				}
			}
		}
		consolidationConfig.setTransformationProcessorConfigList(transformationProcessorConfigListHardcoded);
		
		final AggregationProcessorConfigList aggregationProcessorConfigListHardcoded = consolidationConfig.getAggregationProcessorConfigList();
		
		//Build Custom Java Aggregation Processors
		for (Map.Entry<String, IndexingResourceConstants.AggregationProcessor> entry : IndexingResourceConstants.AGGREGATION_PROCESSOR_PER_SDC_CODE.entrySet()) {
			final Set<String> typesPerSDCCodeXXX = typesPerSDCCode.get(entry.getKey());
			if (!IndexingResourceConstants.ALWAYS_ON_SDC_CODES.contains(entry.getKey()) && (typesPerSDCCodeXXX == null || typesPerSDCCodeXXX.isEmpty())){
				if (Log.BLOGGER.isDebugEnabled()) {
					Log.BLOGGER.debug(Log.getTenantMarker(tenant), "No types declared for aggregation processor with SDC code '" + entry.getKey() + "'");
				}
				continue;
			}
			final IndexingResourceConstants.AggregationProcessor aggregationProcessor = entry.getValue();
			if (Log.BLOGGER.isDebugEnabled()) {
				Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Adding hard-coded aggregation processor: {}", aggregationProcessor.getName());
			}
			final StructureRule.SDCJavaRule structureRule = new StructureRule.SDCJavaRule(aggregationProcessor.getName(), aggregationProcessor.getClassName(), StructureRule.RuleContext.CREATE_UPDATE, StructureRule.MimeType.JAVA, "");
			final CustomJavaAggregationProcessor aggregationProcessorConfig = structureRule.getAggProcConfig();
			final List<KeyValue> configKeyValue = new ArrayList<KeyValue>();
			final KeyValue key = new KeyValue().withKey("ProcessedDocumentTypes");
			configKeyValue.add(key);
			aggregationProcessorConfig.setConfig(new CustomJavaAggregationProcessor.Config().withKeyValue(configKeyValue));
			if (!checkAggregationProcessorExists(aggregationProcessorConfigListHardcoded.commonProcessorConfig, aggregationProcessorConfig)) {
				aggregationProcessorConfigListHardcoded.commonProcessorConfig.add(aggregationProcessorConfig);
			}
		}
		
		//Build Basic Aggregation Processor configs for all SDC Codes
		for (Map.Entry<String, List<BasicAggregationProcessorConfig>> entry : IndexingResourceConstants.BASIC_AGGREGATION_PROCESSOR_CONFIG_PER_SDC_CODE.entrySet()) {
			final Set<String> typesPerSDCCodeXXX = typesPerSDCCode.get(entry.getKey());
			if (!IndexingResourceConstants.ALWAYS_ON_SDC_CODES.contains(entry.getKey()) && (typesPerSDCCodeXXX == null || typesPerSDCCodeXXX.isEmpty())){
				if (Log.BLOGGER.isDebugEnabled()) {
					Log.BLOGGER.debug(Log.getTenantMarker(tenant), "No types declared for aggregation processor with SDC code '" + entry.getKey() + "'");
				}
				continue;
			}
			int counter = 0;
			for (BasicAggregationProcessorConfig basicAggProcConfig : entry.getValue()) {
				final CustomJavaAggregationProcessor aggregationProcessorConfig = createCustomJavaAggregationProcessorFromBasicAggregationProcessorConfig(entry.getKey() +"_" + counter++, basicAggProcConfig);
				if (!checkAggregationProcessorExists(aggregationProcessorConfigListHardcoded.commonProcessorConfig, aggregationProcessorConfig)) {
					aggregationProcessorConfigListHardcoded.commonProcessorConfig.add(aggregationProcessorConfig);
				}
			}
		}
		consolidationConfig.setAggregationProcessorConfigList(aggregationProcessorConfigListHardcoded);
		if (Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Added hardcoded rules to consolidation server.");
		}
	}

	private CustomJavaAggregationProcessor createCustomJavaAggregationProcessorFromBasicAggregationProcessorConfig(
			final String aggregationProcessorName, final BasicAggregationProcessorConfig basicAggProcConfig) throws Exception {
		final StructureRule.SDCJavaRule structureRule = new StructureRule.SDCJavaRule(aggregationProcessorName, IndexingResourceConstants.AggregationProcessor.BASIC_AGGREGATION_PROCESSOR.getClassName(), StructureRule.RuleContext.CREATE_UPDATE, StructureRule.MimeType.JAVA, "");
		final CustomJavaAggregationProcessor aggregationProcessorConfig = structureRule.getAggProcConfig();
		final ConfigTypeGenerator configTypeGenerator = new ConfigTypeGenerator(null, basicAggProcConfig.getClass(), true, basicAggProcConfig, 0);
		final List<KeyValue> configKeyValue = new ArrayList<KeyValue>();
		configKeyValue.addAll(configTypeGenerator.getKeyValueNoDefaultArrayValue().getKeyValue());
		aggregationProcessorConfig.setConfig(new CustomJavaAggregationProcessor.Config().withKeyValue(configKeyValue));
		return aggregationProcessorConfig;
	}

	private List<String> addConfigGeneratedTransformationRules(final Context context, final ConsolidationConfig consolidationConfig, final boolean isMaster) throws Exception {

		if (Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Generating transformation rules based on the config.xml...");
		}

		final JsonRuleGenerator ruleGenerator = new JsonRuleGenerator(new SDCGraphDescriptorEscaped());

		List<String> result = new ArrayList<String>(); // The result to give back to the caller
		final List<String> cvSdcTypes = new ArrayList<String>();
		
		final List<String> transRules = generateTransformationRules(context, ruleGenerator);
		if (transRules != null && !transRules.isEmpty()) {
			result.addAll(transRules);
			if (Log.BLOGGER.isDebugEnabled()) {
				Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Generated all transformation rules!!! Is Master: {}", Boolean.valueOf(isMaster));
			}
		}
		
		final List<String> dictionaryFiles = generateGenericDictionaries(context);
		if (dictionaryFiles != null && !dictionaryFiles.isEmpty()) {
			result.addAll(dictionaryFiles);
			if (Log.BLOGGER.isDebugEnabled()) {
				Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Generated all generic dictionaries [isMaster='{}']", Boolean.valueOf(isMaster));
			}
		}
		
		if (transRules != null && !transRules.isEmpty()) {
			final TransformationProcessorConfigList transformationProcessorConfigList = consolidationConfig.getTransformationProcessorConfigList();
			for (final String rule : transRules) {
				StructureRule.SDCJavaRule structureRule = null;
				IndexingResourceConstants.TransformationProcessorResource transformationProcessorResource = IndexingResourceConstants.TransformationProcessorResource.fromName(rule);
				if (transformationProcessorResource != null) {
					switch(transformationProcessorResource) {
						case TYPE_LINEAGE :							
							if (Log.BLOGGER.isDebugEnabled()) {
								Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Adding transformation rule: {}; Is Master: {}", IndexingResourceConstants.TransformationProcessor.TYPE_LINEAGE.getName(), Boolean.valueOf(isMaster));
							}
							structureRule = new StructureRule.SDCJavaRule(IndexingResourceConstants.TransformationProcessor.TYPE_LINEAGE.getName(), IndexingResourceConstants.TransformationProcessor.TYPE_LINEAGE.getClassName(), StructureRule.RuleContext.CREATE_UPDATE, StructureRule.MimeType.JAVA);
							break;
	
						case CUSTOM_SDCTYPE : 
							if (Log.BLOGGER.isDebugEnabled()) {
								Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Adding transformation rule: {}; Is Master: {}", IndexingResourceConstants.TransformationProcessor.CUSTOM_SDCTYPE.getName(), Boolean.valueOf(isMaster));
							}
							structureRule = new StructureRule.SDCJavaRule(IndexingResourceConstants.TransformationProcessor.CUSTOM_SDCTYPE.getName(), IndexingResourceConstants.TransformationProcessor.CUSTOM_SDCTYPE.getClassName(), StructureRule.RuleContext.CREATE_UPDATE, StructureRule.MimeType.JAVA);
							break;
	
						case SIMPLE_META : 
							if (Log.BLOGGER.isDebugEnabled()) {
								Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Adding transformation rule: {}; Is Master: {}", IndexingResourceConstants.TransformationProcessor.SIMPLE_META.getName(), Boolean.valueOf(isMaster));
							}
							structureRule = new StructureRule.SDCJavaRule(IndexingResourceConstants.TransformationProcessor.SIMPLE_META.getName(), IndexingResourceConstants.TransformationProcessor.SIMPLE_META.getClassName(), StructureRule.RuleContext.CREATE_UPDATE, StructureRule.MimeType.JAVA);
							break;
					}
					if (structureRule != null) {
						final CustomJavaTransformationProcessor transformationProcessorConfig = structureRule.getTransProcConfig();
						if(!checkTransformationProcessorExists(transformationProcessorConfigList.commonTransformationProcessorConfig,transformationProcessorConfig)) {
							transformationProcessorConfigList.commonTransformationProcessorConfig.add(transformationProcessorConfig);
						}
					}
				}
			}
		}	
		if (Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Generated tranformation rules based on the config.xml.");
		}
		return result;
	}

	private List<String> addConfigGeneratedAggregationRules(final Context context, final ConsolidationConfig consolidationConfig, final boolean isMaster) throws Exception {

		if (Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Generating aggregation rules based on the config.xml...");
		}

		final JsonRuleGenerator ruleGenerator = new JsonRuleGenerator(new SDCGraphDescriptorEscaped());

		List<String> result = new ArrayList<String>(); // The result to give back to the caller
		final List<String> cvSdcTypes = new ArrayList<String>();

		final List<String> aggrRules = generateAggregationRules(context, ruleGenerator);
		if (aggrRules != null && !aggrRules.isEmpty()) {
			result.addAll(aggrRules);
			if (Log.BLOGGER.isDebugEnabled()) {
				Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Generated all aggregation rules!!! Is Master: {}", Boolean.valueOf(isMaster));
			}
		}
		
		final List<String> dictionaryFiles = generateGenericDictionaries(context);
		if (dictionaryFiles != null && !dictionaryFiles.isEmpty()) {
			result.addAll(dictionaryFiles);
			if (Log.BLOGGER.isDebugEnabled()) {
				Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Generated all generic dictionaries [isMaster='{}']", Boolean.valueOf(isMaster));
			}
		}
		
		if (aggrRules != null && !aggrRules.isEmpty()) {
			final AggregationProcessorConfigList aggregationProcessorConfigList = consolidationConfig.getAggregationProcessorConfigList();
			for (final String rule : aggrRules) {
				StructureRule.SDCJavaRule structureRule = null;
				IndexingResourceConstants.AggregationProcessorResource aggregationProcessorResource = IndexingResourceConstants.AggregationProcessorResource.fromName(rule);
				if (aggregationProcessorResource != null) {
					switch(aggregationProcessorResource) {
						case FLATTENING_META :							
							if (Log.BLOGGER.isDebugEnabled()) {
								Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Adding aggregation rule: {}; Is Master: {}", IndexingResourceConstants.AggregationProcessor.FLATTENING_META.getName(), Boolean.valueOf(isMaster));
							}
							structureRule = new StructureRule.SDCJavaRule(IndexingResourceConstants.AggregationProcessor.FLATTENING_META.getName(), IndexingResourceConstants.AggregationProcessor.FLATTENING_META.getClassName(), StructureRule.RuleContext.CREATE_UPDATE, StructureRule.MimeType.JAVA, "");
							break;
	
						case PUSH_TO_CV_INDEX : 
							if (Log.BLOGGER.isDebugEnabled()) {
								Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Adding aggregation rule: {}; Is Master: {}", IndexingResourceConstants.AggregationProcessor.PUSH_TO_CV_INDEX.getName(), Boolean.valueOf(isMaster));
							}
							structureRule = new StructureRule.SDCJavaRule(IndexingResourceConstants.AggregationProcessor.PUSH_TO_CV_INDEX.getName(), IndexingResourceConstants.AggregationProcessor.PUSH_TO_CV_INDEX.getClassName(), StructureRule.RuleContext.CREATE_UPDATE, StructureRule.MimeType.JAVA, "");
							break;
					}
					// Build main Aggregation Processors
					if (structureRule != null) {
						final CustomJavaAggregationProcessor aggregationProcessorConfig = structureRule.getAggProcConfig();
						final List<KeyValue> configKeyValue = new ArrayList<KeyValue>();
						final KeyValue key = new KeyValue().withKey("ProcessedDocumentTypes");
						configKeyValue.add(key);						
						aggregationProcessorConfig.setConfig(new CustomJavaAggregationProcessor.Config().withKeyValue(configKeyValue));
						if (!checkAggregationProcessorExists(aggregationProcessorConfigList.commonProcessorConfig, aggregationProcessorConfig)) {
							aggregationProcessorConfigList.commonProcessorConfig.add(aggregationProcessorConfig);
						}
					}
				}
			}
		}	
		if (Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Generated aggregation rules based on the config.xml.");
		}
		return result;
	}

	private void addConfigGenerated3DRules(Context context, ConsolidationConfig consolidationConfig) throws Exception {

		if (Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Generating vplm specific rules based on the config.xml...");
		}
		
		final AggregationProcessorConfigList aggregationProcessorConfigList = consolidationConfig.getAggregationProcessorConfigList();
		final List<AggregationRuleDefinition> aggregationRuleDefinitions = cfg.getDataModelConfig().getAllAggregationRuleDefinitions();
		if (aggregationRuleDefinitions == null || aggregationRuleDefinitions.isEmpty()) {
			return;
		}
		
		final ISDCGraphDescriptor sdcGraphDescriptor = new SDCGraphDescriptorEscaped();
		for (AggregationRuleDefinition aggregationRuleDefinition : aggregationRuleDefinitions) {		
			final BasicAggregationProcessorConfig config = createAggregationRuleDefinitionAggregationProcessorConfig(context, sdcGraphDescriptor, aggregationRuleDefinition);
			final CustomJavaAggregationProcessor aggregationProcessorConfig = createCustomJavaAggregationProcessorFromBasicAggregationProcessorConfig("sxirule_" + aggregationRuleDefinition.getName(), config);
			if (!checkAggregationProcessorExists(aggregationProcessorConfigList.commonProcessorConfig, aggregationProcessorConfig)) {
				aggregationProcessorConfigList.commonProcessorConfig.add(aggregationProcessorConfig);
			}
		}	
		if (Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Generated vplm specific rules based on the config.xml.");
		}
	}
	
	
	private final static BasicAggregationProcessorConfig createAggregationRuleDefinitionAggregationProcessorConfig(final Context context, final ISDCGraphDescriptor sdcGraphDescriptor, final AggregationRuleDefinition aggregationRuleDefinition) {
		final BasicAggregationProcessorConfig config = new BasicAggregationProcessorConfig();

		final List<String> processedDocumentTypes = new ArrayList<>();
		for (final String type : aggregationRuleDefinition.getProcessType().split(",")) {
			final String processedDocumentType = sdcGraphDescriptor.createNodeType(aggregationRuleDefinition.getProcessDT(), type);
			processedDocumentTypes.add(processedDocumentType);
		}
		config.setProcessedDocumentTypes(processedDocumentTypes.toArray(new String[processedDocumentTypes.size()]));
		config.setVerbose(false);
		
		final List<AggregationRuleConfig> aggregationRuleConfigs = new ArrayList<>();
		final AggregationRuleConfig aggregationRuleConfig = new AggregationRuleConfig();
		try {
			aggregationRuleConfig.setGraphMatchingExpression(SDCRuleGeneratorHelper.computeSDCPath(sdcGraphDescriptor, aggregationRuleDefinition.getPath()));
			if (aggregationRuleDefinition.isIncludeFile()) {
				aggregationRuleConfig.setCopyParts(true);
				aggregationRuleConfig.setGraphMatchingExpression(aggregationRuleConfig.getGraphMatchingExpression() + ".eno:format:txt.eno:file");
			}
		} catch (Exception e) {
			throw new RuntimeException("An error happened while generating SDC path: '" + e.getMessage() + "'", e);
		}
		
		final List<MetaAggregationRuleConfig> metaAggregationRuleConfigs = new ArrayList<>();
		final String enovia6wFullName = StructureIndex.getCVName(aggregationRuleDefinition.getMetaNameCV());
		final String sdc6wFullName = StructureIndex.getCVName(aggregationRuleDefinition.getMetaNameSDC());
		final String dsUid6wUid = StructureIndex.getCVName(aggregationRuleDefinition.getSixw());
		metaAggregationRuleConfigs.add(BasicAggregationProcessorConfigFactory.createMetaAggregationRuleConfig(sdc6wFullName, enovia6wFullName, false));
		if (dsUid6wUid != null && !dsUid6wUid.isEmpty()) {
			// type 4 rules read from the "_fulldate" variant of the meta
			metaAggregationRuleConfigs.add(BasicAggregationProcessorConfigFactory.createMetaAggregationRuleConfig((aggregationRuleDefinition.getType() == 4 ? (sdc6wFullName + "_fulldate") : sdc6wFullName), dsUid6wUid, false, true, null));
			if (aggregationRuleDefinition.isParametric()) {
				String lineageString = null;
				try {
					lineageString = CrawlerCache.getLineageString(context, aggregationRuleDefinition.getSixw());
				} catch (Exception e) {
					throw new RuntimeException("An error happened while retrieving lineage string for SIXW '" + aggregationRuleDefinition.getSixw() + "': " + e.getMessage(), e);
				}
				String dsUid6wUidLineage = null;
				if (lineageString != null && lineageString.length() > 0) {
					dsUid6wUidLineage = new StringBuilder().append(lineageString).append("\u0007").append("implicit").append("\u0007").append(SDCRuleGeneratorHelper.getDataType(aggregationRuleDefinition.getType())).append("\u0007").toString();
					dsUid6wUidLineage = IndexingUtils.escapeSlash(dsUid6wUidLineage).replaceAll("(\u0007|\\_BELCHAR\\_)", "/");
				}
				if (dsUid6wUidLineage != null && !dsUid6wUidLineage.isEmpty()) {
					metaAggregationRuleConfigs.add(BasicAggregationProcessorConfigFactory.createMetaAggregationRuleConfig(sdc6wFullName, "ds6w", false, false, dsUid6wUidLineage));
					metaAggregationRuleConfigs.add(BasicAggregationProcessorConfigFactory.createMetaAggregationRuleConfig(sdc6wFullName, aggregationRuleDefinition.getSixw(), false, false, ""));
				}
			}
		}
		aggregationRuleConfig.setMetaRules(metaAggregationRuleConfigs.toArray(new MetaAggregationRuleConfig[metaAggregationRuleConfigs.size()]));
		aggregationRuleConfigs.add(aggregationRuleConfig);
		config.setAggregationRules(aggregationRuleConfigs.toArray(new AggregationRuleConfig[aggregationRuleConfigs.size()]));
		return config;
	}

	private void addPreProcessingTransformationRules(final Context context, final ConsolidationConfig consolidationConfig, final boolean isMaster) {
		//adding pre-processing transformation rule

		IndexingResourceConstants.TransformationProcessor processor = IndexingResourceConstants.TransformationProcessor.BELCHAR_2_SLASH;
		if (Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Adding pre-processing transformation rule '{}' [isMaster='{}']", processor.getName(), Boolean.toString(isMaster));
		}
		final TransformationProcessorConfigList transformationProcessorConfigList = consolidationConfig.getTransformationProcessorConfigList();
		final StructureRule.SDCJavaRule structureRule = new StructureRule.SDCJavaRule(processor.getName(), processor.getClassName(), StructureRule.RuleContext.CREATE_UPDATE, StructureRule.MimeType.JAVA, "");
		final CustomJavaTransformationProcessor transformationProcessorConfig = structureRule.getTransProcConfig();
		if (!checkTransformationProcessorExists(transformationProcessorConfigList.commonTransformationProcessorConfig, transformationProcessorConfig)) {
			transformationProcessorConfigList.commonTransformationProcessorConfig.add(transformationProcessorConfig);
		}
	}
	
	private void addPreProcessingAggregationRules(final Context context, final ConsolidationConfig consolidationConfig, final boolean isMaster) {
		//adding mib pre-processing aggregation rules
		if (Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Adding pre-processing aggregation rule: {} [isMaster='{}']", IndexingResourceConstants.AggregationProcessor.MIB_CONTENT.getName(), Boolean.toString(isMaster));
		}
		final AggregationProcessorConfigList aggregationProcessorConfigList = consolidationConfig.getAggregationProcessorConfigList();
		final StructureRule.SDCJavaRule structureRule = new StructureRule.SDCJavaRule(IndexingResourceConstants.AggregationProcessor.MIB_CONTENT.getName(), IndexingResourceConstants.AggregationProcessor.MIB_CONTENT.getClassName(), StructureRule.RuleContext.CREATE_UPDATE, StructureRule.MimeType.JAVA, "");
		final CustomJavaAggregationProcessor aggregationProcessorConfig = structureRule.getAggProcConfig();
		final List<KeyValue> configKeyValue = new ArrayList<KeyValue>();
		final KeyValue key = new KeyValue().withKey("ProcessedDocumentTypes");
		configKeyValue.add(key);
		aggregationProcessorConfig.setConfig(new CustomJavaAggregationProcessor.Config().withKeyValue(configKeyValue));
		if (!checkAggregationProcessorExists(aggregationProcessorConfigList.commonProcessorConfig, aggregationProcessorConfig)) {
			aggregationProcessorConfigList.commonProcessorConfig.add(aggregationProcessorConfig);
		}
	}
	
	private void addPostProcessingAggregationRules(final Context context, final ConsolidationConfig consolidationConfig) {
		//Add post processing aggregation rules
		AggregationProcessorConfigList aggrProcConfigUpdated = consolidationConfig.getAggregationProcessorConfigList();
		
		if (Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Adding post-processing aggregation rule: {}", IndexingResourceConstants.AggregationProcessor.BO_IMPLICIT_TAG.getName());
		}
		StructureRule.SDCJavaRule structureRule = new StructureRule.SDCJavaRule(IndexingResourceConstants.AggregationProcessor.BO_IMPLICIT_TAG.getName(), IndexingResourceConstants.AggregationProcessor.BO_IMPLICIT_TAG.getClassName(), StructureRule.RuleContext.CREATE_UPDATE, StructureRule.MimeType.JAVA, "");
		CustomJavaAggregationProcessor aggregationProcessorConfig = structureRule.getAggProcConfig();
		List<KeyValue> configKeyValue = new ArrayList<KeyValue>();
		KeyValue key = new KeyValue().withKey("ProcessedDocumentTypes");
		configKeyValue.add(key);
		aggregationProcessorConfig.setConfig(new CustomJavaAggregationProcessor.Config().withKeyValue(configKeyValue));
		if (!checkAggregationProcessorExists(aggrProcConfigUpdated.commonProcessorConfig, aggregationProcessorConfig)) {
			aggrProcConfigUpdated.commonProcessorConfig.add(aggregationProcessorConfig);
		}

		if (Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Adding post-processing aggregation rule: {}", IndexingResourceConstants.AggregationProcessor.REL_IMPLICIT_TAG.getName());
		}
		structureRule = new StructureRule.SDCJavaRule(IndexingResourceConstants.AggregationProcessor.REL_IMPLICIT_TAG.getName(), IndexingResourceConstants.AggregationProcessor.REL_IMPLICIT_TAG.getClassName(), StructureRule.RuleContext.CREATE_UPDATE, StructureRule.MimeType.JAVA, "");
		aggregationProcessorConfig = structureRule.getAggProcConfig();
		configKeyValue = new ArrayList<KeyValue>();
		key = new KeyValue().withKey("ProcessedDocumentTypes");
		configKeyValue.add(key);
		aggregationProcessorConfig.setConfig(new CustomJavaAggregationProcessor.Config().withKeyValue(configKeyValue));
		if (!checkAggregationProcessorExists(aggrProcConfigUpdated.commonProcessorConfig, aggregationProcessorConfig)) {
			aggrProcConfigUpdated.commonProcessorConfig.add(aggregationProcessorConfig);
		}
		
		if (Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Adding post-processing aggregation rule: {}", IndexingResourceConstants.AggregationProcessor.LIST_OF_FIELDS.getName());
		}
		structureRule = new StructureRule.SDCJavaRule(IndexingResourceConstants.AggregationProcessor.LIST_OF_FIELDS.getName(), IndexingResourceConstants.AggregationProcessor.LIST_OF_FIELDS.getClassName(), StructureRule.RuleContext.CREATE_UPDATE, StructureRule.MimeType.JAVA, "");
		aggregationProcessorConfig = structureRule.getAggProcConfig();
		configKeyValue = new ArrayList<KeyValue>();
		key = new KeyValue().withKey("ProcessedDocumentTypes");
		configKeyValue.add(key);
		aggregationProcessorConfig.setConfig(new CustomJavaAggregationProcessor.Config().withKeyValue(configKeyValue));
		if (!checkAggregationProcessorExists(aggrProcConfigUpdated.commonProcessorConfig, aggregationProcessorConfig)) {
			aggrProcConfigUpdated.commonProcessorConfig.add(aggregationProcessorConfig);
		}

		if (Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Adding post-processing aggregation rule: {}", IndexingResourceConstants.AggregationProcessor.SET_STAMP.getName());
		}
		structureRule = new StructureRule.SDCJavaRule(IndexingResourceConstants.AggregationProcessor.SET_STAMP.getName(), IndexingResourceConstants.AggregationProcessor.SET_STAMP.getClassName(), StructureRule.RuleContext.CREATE_UPDATE, StructureRule.MimeType.JAVA, "");
		aggregationProcessorConfig = structureRule.getAggProcConfig();
		configKeyValue = new ArrayList<KeyValue>();
		key = new KeyValue().withKey("ProcessedDocumentTypes");
		configKeyValue.add(key);
		aggregationProcessorConfig.setConfig(new CustomJavaAggregationProcessor.Config().withKeyValue(configKeyValue));
		if (!checkAggregationProcessorExists(aggrProcConfigUpdated.commonProcessorConfig, aggregationProcessorConfig)) {
			aggrProcConfigUpdated.commonProcessorConfig.add(aggregationProcessorConfig);
		}
	}
	
	private List<String> generateGenericDictionaries(final Context context) throws Exception {
		final List<String> ret = new ArrayList<String>();
		final Map<String, Set<String>> dictionaryEntries = new HashMap<String, Set<String>>();
		final List<Field> fieldsForRules = new ArrayList<>();
		for (Config.InternalFieldDefinition iFieldDefs : Config.InternalFieldDefinition.values()) {
			fieldsForRules.add(iFieldDefs.toField());
		}
		for (IndexedVault indexVault : cfg.getDataModelConfig().indexedVaults()) {
			Field[] rels = indexVault.indexedAllRelFields();
			for (final Field rel : rels) {
				fieldsForRules.add(rel);
			}
			Field[] bos = indexVault.indexedAllBOFields();
			for (final Field bo : bos){
				fieldsForRules.add(bo);
			}
			for(AggregationRuleDefinition aggregationRuleDefinition : (List<AggregationRuleDefinition>) (List) indexVault.getAggregationRules()) {
				fieldsForRules.add(aggregationRuleDefinition.toField());
			}
		}
		// For each field generate
		for (final Field field : fieldsForRules) {
			final Set<String> sixwVariants = new HashSet<>();
			sixwVariants.add(field.getIndexedas());
			if (field.getSixw() != null && !field.getSixw().isEmpty()) {
				sixwVariants.add(IndexingUtils.escapeFieldName(field.getSixw()));
			}
			for (final String sixwVariant : sixwVariants) {
				Set<String> dictionary = dictionaryEntries.get(sixwVariant);
				if(dictionary == null) {
					dictionary = new HashSet<String>();
					dictionaryEntries.put(sixwVariant, dictionary);
				}
				dictionary.add(String.valueOf(field.getType()));
			}
		}
		final String typesPerFieldDictionaryName = IndexingResourceConstants.GenericDictionaryFile.TYPES_PER_FIELD.getName();
		if(!dictionaryEntries.isEmpty()) {
			final DictionaryFileBuilder dictionaryFileBuilder = new DictionaryFileBuilder(dictionaryEntries, typesPerFieldDictionaryName, rulesFileGenerationDir);
			if(dictionaryFileBuilder != null && dictionaryFileBuilder.buildDictionaryFile()) {
				ret.add(typesPerFieldDictionaryName);
				if (Log.BLOGGER.isDebugEnabled()) {
					Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Dictionary file '{}' was built successfully.",typesPerFieldDictionaryName);
				}
			} else {
				Log.OLOGGER.error(Log.getTenantMarker(tenant), "Could not build dictionary file '{}'. ", typesPerFieldDictionaryName);
			}
		} else {
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "'Types per field' dictionary is empty, could not build dictionary file '{}'.", typesPerFieldDictionaryName);
		}
		
		final Map<String, Set<String>> dictionaryEntriesBis = new HashMap<>();		
		final Set<String> fullNameFormat = new HashSet<String>(Arrays.asList(getEnoviaResourceBundleProperty(context, "emxFramework.FullName.Format", "<First Name> <Last Name>")));
		dictionaryEntriesBis.put("emxFramework.FullName.Format", fullNameFormat);
		
		final String enoviaPropertiesDictionaryName = IndexingResourceConstants.GenericDictionaryFile.ENOVIA_PROPERTIES.getName();
		if(!dictionaryEntriesBis.isEmpty()) {
			final DictionaryFileBuilder dictionaryFileBuilder = new DictionaryFileBuilder(dictionaryEntriesBis, enoviaPropertiesDictionaryName, rulesFileGenerationDir);
			if(dictionaryFileBuilder != null && dictionaryFileBuilder.buildDictionaryFile()) {
				ret.add(enoviaPropertiesDictionaryName);
				if (Log.BLOGGER.isDebugEnabled()) {
					Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Dictionary file '{}' was built successfully.",enoviaPropertiesDictionaryName);
				}
			} else {
				Log.OLOGGER.error(Log.getTenantMarker(tenant), "Could not build dictionary file '{}'. ", enoviaPropertiesDictionaryName);
			}
		} else {
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "'ENOVIA Props' dictionary is empty, could not build dictionary file '{}'.", enoviaPropertiesDictionaryName);
		}

		return ret;
	}
	
	private static final String getSchemaProperty(final Context context, final String propertyId, final String defaultPropertyValue) {
		String propertyValue = defaultPropertyValue;
		try {
			if (CrawlerCache.checkPresenceOfProgram(context, "emxPersonBase")) {
				IndexingUtils.runCommand(context, "execute program $1 $2 $3 $4", new String[]{ "emxPersonBase", "-method", "getSchemaProperty", propertyId});
				propertyValue = IndexingUtils.runCommand(context, "get env $1", new String[]{ "emxPersonBase" });
				if (Log.BLOGGER.isDebugEnabled()) {
					Log.BLOGGER.debug(Log.getTenantMarker(context), "Loaded Schema property '{}', value is '{}'", propertyId, propertyValue);
				}
			} else {
				Log.BLOGGER.warn(Log.getTenantMarker(context), "emxPersonBase program not available, default property '{}' value will be used: '{}'", propertyId, propertyValue);
				
			}
		} catch (Exception e) {
			Log.BLOGGER.warn(Log.getTenantMarker(context), "An error happened while fetching '{}' property, default value will be used: '{}'", propertyId, propertyValue);
		}
		return propertyValue;
	}

	private static final String getEnoviaResourceBundleProperty(final Context context, final String propertyKey, final String defaultPropertyValue) {
		String propertyValue = defaultPropertyValue;
		try {
			if (CrawlerCache.checkPresenceOfProgram(context, "emxPersonBase")) {
				IndexingUtils.runCommand(context, "execute program $1 $2 $3 $4", new String[]{ "emxPersonBase", "-method", "getProperty", propertyKey});
				propertyValue = IndexingUtils.runCommand(context, "get env $1", new String[]{ "emxPersonBase" });
				if (Log.BLOGGER.isDebugEnabled()) {
					Log.BLOGGER.debug(Log.getTenantMarker(context), "Loaded Enovia Resource Bundle property '{}', value is '{}'", propertyKey, propertyValue);
				}
			} else {
				Log.BLOGGER.warn(Log.getTenantMarker(context), "emxPersonBase program not available, default property '{}' value will be used: '{}'", propertyKey, propertyValue);
				
			}
		} catch (Exception e) {
			Log.BLOGGER.warn(Log.getTenantMarker(context), "An error happened while fetching '{}' property, default value will be used: '{}'", propertyKey, propertyValue);
		}
		return propertyValue;
	}
	
	private List<String> generateTransformationRules(final Context context, final JsonRuleGenerator ruleGenerator) throws Exception {
		if (Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Generating transformation rules...");
		}
		final TransformationRuleProcessor transformationRuleProcessor = new TransformationRuleProcessor(context, cfg, ruleGenerator);
		final List<String> ret = new ArrayList<String>();
		final CrawlerConfig crawlerConfig = cfg.getCrawlerConfig();
		
		// Type lineage rules
		{
			final List<StructureRule> rules = new ArrayList<StructureRule>();
			final List<StructureRule> rulesBO = transformationRuleProcessor.createTypeLineageRule(context, LatticeType.BUSINESSOBJECT);
			if (rulesBO != null && !rulesBO.isEmpty()) {
				rules.addAll(rulesBO);
				if (Log.BLOGGER.isDebugEnabled()) {
					Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Generated type lineage transformation rules for Business Objects.");
				}
			}
			final List<StructureRule> rulesREL = transformationRuleProcessor.createTypeLineageRule(context, LatticeType.RELATIONSHIP);
			if (rulesREL != null && !rulesREL.isEmpty()) {
				rules.addAll(rulesREL);
				if (Log.BLOGGER.isDebugEnabled()) {
					Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Generated type lineage transformation rules for Connection Objects.");
				}
			}
			if (!rules.isEmpty()) {
				final JsonRulesFileBuilder jsonRulesFileBuilder = new JsonRulesFileBuilder(rulesFileGenerationDir + IndexingResourceConstants.TransformationProcessorResource.TYPE_LINEAGE.getName(), crawlerConfig.isPrettyPrintingEnabled());
				if (jsonRulesFileBuilder.buildJsonRulesFile(rules)) {
					ret.add(IndexingResourceConstants.TransformationProcessorResource.TYPE_LINEAGE.getName());
					if (Log.BLOGGER.isDebugEnabled()) {
						Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Generated json transformation rules for type lineage.");
					}
				}
				else {
					Log.OLOGGER.error(Log.getTenantMarker(tenant), "Could not generate json transformation rules for type lineage.");
				}
			}
		}
		// Custom SDC type rules
		{
			final List<StructureRule> rules = new ArrayList<StructureRule>();
			final List<StructureRule> rulesBO = transformationRuleProcessor.createCustomSDCTypeRule(context, LatticeType.BUSINESSOBJECT);
			if (rulesBO != null && !rulesBO.isEmpty()) {
				rules.addAll(rulesBO);
				if (Log.BLOGGER.isDebugEnabled()) {
					Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Generated custom sdc type transformation rules for Business Objects.");
				}
			}
			final List<StructureRule> rulesREL = transformationRuleProcessor.createCustomSDCTypeRule(context, LatticeType.RELATIONSHIP);
			if (rulesREL != null && !rulesREL.isEmpty()) {
				rules.addAll(rulesREL);
				if (Log.BLOGGER.isDebugEnabled()) {
					Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Generated custom sdc type transformation rules for Connection Objects.");
				}
			}
			if (!rules.isEmpty()) {
				final JsonRulesFileBuilder jsonRulesFileBuilder = new JsonRulesFileBuilder(rulesFileGenerationDir + IndexingResourceConstants.TransformationProcessorResource.CUSTOM_SDCTYPE.getName(), crawlerConfig.isPrettyPrintingEnabled());
				if (jsonRulesFileBuilder.buildJsonRulesFile(rules)) {
					ret.add(IndexingResourceConstants.TransformationProcessorResource.CUSTOM_SDCTYPE.getName());
					if (Log.BLOGGER.isDebugEnabled()) {
						Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Generated json transformation rules for custom sdc-type.");
					}
				}
				else {
					Log.OLOGGER.error(Log.getTenantMarker(tenant), "Could not generate json transformation rules for custom sdc-type.");
				}
			}
		}
		// Simple (no flattening) meta rules
		{
			final List<StructureRule> rules = new ArrayList<StructureRule>();
			final Map<String, Set<String>> meta6WsPerType = new HashMap<String, Set<String>>();
			final List<StructureRule> rulesBO = transformationRuleProcessor.createLatticeTypeRules(LatticeType.BUSINESSOBJECT, false, meta6WsPerType);
			if (rulesBO != null && !rulesBO.isEmpty()) {
				rules.addAll(rulesBO);
				if (Log.BLOGGER.isDebugEnabled()) {
					Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Generated simple (no flattening) meta transformation rules for Business Objects.");
				}
			}
			final List<StructureRule> rulesREL = transformationRuleProcessor.createLatticeTypeRules(LatticeType.RELATIONSHIP, false, meta6WsPerType);
			if (rulesREL != null && !rulesREL.isEmpty()) {
				rules.addAll(rulesREL);
				if (Log.BLOGGER.isDebugEnabled()) {
					Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Generated simple (no flattening) meta transformation rules for Connection Objects.");
				}
			}
			if (!rules.isEmpty()) {
				final JsonRulesFileBuilder jsonRulesFileBuilder = new JsonRulesFileBuilder(rulesFileGenerationDir + IndexingResourceConstants.TransformationProcessorResource.SIMPLE_META.getName(), crawlerConfig.isPrettyPrintingEnabled());
				if (jsonRulesFileBuilder.buildJsonRulesFile(rules)) {
					ret.add(IndexingResourceConstants.TransformationProcessorResource.SIMPLE_META.getName());
					if (Log.BLOGGER.isDebugEnabled()) {
						Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Generated json transformation rules for simple(no flattening) meta.");
					}
					String genericDictionaryFileName = IndexingResourceConstants.TransformationProcessorDictionaryFile.SIMPLE_META.getName();
					if (meta6WsPerType != null && !meta6WsPerType.isEmpty()) {
						final DictionaryFileBuilder dictionaryFileBuilder = new DictionaryFileBuilder(meta6WsPerType, genericDictionaryFileName, rulesFileGenerationDir);
						if(dictionaryFileBuilder != null && dictionaryFileBuilder.buildDictionaryFile()) {
							ret.add(genericDictionaryFileName);
							if (Log.BLOGGER.isDebugEnabled()) {
								Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Dictionary file: {} was built successfully. ", genericDictionaryFileName);
							}
						} else {
							Log.OLOGGER.error(Log.getTenantMarker(tenant), "Could not build dictionary file: {}. ", genericDictionaryFileName);
						}						
					} else {
						Log.OLOGGER.error(Log.getTenantMarker(tenant), "Meta dictionary is empty!!! Could not build dictionary file: {}. ", genericDictionaryFileName);
					}
				}
				else {
					Log.OLOGGER.error(Log.getTenantMarker(tenant), "Could not generate json transformation rules for simple(no flattening) meta.");
				}
			}			
		}		
		return ret;
	}

	private List<String> generateAggregationRules(final Context context, final JsonRuleGenerator ruleGenerator) throws Exception {

		final AggregationRuleProcessor aggregationRuleProcessor = new AggregationRuleProcessor(context, cfg, ruleGenerator);
		final List<String> ret = new ArrayList<String>();
		final CrawlerConfig crawlerConfig = cfg.getCrawlerConfig();
		
		// PushToCVIndex rules
		{
			final List<StructureRule> rules = aggregationRuleProcessor.createPushToIndexRule();
			if (rules != null && !rules.isEmpty()) {
				if (Log.BLOGGER.isDebugEnabled()) {
					Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Generated PushToCVIndex rule for all Business Objects and Connection Objects.");
				}
				String jsonFilePath = rulesFileGenerationDir + IndexingResourceConstants.AggregationProcessorResource.PUSH_TO_CV_INDEX.getName();
				final JsonRulesFileBuilder jsonRulesFileBuilder = new JsonRulesFileBuilder(jsonFilePath, crawlerConfig.isPrettyPrintingEnabled());
				if (jsonRulesFileBuilder.buildJsonRulesFile(rules)) {
					ret.add(IndexingResourceConstants.AggregationProcessorResource.PUSH_TO_CV_INDEX.getName());
					if (Log.BLOGGER.isDebugEnabled()) {
						Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Generated PushToCVIndex aggregation rules for all Business Objects and Connection Objects.");
					}
				}
				else {
					Log.OLOGGER.error(Log.getTenantMarker(tenant), " Could not generate PushToCVIndex aggregation rules for all Business Objects and Connection Objects.");
				}
			}
		}
		// Person full name rules
		{
			final List<StructureRule> rules = aggregationRuleProcessor.createPersonFullNameRule();
			if (rules != null && !rules.isEmpty()) {
				if (Log.BLOGGER.isDebugEnabled()) {
					Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Generated PERSON_FULLNAME rule for all Business Objects and Connection Objects.");
				}
				String jsonFilePath = rulesFileGenerationDir + IndexingResourceConstants.AggregationProcessorResource.PERSON_FULLNAME.getName();
				final JsonRulesFileBuilder jsonRulesFileBuilder = new JsonRulesFileBuilder(jsonFilePath, crawlerConfig.isPrettyPrintingEnabled());
				if (jsonRulesFileBuilder.buildJsonRulesFile(rules)) {
					ret.add(IndexingResourceConstants.AggregationProcessorResource.PERSON_FULLNAME.getName());
					if (Log.BLOGGER.isDebugEnabled()) {
						Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Generated PERSON_FULLNAME aggregation rules for all Business Objects and Connection Objects.");
					}
				}
				else {
					Log.OLOGGER.error(Log.getTenantMarker(tenant), " Could not generate PERSON_FULLNAME aggregation rules for all Business Objects and Connection Objects.");
				}
			}
		}
		// Classification attributes rules
		{
			final List<StructureRule> rules = aggregationRuleProcessor.createClassificationAttributesRule();
			if (rules != null && !rules.isEmpty()) {
				String jsonFilePath = rulesFileGenerationDir + IndexingResourceConstants.AggregationProcessorResource.CLASSIFICATION_ATTRIBUTES.getName();
				final JsonRulesFileBuilder jsonRulesFileBuilder = new JsonRulesFileBuilder(jsonFilePath, crawlerConfig.isPrettyPrintingEnabled());
				if (jsonRulesFileBuilder.buildJsonRulesFile(rules)) {
					ret.add(IndexingResourceConstants.AggregationProcessorResource.CLASSIFICATION_ATTRIBUTES.getName());
					if (Log.BLOGGER.isDebugEnabled()) {
						Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Generated CLASSIFICATION_ATTRIBUTES aggregation rules.");
					}
				}
				else {
					Log.OLOGGER.error(Log.getTenantMarker(tenant), "Could not generate CLASSIFICATION_ATTRIBUTES aggregation rules.");
				}
			}
		}
		// Group title rules
		{
			final List<StructureRule> rules = aggregationRuleProcessor.createGroupTitleRule();
			if (rules != null && !rules.isEmpty()) {
				Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Generated GROUP_TITLE rule for all Business Objects and Connection Objects.");
				String jsonFilePath = rulesFileGenerationDir + IndexingResourceConstants.AggregationProcessorResource.GROUP_TITLE.getName();
				final JsonRulesFileBuilder jsonRulesFileBuilder = new JsonRulesFileBuilder(jsonFilePath, crawlerConfig.isPrettyPrintingEnabled());
				if (jsonRulesFileBuilder.buildJsonRulesFile(rules)) {
					ret.add(IndexingResourceConstants.AggregationProcessorResource.GROUP_TITLE.getName());
					if (Log.BLOGGER.isDebugEnabled()) {
						Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Generated GROUP_TITLE aggregation rules for all Business Objects and Connection Objects.");
					}
				}
				else {
					Log.OLOGGER.error(Log.getTenantMarker(tenant), " Could not generate GROUP_TITLE aggregation rules for all Business Objects and Connection Objects.");
				}
			}
		}
		// Flattening meta rules
		{
			final List<StructureRule> rules = new ArrayList<StructureRule>();
			final Map<String, Set<String>> metaGeneratedCVNamesPerType = new HashMap<String, Set<String>>();
			final List<StructureRule> rulesBO = aggregationRuleProcessor.createLatticeTypeRules(LatticeType.BUSINESSOBJECT, false, metaGeneratedCVNamesPerType);
			if (rulesBO != null && !rulesBO.isEmpty()) {
				rules.addAll(rulesBO);
				if (Log.BLOGGER.isDebugEnabled()) {
					Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Generated flattening aggregation rules for all Business Objects.");
				}
			}
			final List<StructureRule> rulesREL = aggregationRuleProcessor.createLatticeTypeRules(LatticeType.RELATIONSHIP, false, metaGeneratedCVNamesPerType);
			if (rulesREL != null && !rulesREL.isEmpty()) {
				rules.addAll(rulesREL);
				if (Log.BLOGGER.isDebugEnabled()) {
					Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Generated flattening aggregation rules for all Connection Objects.");
				}
			}
			if (!rules.isEmpty()) {
				final JsonRulesFileBuilder jsonRulesFileBuilder = new JsonRulesFileBuilder(rulesFileGenerationDir + IndexingResourceConstants.AggregationProcessorResource.FLATTENING_META.getName(), crawlerConfig.isPrettyPrintingEnabled());
				if (jsonRulesFileBuilder.buildJsonRulesFile(rules)) {
					ret.add(IndexingResourceConstants.AggregationProcessorResource.FLATTENING_META.getName());
					if (Log.BLOGGER.isDebugEnabled()) {
						Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Generated json aggregation rules for flattening meta.");
					}					
					String genericDictionaryFileName = IndexingResourceConstants.AggregationProcessorDictionaryFile.FLATTENING_META.getName();
					if (metaGeneratedCVNamesPerType != null && !metaGeneratedCVNamesPerType.isEmpty()) {
						
						final DictionaryFileBuilder dictionaryFileBuilder = new DictionaryFileBuilder(metaGeneratedCVNamesPerType, genericDictionaryFileName, rulesFileGenerationDir);
						if(dictionaryFileBuilder != null && dictionaryFileBuilder.buildDictionaryFile()) {
							ret.add(genericDictionaryFileName);
							if (Log.BLOGGER.isDebugEnabled()) {
								Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Dictionary file: {} was built successfully. ", genericDictionaryFileName);
							}
						} else {
							Log.OLOGGER.error(Log.getTenantMarker(tenant), "Could not generate dictionary file: {} ", genericDictionaryFileName);
						}
					} else {
						Log.OLOGGER.error(Log.getTenantMarker(tenant), "Meta dictionary is empty!!! Could not generate dictionary file: {} ", genericDictionaryFileName);
					}
				}
				else {
					Log.OLOGGER.error(Log.getTenantMarker(tenant), "Could not generate json aggregation rules for flattening meta.");
				}
			}
		}
		// Implicit ds6w tag rules
		{
			final List<StructureRule> rulesBO = aggregationRuleProcessor.createImplicitTagRule(LatticeType.BUSINESSOBJECT);
			if (rulesBO != null && !rulesBO.isEmpty()) {
				if (Log.BLOGGER.isDebugEnabled()) {
					Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Generated implicit ds6w tag related aggregation rules for all business objects");
				}
				final JsonRulesFileBuilder jsonRulesFileBuilder = new JsonRulesFileBuilder(rulesFileGenerationDir + IndexingResourceConstants.AggregationProcessorResource.BO_IMPLICIT_TAG.getName(), crawlerConfig.isPrettyPrintingEnabled());
				if (jsonRulesFileBuilder.buildJsonRulesFile(rulesBO)) {
					ret.add(IndexingResourceConstants.AggregationProcessorResource.BO_IMPLICIT_TAG.getName());
					if (Log.BLOGGER.isDebugEnabled()) {
						Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Generated json aggregation rules for BO related implicit ds6w tags.");
					}
				}
				else {
					Log.OLOGGER.error(Log.getTenantMarker(tenant), "Could not generate json aggregation rules for BO related implicit ds6w tags.");
				}			
			}
			final List<StructureRule> rulesREL = aggregationRuleProcessor.createImplicitTagRule(LatticeType.RELATIONSHIP);
			if (rulesREL != null && !rulesREL.isEmpty()) {
				if (Log.BLOGGER.isDebugEnabled()) {
					Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Generated implicit ds6w tag related aggregation rules for all connection objects");
				}
				final JsonRulesFileBuilder jsonRulesFileBuilder = new JsonRulesFileBuilder(rulesFileGenerationDir + IndexingResourceConstants.AggregationProcessorResource.REL_IMPLICIT_TAG.getName(), crawlerConfig.isPrettyPrintingEnabled());
				if (jsonRulesFileBuilder.buildJsonRulesFile(rulesREL)) {
					ret.add(IndexingResourceConstants.AggregationProcessorResource.REL_IMPLICIT_TAG.getName());
					if (Log.BLOGGER.isDebugEnabled()) {
						Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Generated json aggregation rules for Rel related implicit ds6w tags.");
					}
				}
				else {
					Log.OLOGGER.error(Log.getTenantMarker(tenant), "Could not generate json aggregation rules for Rel related implicit ds6w tags.");
				}	
			}
		}
		return ret;
	}
	
	private final boolean checkAggregationProcessorExists(final List<CommonProcessorConfig> commonProcessorConfigs, final CommonProcessorConfig aggregationProcessorConfigListAddition) {
		boolean isDuplicate = false;
		if (commonProcessorConfigs != null && !commonProcessorConfigs.isEmpty()) {
			for (CommonProcessorConfig commonProcessorConfig : commonProcessorConfigs) {
				if(commonProcessorConfig.getName().equals(aggregationProcessorConfigListAddition.getName())) {
					isDuplicate = true;
					break;
				}
			}
		}
		return isDuplicate;
	}

	private final boolean checkTransformationProcessorExists(final List<CommonTransformationProcessorConfig> transformationProcessorConfigs, final CommonTransformationProcessorConfig transformationProcessorConfigAddition) {
		boolean isDuplicate = false;
		if (transformationProcessorConfigs != null && !transformationProcessorConfigs.isEmpty()) {
			for (CommonProcessorConfig commonProcessorConfig : transformationProcessorConfigs) {
				if(commonProcessorConfig.getName().equals(transformationProcessorConfigAddition.getName())) {
					isDuplicate = true;
					break;
				}
			}
		}
		return isDuplicate;
	}
	
	public void clearDirectory(File file)
	{
		if (!file.exists())
		{
			if (Log.BLOGGER.isDebugEnabled()) {
				Log.BLOGGER.debug(Log.getTenantMarker(tenant), "File/directory: {} does not exist", file.getAbsolutePath());
			}
		} 
		else
		{
			if(file.isDirectory())
			{
				File[] children = file.listFiles();
				if (children != null) {
					for (File c : children)
						clearDirectory(c);
				}
			}
			if (file.delete())
			{
				if (Log.BLOGGER.isDebugEnabled()) {
					Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Deleting the file/directory: {}", file.getAbsolutePath());
				}
			}
			else {
				Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to delete the file/directory: {}. Please clean this file/directory manually and try setting the config.xml again.", file.getAbsolutePath());
			}
		}
	}
}
