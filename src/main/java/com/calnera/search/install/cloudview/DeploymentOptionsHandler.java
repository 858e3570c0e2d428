/*
 * Configures a CloudView deployment for one or two build groups, driven from the command line
 * through the MAMI management client. main parses a host, analyzer count, slice count and base
 * port for each group, derives the group's other ports, and passes the list to setHADeployment.
 * For each group, that method adds host roles, slices, indexing and consolidation servers to the
 * deployment config. It also pushes search, data model, build group, consolidation, connector,
 * linguistic, indexing and scheduling settings, each read from an XML file in the working
 * directory and merged into the live list fetched from the server. Names carry the group index so
 * the pieces point at each other, e.g. search target sxist0 uses slices instance sxii0 and build
 * group sxibg0, and after the loop the deployment config and per-process JVM settings are written
 * back.
 */
package com.calnera.search.install.cloudview;

import com.exalead.cloudview.mami.client.MAMIClient;
import com.exalead.cloudview.mami.client.MAMIClientFactory;
import com.exalead.cloudview.reporting.v10.CSVReportingPublisher;
import com.exalead.cloudview.reporting.v10.ReporterConfig;
import com.exalead.cloudview.reporting.v10.ReportingConfig;
import com.exalead.cloudview.reporting.v10.ReportingPublisher;
import com.exalead.cloudview.reporting.v10.ReportingStorePublisher;
import com.exalead.cloudview.reporting.v10.SetReportingConfig;
import com.exalead.datamodel.mami.service.DataModelManager;
import com.exalead.datamodel.v10.DataModel;
import com.exalead.datamodel.v10.DataModelList;
import com.exalead.datamodel.v10.SetDataModelList;
import com.exalead.dictionary.v10.CompactPolicy;
import com.exalead.dictionary.v10.DictionaryConfig;
import com.exalead.dictionary.v10.DictionaryConfigList;
import com.exalead.dictionary.v10.ImportCountCompactPolicy;
import com.exalead.dictionary.v10.SetDictionaryConfigList;
import com.exalead.indexing.analysis.v10.AnalysisConfig;
import com.exalead.indexing.analysis.v10.AnalysisConfigList;
import com.exalead.indexing.analysis.v10.SetAnalysisConfigList;
import com.exalead.linguistic.v10.LinguisticConfig;
import com.exalead.linguistic.v10.SetLinguisticConfig;
import com.exalead.linguistic.v10.TokenizationConfig;
import com.exalead.mercury.mami.connect.service.ConnectManager;
import com.exalead.mercury.mami.connect.v10.Connector;
import com.exalead.mercury.mami.connect.v10.ConnectorList;
import com.exalead.mercury.mami.connect.v10.SetConnectorList;
import com.exalead.mercury.mami.consolidation.service.ConsolidationManager;
import com.exalead.mercury.mami.consolidation.v10.AggregationForwardProcessorConfig;
import com.exalead.mercury.mami.consolidation.v10.ConsolidationConfig;
import com.exalead.mercury.mami.consolidation.v10.ConsolidationConfigList;
import com.exalead.mercury.mami.consolidation.v10.SetConsolidationConfigList;
import com.exalead.mercury.mami.convert.service.ConvertManager;
import com.exalead.mercury.mami.convert.v10.ConvertConfig;
import com.exalead.mercury.mami.convert.v10.SetConvertConfig;
import com.exalead.mercury.mami.deploy.service.MercuryDeploymentManager;
import com.exalead.mercury.mami.deploy.v10.BuildGroupConfig;
import com.exalead.mercury.mami.deploy.v10.BuildGroupConfigList;
import com.exalead.mercury.mami.deploy.v10.CloudviewDeploymentInternalConfig;
import com.exalead.mercury.mami.deploy.v10.SetBuildGroupConfigList;
import com.exalead.mercury.mami.deploy.v10.SetCloudviewDeploymentInternalConfig;
import com.exalead.mercury.mami.helper.v10.core.DeploymentConfigHelper;
import com.exalead.mercury.mami.indexing.service.IndexingManager;
import com.exalead.mercury.mami.indexing.v10.CommitTriggerCondition;
import com.exalead.mercury.mami.indexing.v10.FieldRuntimeConfig;
import com.exalead.mercury.mami.indexing.v10.InactivityCommitTriggerCondition;
import com.exalead.mercury.mami.indexing.v10.IndexRuntimeConfig;
import com.exalead.mercury.mami.indexing.v10.IndexRuntimeConfigList;
import com.exalead.mercury.mami.indexing.v10.IndexSchema;
import com.exalead.mercury.mami.indexing.v10.IndexSchemaList;
import com.exalead.mercury.mami.indexing.v10.IndexingConfig;
import com.exalead.mercury.mami.indexing.v10.IndexingConfigList;
import com.exalead.mercury.mami.indexing.v10.NumberOfTasksBasedCommitTriggerCondition;
import com.exalead.mercury.mami.indexing.v10.PeriodicCommitTriggerCondition;
import com.exalead.mercury.mami.indexing.v10.SetIndexRuntimeConfigList;
import com.exalead.mercury.mami.indexing.v10.SetIndexSchemaList;
import com.exalead.mercury.mami.indexing.v10.SetIndexingConfigList;
import com.exalead.mercury.mami.indexing.v10.SizeBasedCommitTriggerCondition;
import com.exalead.mercury.mami.linguistic.service.LinguisticManager;
import com.exalead.mercury.mami.master.service.MasterManager;
import com.exalead.mercury.mami.master.v10.SchedulingConfig;
import com.exalead.mercury.mami.master.v10.SetSchedulingConfig;
import com.exalead.mercury.mami.search.service.SearchManager;
import com.exalead.mercury.mami.search.v20.SearchAPIConfig;
import com.exalead.mercury.mami.search.v20.SearchAPIConfigList;
import com.exalead.mercury.mami.search.v20.SearchCommand;
import com.exalead.mercury.mami.search.v20.SearchLogic;
import com.exalead.mercury.mami.search.v20.SearchLogicList;
import com.exalead.mercury.mami.search.v20.SearchTarget;
import com.exalead.mercury.mami.search.v20.SearchTargetList;
import com.exalead.mercury.mami.search.v20.SetSearchAPIConfigList;
import com.exalead.mercury.mami.search.v20.SetSearchLogicList;
import com.exalead.mercury.mami.search.v20.SetSearchTargetList;
import com.exalead.mercury.mami.search.v20.SimpleSearchTarget;
import com.exalead.mercury.mami.search.v20.TargetSlices;

import exa.bee.KeyValue;
import exa.bee.StringValue;
import exa.bee.deploy.v10.DeploymentConfig;
import exa.bee.deploy.v10.Host;
import exa.bee.deploy.v10.PortRange;
import exa.bee.deploy.v10.ProcessInternalConfig;
import exa.bee.deploy.v10.Role;
import exa.bee.deploy.v10.SetDeploymentConfig;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.Unmarshaller;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;

/**
 * Has no fields, so every method works only on the arguments passed in and on what the MAMI
 * managers return; state lives on the server between calls.
 */
public class DeploymentOptionsHandler {

	static class GlobalConfig {
		String acConfig;
		String ibConfig;
		String tqConfig;
		String isConfig;
		String buildRuntimeConfig;
		String slaveRuntimeConfig;
		int globalBasePort;
	}

	static class SearchHostDescription {
		String hostname;
		String idOfBuildGroup;
		int searchPort;
		int nslices;
	}

	/**
	 * Per-group input filled by main, where every port is derived from basePort: a base port of
	 * 10000 gives papiPort 10003, sdcPort 10052 and searchPort 10010.
	 */
	static class BuildGroupDescription {
		String hostname;
		/**
		 * Suffix of the build group name sxibg plus id in setHADeployment; main sets "0" and "1",
		 * which equal the loop index that names the group's slices, consolidation and search
		 * pieces, so the names line up.
		 */
		String id;
		/**
		 * Slice count handed to addBuildGroupIndexing for this group.
		 */
		int nslices;
		int nbAnalyzers;
		int papiPort;
		int sdcPort;
		int searchPort;
		/**
		 * Start of the host's port range; setHADeployment ends the range 200 above it and puts the
		 * host agent 9 above it.
		 */
		int basePort;
	}

	/**
	 * Strips every role named Indexing, Index or Consolidation from every host, so setHADeployment
	 * can add those roles again without stacking them on earlier runs. All other roles are kept. A
	 * role whose name is null throws NullPointerException at the comparison.
	 */
	public void removeAllPreviousRoles(DeploymentConfig deploymentConfig) {
		List<Host> hosts = deploymentConfig.getHost();
		for (Host host : hosts) {
			// Removing through the ListIterator lets the host's role list shrink mid-loop without
			// a ConcurrentModificationException.
			ListIterator<Role> listIterator = host.getRole().listIterator();
			while (listIterator.hasNext()) {
				Role role = listIterator.next();
				boolean toRemove = false;
				if (role.getName().equals("Indexing") || role.getName().equals("Index")
						|| role.getName().equals("Consolidation")) {
					toRemove = true;
				}
				if (toRemove) {
					listIterator.remove();
				}
			}
		}
	}

	/**
	 * Adds search server, search API, storage service, mashup API and mashup UI roles under the
	 * cvdefault install, each only when the host has no role of that name yet. The check is by
	 * role name alone, so a host that already has a SearchServer keeps it, and its instance
	 * suffix, even when called with another instanceId. The instance names tie the roles together:
	 * with instanceId 0 the API, storage and mashup roles all refer to search server ss0.
	 */
	public void addCommonRoles(DeploymentConfigHelper helper, String hostname, int dashboardPort, String instanceId) {
		// search server role
		if (!helper.hasRole(hostname, "cvdefault", "SearchServer")) {
			// The UI port sits 10 below the API port; setHADeployment passes searchPort, so a base
			// port of 10000 gives apiPort 10010 and uiPort 10000.
			helper.addRole(hostname, "cvdefault", "SearchServer", new String[] { "instance", "ss" + instanceId,
					"apiPort", Integer.toString(dashboardPort), "uiPort", Integer.toString(dashboardPort - 10) });
		}
		// search api
		if (!helper.hasRole(hostname, "cvdefault", "SearchAPI")) {
			// apiConfig names the search API config that addSearchAPI writes as sapi plus the same
			// index.
			helper.addRole(hostname, "cvdefault", "SearchAPI",
					new String[] { "searchServerInstance", "ss" + instanceId, "apiConfig", "sapi" + instanceId });
		}

		// Storage Service
		if (!helper.hasRole(hostname, "cvdefault", "StorageService")) {
			helper.addRole(hostname, "cvdefault", "StorageService",
					new String[] { "instance", "sts" + instanceId, "searchServerInstance", "ss" + instanceId });
		}
		// mash up api
		if (!helper.hasRole(hostname, "cvdefault", "MashupAPI")) {
			helper.addRole(hostname, "cvdefault", "MashupAPI", new String[] { "instance", "ma" + instanceId,
					"searchServerInstance", "ss" + instanceId, "applicationId", "default" });
		}
		// mash up ui
		if (!helper.hasRole(hostname, "cvdefault", "MashupUI")) {
			// The mashup UI links both to the search server and to the storage service sts plus
			// instanceId added just above, under the /mashup-ui context.
			helper.addRole(hostname, "cvdefault", "MashupUI",
					new String[] { "instance", "mu" + instanceId, "searchServerInstance", "ss" + instanceId, "context",
							"/mashup-ui", "storageservice", "sts" + instanceId, "applicationId", "default" });
		}

	}

	/**
	 * Replaces this group's search target on the server with the targets from
	 * SearchTargetList.xml, renamed and rewired for the group, then pushes the whole list back.
	 * Every target in the file must be a SimpleSearchTarget, or the cast below throws
	 * ClassCastException.
	 */
	private void addSearchTargets(MAMIClient cloud, String instanceId) throws Exception {
		// Load search targets from file
		JAXBContext jaxbContext = JAXBContext.newInstance("com.exalead.mercury.mami.search.v20");
		Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
		JAXBElement<SearchTargetList> searchTargetListElement = (JAXBElement<SearchTargetList>) jaxbUnmarshaller
				.unmarshal(new File("SearchTargetList.xml"));
		SearchTargetList remoteSearchTargetList = searchTargetListElement.getValue();
		// Retrieve the current list of search targets from CloudView
		SearchManager searchManager = cloud.getMAMIManagers().getSearchManager();
		SearchTargetList searchTargetList = searchManager.getSearchTargetList();
		// Prepare a list of search targets to add
		List<SearchTarget> searchTargets = searchTargetList.getSearchTarget();
		// For the first group, index "0", the live list is emptied first, so only targets from
		// this tool remain; the second group then appends to what the first one wrote.
		if ("0".equals(instanceId)) {
			searchTargets.clear();
		}
		List<SearchTarget> remoteSearchTargets = remoteSearchTargetList.getSearchTarget();
		for (SearchTarget searchTarget : remoteSearchTargets) {
			// Every target from the file gets the same name, sxist plus the index, which is the
			// default target that addSearchAPI sets on the search command.
			searchTarget.setTargetName("sxist" + instanceId);
			List<TargetSlices> targetSlices = ((SimpleSearchTarget) searchTarget).getTargetSlices();
			for (TargetSlices slices : targetSlices) {
				// Only slices that already name instances are rewired, to slices instance sxii
				// plus the index and build group sxibg plus the index, as setHADeployment creates
				// them; null or empty entries are left as loaded.
				if (slices.instances != null && !slices.instances.isEmpty()) {
					slices.instances = "sxii" + instanceId;
					slices.buildGroups = "sxibg" + instanceId;
				}
			}
			// Remove existing similar search target
			if (searchTargetList.getSearchTargetByTargetName("sxist" + instanceId) != null) {
				searchTargetList.removeSearchTargetByTargetName("sxist" + instanceId);
			}

			searchTargets.add(searchTarget);
		}
		// Set the updated search target list
		searchManager.setSearchTargetList(new SetSearchTargetList().withSearchTargetList(searchTargetList));
	}

	/**
	 * Merges the logics of SearchLogicList.xml into the server's list under the name sxisl plus
	 * instanceId, adds query prefix handlers to each, and removes the logic named validate.
	 * setHADeployment passes an empty instanceId, so every group writes the one shared logic
	 * sxisl, replacing the copy the previous group wrote.
	 */
	private void addSearchLogics(MAMIClient cloud, String instanceId) throws Exception {
		// Load search logics from file
		JAXBContext jaxbContext = JAXBContext.newInstance("com.exalead.mercury.mami.search.v20");
		Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
		JAXBElement<SearchLogicList> searchLogicListElement = (JAXBElement<SearchLogicList>) jaxbUnmarshaller
				.unmarshal(new File("SearchLogicList.xml"));
		SearchLogicList remoteSearchLogicList = searchLogicListElement.getValue();
		// Retrieve the current list of search logics from CloudView
		SearchManager searchManager = cloud.getMAMIManagers().getSearchManager();
		SearchLogicList searchLogicList = searchManager.getSearchLogicList();
		List<SearchLogic> searchLogics = searchLogicList.getSearchLogic();
		List<SearchLogic> remoteSearchLogics = remoteSearchLogicList.getSearchLogic();
		for (SearchLogic searchLogic : remoteSearchLogics) {
			searchLogic.setName("sxisl" + instanceId);

			// Remove existing similar search logic
			if (searchLogicList.getSearchLogicByName("sxisl" + instanceId) != null) {
				// Removing the old copy before the append keeps one logic per name across reruns
				// and across groups.
				searchLogicList.removeSearchLogicByName("sxisl" + instanceId);
			}

			searchLogics.add(searchLogic);

			// Add query prefix handlers.
			CustomPrefixesCreator prefixesCreator = new CustomPrefixesCreator();
			// The handlers are added after the logic is already in the list; it is the same
			// object, so they still reach the server with the set call below.
			List queryPrefixHandlers = prefixesCreator.createTemplatePrefixHandlers();
			searchLogic.getUQLConfig().getQueryPrefixHandler().addAll(queryPrefixHandlers);

		}
		// Remove "validate" search logic.
		if (searchLogicList.getSearchLogicByName("validate") != null) {
			// The validate logic is dropped on every call, whether or not the file held any logic.
			searchLogicList.removeSearchLogicByName("validate");
		}
		// Set the updated search logic list
		searchManager.setSearchLogicList(new SetSearchLogicList().withSearchLogicList(searchLogicList));
	}

	/**
	 * Merges the APIs from SearchAPI.xml into the server's list, each named sapi plus instanceId,
	 * the name addCommonRoles gives the SearchAPI role as its apiConfig.
	 */
	private void addSearchAPI(MAMIClient cloud, String instanceId) throws Exception {
		// Load API from file
		JAXBContext jaxbContext = JAXBContext.newInstance("com.exalead.mercury.mami.search.v20");
		Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
		JAXBElement<SearchAPIConfigList> searchAPIConfigListElement = (JAXBElement<SearchAPIConfigList>) jaxbUnmarshaller
				.unmarshal(new File("SearchAPI.xml"));
		SearchAPIConfigList remoteSearchAPIConfigList = searchAPIConfigListElement.getValue();
		// Retrieve the current list of APIs from CloudView
		SearchManager searchManager = cloud.getMAMIManagers().getSearchManager();
		SearchAPIConfigList searchAPIConfigList = searchManager.getSearchAPIConfigList();
		// Prepare a list of API to add
		List<SearchAPIConfig> searchAPIConfigs = searchAPIConfigList.getSearchAPIConfig();
		// As with search targets, index "0" starts from an empty list, and later groups add to it.
		if ("0".equals(instanceId)) {
			searchAPIConfigs.clear();
		}
		List<SearchAPIConfig> remoteSearchAPIConfigs = remoteSearchAPIConfigList.getSearchAPIConfig();
		for (SearchAPIConfig searchAPIConfig : remoteSearchAPIConfigs) {
			// Remove existing similar API
			searchAPIConfig.setName("sapi" + instanceId);
			// Each API in the file needs a command at base /search-api that is a SearchCommand; a
			// missing command or another type makes the next line or the cast throw.
			SearchCommand searchCommandByBase = (SearchCommand) searchAPIConfig.getCommandByBase("/search-api");

			// Points the API at the target addSearchTargets writes for the same index, e.g. sapi1
			// searches sxist1.
			searchCommandByBase.setDefaultTarget("sxist" + instanceId);

			if (searchAPIConfigList.getSearchAPIConfigByName("sapi" + instanceId) != null) {
				searchAPIConfigList.removeSearchAPIConfigByName("sapi" + instanceId);
			}

			searchAPIConfigs.add(searchAPIConfig);
		}
		// Set the updated API list
		searchManager.setSearchAPIConfigList(new SetSearchAPIConfigList().withSearchAPIConfigList(searchAPIConfigList));
	}

	/**
	 * Merges DataModels.xml into the server's data models under sximodel plus instanceId,
	 * replacing any model of that name. setHADeployment passes an empty instanceId, so the name is
	 * plain sximodel, the same name addAnalysis and addIndexSchema use for their own objects.
	 */
	private void addDataModel(MAMIClient cloud, String instanceId) throws Exception {
		// Load datamodel from file
		JAXBContext jaxbContext = JAXBContext.newInstance("com.exalead.datamodel.v10");
		Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
		JAXBElement<DataModelList> dataModelListElement = (JAXBElement<DataModelList>) jaxbUnmarshaller
				.unmarshal(new File("DataModels.xml"));
		DataModelList remoteDataModelList = dataModelListElement.getValue();
		// Retrieve the current list of DataModel from CloudView
		DataModelManager dataModelManager = cloud.getMAMIManagers().getDataModelManager();
		DataModelList dataModelList = dataModelManager.getDataModelList();
		// Prepare a list of data models to add
		List<DataModel> dataModels = dataModelList.getDataModel();
		List<DataModel> remoteSearchTargets = remoteDataModelList.getDataModel();
		for (DataModel dataModel : remoteSearchTargets) {
			dataModel.setName("sximodel" + instanceId);
			// Remove existing similar data model
			if (dataModelList.getDataModelByName("sximodel" + instanceId) != null) {
				dataModelList.removeDataModelByName("sximodel" + instanceId);
			}
			dataModels.add(dataModel);
		}
		// Set the updated data model list
		dataModelManager.setDataModelList(new SetDataModelList().withDataModelList(dataModelList));
	}

	/**
	 * Merges BuildGroups.xml into the server's build group list under sxibg plus instanceId. That
	 * is the name setHADeployment gives the group's slices and indexing roles, and the push API
	 * server addConsolidation forwards to.
	 */
	private void addBuildGroups(MAMIClient cloud, String instanceId) throws Exception {
		// Load build groups from file
		JAXBContext jaxbContext = JAXBContext.newInstance("com.exalead.mercury.mami.deploy.v10");
		Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
		JAXBElement<BuildGroupConfigList> buildGroupConfigListElement = (JAXBElement<BuildGroupConfigList>) jaxbUnmarshaller
				.unmarshal(new File("BuildGroups.xml"));
		BuildGroupConfigList remoteBuildConfigList = buildGroupConfigListElement.getValue();
		// Retrieve the current list of build groups from CloudView
		MercuryDeploymentManager mercuryDeploymentManager = cloud.getMAMIManagers().getDeploymentManager();
		BuildGroupConfigList buildGroupConfigList = mercuryDeploymentManager.getBuildGroupConfigList();
		// Prepare a list of build groups to add
		List<BuildGroupConfig> buildGroupConfigs = buildGroupConfigList.getBuildGroupConfig();
		// Index "0" clears the live list, so build groups from before the run do not remain; the
		// second group's pass adds next to the first.
		if ("0".equals(instanceId)) {
			buildGroupConfigs.clear();
		}
		List<BuildGroupConfig> remoteBuildGroupConfigs = remoteBuildConfigList.getBuildGroupConfig();
		for (BuildGroupConfig buildGroupConfig : remoteBuildGroupConfigs) {
			buildGroupConfig.setBuildGroup("sxibg" + instanceId);

			// Remove existing similar build group
			if (buildGroupConfigList.getBuildGroupConfigByBuildGroup("sxibg" + instanceId) != null) {
				buildGroupConfigList.removeBuildGroupConfigByBuildGroup("sxibg" + instanceId);
			}

			buildGroupConfigs.add(buildGroupConfig);
		}
		// Set the updated build group list
		mercuryDeploymentManager
				.setBuildGroupConfigList(new SetBuildGroupConfigList().withBuildGroupConfigList(buildGroupConfigList));
	}

	/**
	 * Merges Consolidation.xml into the server's consolidation configs as sxiconsolidation plus
	 * instanceId. Each config forwards aggregations to build group sxibg plus the same index and
	 * gets this class's fixed commit and aggregation trigger policies in place of the file's own.
	 */
	private void addConsolidation(MAMIClient cloud, String instanceId) throws Exception {
		// Load ConsolidationConfig from file
		JAXBContext jaxbContext = JAXBContext.newInstance("com.exalead.mercury.mami.consolidation.v10");
		Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
		JAXBElement<ConsolidationConfigList> consolidationConfigListElement = (JAXBElement<ConsolidationConfigList>) jaxbUnmarshaller
				.unmarshal(new File("Consolidation.xml"));
		ConsolidationConfigList remoteConsolidationConfigList = consolidationConfigListElement.getValue();
		// Retrieve the current list of ConsolidationConfig from CloudView
		ConsolidationManager consolidationManager = cloud.getMAMIManagers().getConsolidationManager();
		ConsolidationConfigList consolidationConfigList = consolidationManager.getConsolidationConfigList();
		// Prepare a list of ConsolidationConfig to add
		List<ConsolidationConfig> consolidationConfigs = consolidationConfigList.getConsolidationConfig();
		// Remove existing similar consolidation
		if (consolidationConfigList.getConsolidationConfigByName("sxiconsolidation" + instanceId) != null) {
			// Old copies are removed once before the loop, not per file entry; cc0_standard is
			// removed on every call as well.
			consolidationConfigList.removeConsolidationConfigByName("sxiconsolidation" + instanceId);
		}
		if (consolidationConfigList.getConsolidationConfigByName("cc0_standard") != null) {
			consolidationConfigList.removeConsolidationConfigByName("cc0_standard");
		}
		List<ConsolidationConfig> remoteConsolidationConfigs = remoteConsolidationConfigList.getConsolidationConfig();
		for (ConsolidationConfig consolidationConfig : remoteConsolidationConfigs) {
			consolidationConfig.setName("sxiconsolidation" + instanceId);
			// Forward aggregations to this build group
			AggregationForwardProcessorConfig aggregationForwardProcessorConfig = new AggregationForwardProcessorConfig();
			// The push API server named here matches the build group name addBuildGroups writes
			// for the same index.
			aggregationForwardProcessorConfig.setPushAPIServer("sxibg" + instanceId);

			// Clearing first leaves exactly one forwarder, so forwarders from the file or an
			// earlier run do not survive.
			consolidationConfig.getAggregationForwardProcessorConfigList().getAggregationForwardProcessorConfig()
					.clear();
			consolidationConfig.getAggregationForwardProcessorConfigList()
					.withAggregationForwardProcessorConfig(aggregationForwardProcessorConfig);

			// Set custom build policies
			setConsolidationBoxBuildPolicy(consolidationConfig);

			consolidationConfigs.add(consolidationConfig);
		}
		// Set the updated list
		consolidationManager.setConsolidationConfigList(
				new SetConsolidationConfigList().withConsolidationConfigList(consolidationConfigList));
	}

	private void addAnalysis(MAMIClient cloud, String instanceId) throws Exception {
		// Load analysis config from file
		JAXBContext jaxbContext = JAXBContext.newInstance("com.exalead.indexing.analysis.v10");
		Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
		JAXBElement<AnalysisConfigList> analysisConfigListElement = (JAXBElement<AnalysisConfigList>) jaxbUnmarshaller
				.unmarshal(new File("Analysis.xml"));
		AnalysisConfigList remoteAnalysisConfigList = analysisConfigListElement.getValue();
		// Retrieve the current list of analysis configs from CloudView
		IndexingManager indexingManager = cloud.getMAMIManagers().getIndexingManager();
		AnalysisConfigList analysisConfigList = indexingManager.getAnalysisConfigList();
		// Prepare a list of analysis configs to add
		List<AnalysisConfig> analysisConfigs = analysisConfigList.getAnalysisConfig();
		List<AnalysisConfig> remoteAnalysisConfigs = remoteAnalysisConfigList.getAnalysisConfig();
		for (AnalysisConfig analysisConfig : remoteAnalysisConfigs) {
			// Renamed to sximodel plus instanceId, the same name given to the data model and index
			// schema; with the empty id setHADeployment passes, all three are plain sximodel.
			analysisConfig.setName("sximodel" + instanceId);
			// Remove existing similar analysis config
			if (analysisConfigList.getAnalysisConfigByName("sximodel" + instanceId) != null) {
				analysisConfigList.removeAnalysisConfigByName("sximodel" + instanceId);
			}
			analysisConfigs.add(analysisConfig);
		}
		// Set the updated analysis config list
		indexingManager.setAnalysisConfigList(new SetAnalysisConfigList().withAnalysisConfigList(analysisConfigList));
	}

	/**
	 * Copies only the tokenization configs named sxitok and sxitokspecial from Linguistic.xml into
	 * the live linguistic config, each renamed with instanceId; any other entry in the file is
	 * ignored.
	 */
	private void addLinguistics(MAMIClient cloud, String instanceId) throws Exception {
		// Load linguistic config from file
		JAXBContext jaxbContext = JAXBContext.newInstance("com.exalead.linguistic.v10");
		Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
		JAXBElement<LinguisticConfig> linguisticElement = (JAXBElement<LinguisticConfig>) jaxbUnmarshaller
				.unmarshal(new File("Linguistic.xml"));
		LinguisticConfig remoteLinguisticConfig = linguisticElement.getValue();
		// Retrieve the current linguistic config from CloudView
		LinguisticManager linguisticManager = cloud.getMAMIManagers().getLinguisticManager();
		LinguisticConfig linguisticConfig = linguisticManager.getLinguisticConfig();
		// Prepare a list of tokenization configs to add
		List<TokenizationConfig> tokenizationConfigs = linguisticConfig.getTokenizationConfig();
		List<TokenizationConfig> remoteTokenizationConfigs = remoteLinguisticConfig.getTokenizationConfig();
		for (TokenizationConfig tokenizationConfig : remoteTokenizationConfigs) {
			if (tokenizationConfig.getName().equals("sxitok")) {
				tokenizationConfig.setName("sxitok" + instanceId);
				// Remove existing similar tokenization config
				if (linguisticConfig.getTokenizationConfigByName("sxitok" + instanceId) != null) {
					linguisticConfig.removeTokenizationConfigByName("sxitok" + instanceId);
				}
				tokenizationConfigs.add(tokenizationConfig);

			}
			// This test runs after the first branch may have renamed the entry; an sxitok entry
			// renamed to sxitok plus the id never equals sxitokspecial, so no entry is added
			// twice.
			if (tokenizationConfig.getName().equals("sxitokspecial")) {
				tokenizationConfig.setName("sxitokspecial" + instanceId);
				if (linguisticConfig.getTokenizationConfigByName("sxitokspecial" + instanceId) != null) {
					linguisticConfig.removeTokenizationConfigByName("sxitokspecial" + instanceId);
				}
				tokenizationConfigs.add(tokenizationConfig);
			}
		}

		// Set the updated linguistic config
		linguisticManager.setLinguisticConfig(new SetLinguisticConfig().withLinguisticConfig(linguisticConfig));
	}

	/**
	 * Merges Dictionary.xml under the fixed name sxidict, removing any config of that name first,
	 * and makes it the default dictionary config. instanceId does not change any name here.
	 */
	private void addDictionaryConfig(MAMIClient cloud, String instanceId) throws Exception {
		// Load dictionary config from file
		JAXBContext jaxbContext = JAXBContext.newInstance("com.exalead.dictionary.v10");
		Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
		JAXBElement<DictionaryConfigList> dictionaryElement = (JAXBElement<DictionaryConfigList>) jaxbUnmarshaller
				.unmarshal(new File("Dictionary.xml"));
		DictionaryConfigList remoteDictionaryConfigList = dictionaryElement.getValue();
		// Retrieve the current list of dictionary configs from CloudView
		LinguisticManager linguisticManager = cloud.getMAMIManagers().getLinguisticManager();
		DictionaryConfigList dictionaryConfigList = linguisticManager.getDictionaryConfigList();
		// Prepare a list of dictionary configs to add
		List<DictionaryConfig> dictionaryConfigs = dictionaryConfigList.getDictionaryConfig();
		List<DictionaryConfig> remoteDictionaryConfigs = remoteDictionaryConfigList.getDictionaryConfig();
		for (DictionaryConfig dictionaryConfig : remoteDictionaryConfigs) {

			dictionaryConfig.setName("sxidict");
			// Remove existing similar dictionary config
			if (dictionaryConfigList.getDictionaryConfigByName("sxidict") != null) {
				dictionaryConfigList.removeDictionaryConfigByName("sxidict");
			}
			dictionaryConfigs.add(dictionaryConfig);
			// The default is set to the name just assigned, so it is sxidict after any non-empty
			// file.
			dictionaryConfigList.setDefaultConfig(dictionaryConfig.getName());
		}
		// Set the updated dictionary config
		linguisticManager
				.setDictionaryConfigList(new SetDictionaryConfigList().withDictionaryConfigList(dictionaryConfigList));
	}

	/**
	 * Merges Indexing.xml under the fixed name sxiic, replacing any config of that name, whatever
	 * instanceId is passed.
	 */
	private void addIndexingConfig(MAMIClient cloud, String instanceId) throws Exception {
		// Load indexing config from file
		JAXBContext jaxbContext = JAXBContext.newInstance("com.exalead.mercury.mami.indexing.v10");
		Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
		JAXBElement<IndexingConfigList> IndexingElement = (JAXBElement<IndexingConfigList>) jaxbUnmarshaller
				.unmarshal(new File("Indexing.xml"));
		IndexingConfigList remoteIndexingConfigList = IndexingElement.getValue();

		// Retrieve the current list of Indexing Configs from CloudView
		IndexingManager indexingManager = cloud.getMAMIManagers().getIndexingManager();
		IndexingConfigList indexingConfigList = indexingManager.getIndexingConfigList();
		// Prepare a list of indexing configs to add
		List<IndexingConfig> indexingConfigs = indexingConfigList.getIndexingConfig();
		List<IndexingConfig> remoteIndexingConfigs = remoteIndexingConfigList.getIndexingConfig();
		for (IndexingConfig indexingConfig : remoteIndexingConfigs) {

			indexingConfig.setName("sxiic");
			// Remove existing similar indexing config
			if (indexingConfigList.getIndexingConfigByName("sxiic") != null) {
				indexingConfigList.removeIndexingConfigByName("sxiic");
			}
			indexingConfigs.add(indexingConfig);
		}
		// Set the updated indexing config
		indexingManager
				.setIndexingConfigList(new SetIndexingConfigList().withIndexingConfigList(indexingConfigList));
	}

	private void addIndexSchema(MAMIClient cloud, String instanceId) throws Exception {
		// Load index schemas from file
		JAXBContext jaxbContext = JAXBContext.newInstance("com.exalead.mercury.mami.indexing.v10");
		Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
		JAXBElement<IndexSchemaList> indexschemaListElement = (JAXBElement<IndexSchemaList>) jaxbUnmarshaller
				.unmarshal(new File("IndexSchemaList.xml"));
		IndexSchemaList remoteIndexSchemaList = indexschemaListElement.getValue();
		// Retrieve the current list of index schemas from CloudView
		IndexingManager indexingManager = cloud.getMAMIManagers().getIndexingManager();
		IndexSchemaList indexschemaList = indexingManager.getIndexSchemaList();
		// Prepare a list of index schemas to add
		List<IndexSchema> indexschemas = indexschemaList.getIndexSchema();
		List<IndexSchema> remoteIndexSchemas = remoteIndexSchemaList.getIndexSchema();
		for (IndexSchema indexSchema : remoteIndexSchemas) {
			// Same name scheme as the data model and analysis config, so the three share the name
			// sximodel plus instanceId.
			indexSchema.setName("sximodel" + instanceId);
			// Remove existing similar index schema
			if (indexschemaList.getIndexSchemaByName("sximodel" + instanceId) != null) {
				indexschemaList.removeIndexSchemaByName("sximodel" + instanceId);
			}
			indexschemas.add(indexSchema);
		}
		// Set the updated index schema list
		indexingManager.setIndexSchemaList(new SetIndexSchemaList().withIndexSchemaList(indexschemaList));
	}

	/**
	 * Replaces the job group and trigger group named full_compact plus instanceId in the master's
	 * scheduling config with the groups of that name from Scheduling.xml. The file must define
	 * both groups for every index used, e.g. full_compact0 and full_compact1 when two groups are
	 * set up, since the lookup results are added as they are.
	 */
	private void addScheduledFullCompact(MAMIClient cloud, String instanceId) throws Exception {
		// Load scheduling from file
		JAXBContext jaxbContext = JAXBContext.newInstance("com.exalead.mercury.mami.master.v10");
		Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
		JAXBElement<SchedulingConfig> schedulingConfigElement = (JAXBElement<SchedulingConfig>) jaxbUnmarshaller
				.unmarshal(new File("Scheduling.xml"));
		SchedulingConfig remoteSchedulingConfig = schedulingConfigElement.getValue();
		MasterManager masterManager = cloud.getMAMIManagers().getMasterManager();
		SchedulingConfig schedulingConfig = masterManager.getSchedulingConfig();
		// Removing before adding keeps one group of each kind per name when the tool is rerun.
		if (schedulingConfig.getJobConfigGroupByName("full_compact" + instanceId) != null) {
			schedulingConfig.removeJobConfigGroupByName("full_compact" + instanceId);
		}

		schedulingConfig.getJobConfigGroup()
				.add(remoteSchedulingConfig.getJobConfigGroupByName("full_compact" + instanceId));

		if (schedulingConfig.getTriggerConfigGroupByName("full_compact" + instanceId) != null) {
			schedulingConfig.removeTriggerConfigGroupByName("full_compact" + instanceId);
		}

		schedulingConfig.getTriggerConfigGroup()
				.add(remoteSchedulingConfig.getTriggerConfigGroupByName("full_compact" + instanceId));
		// Set the updated list
		masterManager.setSchedulingConfig(new SetSchedulingConfig().withSchedulingConfig(schedulingConfig));
	}

	private void addConvertOption(MAMIClient cloud) {
		// Retrieve the current convert config from CloudView
		ConvertManager convertManager = cloud.getMAMIManagers().getConvertManager();
		ConvertConfig convertConfig = convertManager.getConvertConfig();
		// Disable core files
		convertConfig.getConvertInternalSettings().getConvertInternalPOSIXSettings().maxCoreFileSizeMB = 0;
		// Sets the converter's maximum core file size to 0 MB in the live config and writes it
		// back; no file is read.
		convertManager.setConvertConfig(new SetConvertConfig().withConvertConfig(convertConfig));
	}

	/**
	 * Edits the reporter named search-reporting: its CSV publishers keep 14 files, the first
	 * ReportingStorePublisher is removed, and static search reporting is disabled. When that
	 * reporter is missing the method returns before changing or writing anything, static reporting
	 * included.
	 */
	private void addReportingOption(MAMIClient cloud) {
		// Retrieve current config from CloudView
		MasterManager masterManager = cloud.getMAMIManagers().getMasterManager();
		ReportingConfig reportingConfig = masterManager.getReportingConfig();

		// Get reporter config
		ReporterConfig reportingServiceConfig = reportingConfig.getServiceReportingConfig()
				.getReporterConfigByName("search-reporting");
		// Concerning service reporting
		if (reportingServiceConfig == null)
			return;
		List<ReportingPublisher> reportingPublishers = reportingServiceConfig.getReportingPublisher();

		// Remove ReportingStorePublisher, update CSVReportingPublisher
		for (ReportingPublisher reportingPublisher : reportingPublishers) {
			if (reportingPublisher instanceof CSVReportingPublisher) {
				CSVReportingPublisher csvReportingPublisher = (CSVReportingPublisher) reportingPublisher;
				csvReportingPublisher.maxFileToKeep = 14;
			}
			if (reportingPublisher instanceof ReportingStorePublisher) {
				reportingServiceConfig.reportingPublisher.remove(reportingPublisher);
				// The break ends the for-each right after the removal, so the iterator is never
				// advanced over the changed list. Publishers after the removed one are not
				// visited, so a CSV publisher placed after it keeps its old file count.
				break;
			}
		}

		// Disable static reporting
		reportingConfig.getSearchStaticReportingConfig().setEnabled(false);

		// Set the updated reporting config
		masterManager.setReportingConfig(new SetReportingConfig().withReportingConfig(reportingConfig));
	}

	/**
	 * Sets the count threshold to 100 on every ImportCountCompactPolicy of every dictionary config
	 * on the server. In setHADeployment this runs after addDictionaryConfig in the same pass, so
	 * the sxidict config written there is included.
	 */
	private void addDictionaryOption(MAMIClient cloud) {
		LinguisticManager linguisticManager = cloud.getMAMIManagers().getLinguisticManager();
		DictionaryConfigList dictionaryConfigList = linguisticManager.getDictionaryConfigList();

		Iterator<DictionaryConfig> it = dictionaryConfigList.dictionaryConfig.iterator();
		while (it.hasNext()) {
			DictionaryConfig dictConfig = it.next();

			List<CompactPolicy> compactPolicies = dictConfig.getCompactPolicies().getCompactPolicy();
			for (CompactPolicy compactPolicy : compactPolicies) {
				if (compactPolicy instanceof ImportCountCompactPolicy) {
					ImportCountCompactPolicy importCompactPolicy = (ImportCountCompactPolicy) compactPolicy;
					importCompactPolicy.setCountThreshold(100);
				}
			}
		}

		// Set the updated dictionary config list
		linguisticManager
				.setDictionaryConfigList(new SetDictionaryConfigList().withDictionaryConfigList(dictionaryConfigList));
	}

	/**
	 * Merges Connectors.xml into the server's connector list as consolidation-sxiconsolidation
	 * plus instanceId, pairing the connector with the consolidation config addConsolidation writes
	 * for the same index.
	 */
	private void addConnectors(MAMIClient cloud, String instanceId) throws Exception {
		JAXBContext jaxbContext = JAXBContext.newInstance("com.exalead.mercury.mami.connect.v10");
		Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

		// ConnectorList
		JAXBElement<ConnectorList> broadcastConfigElement = (JAXBElement<ConnectorList>) jaxbUnmarshaller
				.unmarshal(new File("Connectors.xml"));
		ConnectorList remoteConnectorList = broadcastConfigElement.getValue();
		ConnectManager connectManager = cloud.getMAMIManagers().getConnectManager();

		ConnectorList connectorList = connectManager.getConnectorList();
		List<Connector> connectors = connectorList.getConnector();

		List<Connector> remoteConnectors = remoteConnectorList.getConnector();
		for (Connector connector : remoteConnectors) {
			connector.setName("consolidation-" + "sxiconsolidation" + instanceId);
			// The connector goes to the server with its class id cleared, whatever the file held.
			connector.setClassId(null);

			if (connectorList.getConnectorByName("consolidation-" + "sxiconsolidation" + instanceId) != null)
				connectorList.removeConnectorByName("consolidation-" + "sxiconsolidation" + instanceId);

			connectors.add(connector);
		}

		// Send the updated ConnectorList to Cloudview
		connectManager.setConnectorList(new SetConnectorList().withConnectorList(connectorList));

	}

	/**
	 * For each group in list order, adds host ports, roles, slices, indexing and consolidation
	 * servers to the deployment config, then pushes that group's search and indexing settings
	 * straight to the server. The deployment config itself is written only once, after the loop.
	 * The process JVM args, params and search runner settings are then edited and written. Names
	 * built from the loop index and from the group's id match only when the id equals its
	 * position, as main arranges.
	 */
	public void setHADeployment(MAMIClient cloud, List<BuildGroupDescription> buildGroupInformationList) {
		// Setup HA search
		// Get the deploy config from Cloud
		DeploymentConfig deploymentConfig = cloud.getMAMIManagers().getMercuryDeploymentManager().getDeploymentConfig();

		DeploymentConfigHelper helper = new DeploymentConfigHelper(deploymentConfig);

		// Counts groups from 0; the value "0" makes addSearchTargets, addSearchAPI and
		// addBuildGroups clear their lists, so only the first group starts them fresh.
		int buildGroupIndex = 0;
		// remove all indexing roles
		removeAllPreviousRoles(deploymentConfig);

		for (BuildGroupDescription buildGroupInfo : buildGroupInformationList) {

			PortRange portRange = new PortRange();
			portRange.setStartPort(buildGroupInfo.basePort);
			// A base port of 10000 gives a port range of 10000 to 10200 and, below, a host agent
			// port of 10009.
			portRange.setLastPort(buildGroupInfo.basePort + 200);

			String hostname = buildGroupInfo.hostname;
			String buildgroupName = "sxibg" + buildGroupInfo.id;

			helper.getHost(hostname, "cvdefault").setHostAgentPort(buildGroupInfo.basePort + 9);
			helper.getHost(hostname, "cvdefault").setPortRange(portRange);

			// Add slices instance to this host
			int nameIndex = buildGroupIndex;
			// The slices instance name sxii plus the index is the one addSearchTargets writes into
			// each target's slices, so search reaches this group's data.
			helper.addSlicesInstance(hostname, "cvdefault", buildgroupName, "sxii" + Integer.toString(nameIndex),
					"mmap_mlock", true);
			// The consolidation server gets instance and config name sxiconsolidation plus the
			// index, on sdcPort and the next port up, e.g. 10052 and 10053.
			helper.addBuildGroupIndexing(hostname, "cvdefault", buildgroupName, buildGroupInfo.papiPort,
					buildGroupInfo.nslices);

			// consolidation
			helper.addConsolidationServer(hostname, "cvdefault", "sxiconsolidation" + Integer.toString(nameIndex),
					"sxiconsolidation" + Integer.toString(nameIndex), buildGroupInfo.sdcPort,
					buildGroupInfo.sdcPort + 1, false);

			// A host gets a single converter, named c plus the index of the first group placed on
			// it.
			if (!helper.hasConverter(hostname, "cvdefault")) {
				helper.addRole(hostname, "cvdefault", "Converter",
						new String[] { "instance", "c" + Integer.toString(nameIndex) });
			}

			addCommonRoles(helper, hostname, buildGroupInfo.searchPort, "" + buildGroupIndex);

			// Each call fetches its live list from a manager, edits it and sets it back, so the
			// second group's pass builds on what the first wrote. Calls given "" write one shared,
			// unsuffixed object per kind, which each pass replaces. Order matters where calls
			// depend on each other: addDictionaryOption follows addDictionaryConfig, and
			// setIndexRuntimeConfig comes last.
			try {
				// search settings
				addSearchTargets(cloud, "" + buildGroupIndex);
				addSearchLogics(cloud, "");

				addDataModel(cloud, "");
				addBuildGroups(cloud, "" + buildGroupIndex);
				addConsolidation(cloud, "" + buildGroupIndex);
				addConnectors(cloud, "" + buildGroupIndex);

				addAnalysis(cloud, "");

				addLinguistics(cloud, "");
				addDictionaryConfig(cloud, "");
				addIndexingConfig(cloud, "");
				addIndexSchema(cloud, "");
				addSearchAPI(cloud, "" + buildGroupIndex);

				// copy scheduling/full compact jobs from xml file
				addScheduledFullCompact(cloud, "" + buildGroupIndex);
				addConvertOption(cloud);
				addReportingOption(cloud);
				addDictionaryOption(cloud);
				setIndexRuntimeConfig(cloud);
			} catch (Exception e) {
				// An exception in any step skips the rest of this group's server settings, but the
				// loop continues and the deployment config is still written below.
				System.out.println("Exception porting .xml files to schema in CloudView" + e);
			}

			buildGroupIndex++;

		}

		// Sent once with every group's roles in it, after all server-side lists for each group are
		// set.
		SetDeploymentConfig setDC = new SetDeploymentConfig();
		setDC.setDeploymentConfig(deploymentConfig);
		cloud.getMAMIManagers().getMercuryDeploymentManager().setDeploymentConfig(setDC);

		CloudviewDeploymentInternalConfig cloudviewDeploymentInternalConfig = cloud.getMAMIManagers()
				.getDeploymentManager().getCloudviewDeploymentInternalConfig();

		// Declared outside the loop, so it is shared across every gateway entry; both of its
		// branches write the same value.
		boolean xmx = true;
		List<ProcessInternalConfig> processInternalConfigs = cloudviewDeploymentInternalConfig
				.getProcessInternalConfig();
		for (ProcessInternalConfig processInternalConfig : processInternalConfigs) {
			if ("gateway".equals(processInternalConfig.getName())) {
				// gateway server jvm args
				ProcessInternalConfig.Args args = processInternalConfig.getArgs();
				ProcessInternalConfig.Args newArgs = new ProcessInternalConfig.Args();
				List<StringValue> nargs = new ArrayList<StringValue>();
				// Keeps argument order, drops every -Xms and turns every -Xmx into -Xmx6144m, e.g.
				// -Xms1g -Xmx2g -server becomes -Xmx6144m -server.
				for (String arg : args.asList()) {
					if (arg.startsWith("-Xmx")) {
						if (xmx) {
							nargs.add(new StringValue("-Xmx6144m"));
							xmx = false;
						} else {
							nargs.add(new StringValue("-Xmx6144m"));
						}
					} else if (arg.startsWith("-Xms")) {
						// drop -Xms
					} else {
						nargs.add(new StringValue(arg));
					}
				}
				newArgs.setStringValue(nargs);
				processInternalConfig.setArgs(newArgs);
			} else if ("indexingserver-.*".equalsIgnoreCase(processInternalConfig.getName())) {
				// indexing server timeout settings
				ProcessInternalConfig.Params params = processInternalConfig.getParams();
				// The process name is compared with indexingserver-.* as plain text, ignoring
				// case, so only a process named exactly that takes this branch. startTimeout
				// 900000 is appended to its existing params, which are then set in a fresh Params
				// object.
				ProcessInternalConfig.Params newParams = new ProcessInternalConfig.Params();
				List<KeyValue> npl = params.getKeyValue();
				npl.add(new KeyValue("startTimeout", "900000"));

				newParams.setKeyValue(npl);
				processInternalConfig.setParams(newParams);
			} else if (processInternalConfig.getName() != null && processInternalConfig.getName().startsWith("convert")) {
				// core file size
				ProcessInternalConfig.EnvPrepend envPrepend = processInternalConfig.getEnvPrepend();
				ProcessInternalConfig.EnvAppend envAppend = processInternalConfig.getEnvAppend();
				// The env prepend list is replaced by one holding only CONVERTLOADDYNAMICMODULES
				// set to 1; entries it held before are dropped.
				List<KeyValue> npl = new ArrayList<KeyValue>();

				npl.add(new KeyValue("CONVERTLOADDYNAMICMODULES", "1"));
				envPrepend.setKeyValue(npl);

				ProcessInternalConfig.Args args = processInternalConfig.getArgs();
				ProcessInternalConfig.Args newArgs = new ProcessInternalConfig.Args();
				List<StringValue> nargs = new ArrayList<StringValue>();
				for (String arg : args.asList()) {
					nargs.add(new StringValue(arg));
				}
				// The core limit flag is appended after all existing args, which are copied
				// unchanged.
				nargs.add(new StringValue("-Dulimit.core=0"));
				newArgs.setStringValue(nargs);
				processInternalConfig.setArgs(newArgs);
			} else if (processInternalConfig.getName() != null && processInternalConfig.getName().startsWith("consolidationserver")) {
				// set heap size and disable ClassTailor bytecode optimization
				ProcessInternalConfig.Args args = processInternalConfig.getArgs();
				// Consolidation servers get every -Xmx replaced by -Xmx4096m, other args kept in
				// order, and the ClassTailor flag appended at the end.
				ProcessInternalConfig.Args newArgs = new ProcessInternalConfig.Args();
				List<StringValue> nargs = new ArrayList<StringValue>();
				for (String arg : args.asList()) {
					if (arg.startsWith("-Xmx")) {
						nargs.add(new StringValue("-Xmx4096m"));
					} else {
						nargs.add(new StringValue(arg));
					}
				}
				nargs.add(new StringValue("-Dcom.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize=true"));
				newArgs.setStringValue(nargs);
				processInternalConfig.setArgs(newArgs);

			}
		}
		// Search keeps at least 3 runners when idle; this is set on the same internal config
		// object written back below.
		cloudviewDeploymentInternalConfig.searchInternalParameters.setRunnerKeepAtLeastWhenIdle(3);
		SetCloudviewDeploymentInternalConfig setCloudviewDeploymentInternalConfig = new SetCloudviewDeploymentInternalConfig();
		setCloudviewDeploymentInternalConfig.setCloudviewDeploymentInternalConfig(cloudviewDeploymentInternalConfig);
		cloud.getMAMIManagers().getDeploymentManager()
				.setCloudviewDeploymentInternalConfig(setCloudviewDeploymentInternalConfig);

	}

	/**
	 * Replaces the commit and aggregation trigger lists of one consolidation config with fixed
	 * policies; each list is cleared first, so the two calls do not depend on each other.
	 */
	private void setConsolidationBoxBuildPolicy(ConsolidationConfig consolidationConfig) {
		// Setup consolidation box commit trigger build policy
		setConsolidationBoxCommitTriggerBuildPolicy(consolidationConfig);

		// Setup consolidation box aggregation trigger build policy
		setConsolidationBoxAggregationTriggerBuildPolicy(consolidationConfig);
	}

	/**
	 * Clears the commit trigger conditions and adds four: inactivity of 5 s with 1 task, 50000
	 * tasks, a size of 1024 MB, and a period of 300 s.
	 */
	private void setConsolidationBoxCommitTriggerBuildPolicy(ConsolidationConfig consolidationConfig) {
		// Construct default values
		long INACTIVITY_TIME_DEFAULT_VALUE_IN_S = 5;
		int NUMBER_OF_TASKS_DEFAULT_VALUE = 50000;
		int NUMBER_OF_TASKS_GROUP_DEFAULT_VALUE = 1;
		// Math.max of 512 and 1024 is always 1024, so the size condition is 1024 MB.
		int MAX_SIZE_DEFAULT_VALUE_IN_MB = Math.max(512, 1024);
		long DELAY_DEFAULT_VALUE_IN_S = 300;

		ConsolidationConfig.CommitTriggerConditions commitTriggerConditions = consolidationConfig
				.getCommitTriggerConditions();
		List<CommitTriggerCondition> conditions = commitTriggerConditions.getCommitTriggerCondition();
		// Clearing the live list drops the conditions loaded from Consolidation.xml before the
		// fixed ones are added.
		conditions.clear();

		// With the following rules :
		// 1. inactivityTime: 5s, or nbTasks: 50K, or
		// 2. sizeBasedCommit InMB: 1024
		InactivityCommitTriggerCondition inactivityCommitTriggerCondition = new InactivityCommitTriggerCondition();
		inactivityCommitTriggerCondition.setInactivityTimeS(INACTIVITY_TIME_DEFAULT_VALUE_IN_S);
		inactivityCommitTriggerCondition.setNumberOfTasks(NUMBER_OF_TASKS_GROUP_DEFAULT_VALUE);
		conditions.add(inactivityCommitTriggerCondition);

		NumberOfTasksBasedCommitTriggerCondition numberOfTasksBasedCommitTriggerCondition = new NumberOfTasksBasedCommitTriggerCondition();
		numberOfTasksBasedCommitTriggerCondition.setNbTasks(NUMBER_OF_TASKS_DEFAULT_VALUE);
		conditions.add(numberOfTasksBasedCommitTriggerCondition);

		SizeBasedCommitTriggerCondition sizeBasedCommitTriggerCondition = new SizeBasedCommitTriggerCondition();
		sizeBasedCommitTriggerCondition.setMaxSizeMB(MAX_SIZE_DEFAULT_VALUE_IN_MB);
		conditions.add(sizeBasedCommitTriggerCondition);

		// With the following rule:
		// 3. commitPeriodicity: 300s
		PeriodicCommitTriggerCondition periodicCommitTriggerCondition = new PeriodicCommitTriggerCondition();
		periodicCommitTriggerCondition.setDelayS(DELAY_DEFAULT_VALUE_IN_S);
		conditions.add(periodicCommitTriggerCondition);
	}

	/**
	 * Clears the aggregation trigger conditions and adds, in order, a 30 s period, 50000 tasks,
	 * and inactivity of 5 s with 1 task. The inactivity object is created early but configured and
	 * added last.
	 */
	private void setConsolidationBoxAggregationTriggerBuildPolicy(ConsolidationConfig consolidationConfig) {
		// Construct default values
		long INACTIVITY_TIME_DEFAULT_VALUE_IN_S = 5; // 5sec
		long DELAY_DEFAULT_VALUE_IN_S = 30; // 30 sec
		int NUMBER_OF_TASKS_DEFAULT_VALUE = 50000;
		int NUMBER_OF_TASKS_GROUP_DEFAULT_VALUE = 1;

		ConsolidationConfig.AggregationTriggerConditions aggregationTriggerConditions = consolidationConfig
				.getAggregationTriggerConditions();

		List<CommitTriggerCondition> conditions = aggregationTriggerConditions.getCommitTriggerCondition();
		conditions.clear();

		PeriodicCommitTriggerCondition periodicCommitTriggerCondition = new PeriodicCommitTriggerCondition();
		periodicCommitTriggerCondition.setDelayS(DELAY_DEFAULT_VALUE_IN_S);
		conditions.add(periodicCommitTriggerCondition);

		InactivityCommitTriggerCondition inactivityCommitTriggerCondition = new InactivityCommitTriggerCondition();
		NumberOfTasksBasedCommitTriggerCondition numberOfTasksBasedCommitTriggerCondition = new NumberOfTasksBasedCommitTriggerCondition();
		numberOfTasksBasedCommitTriggerCondition.setNbTasks(NUMBER_OF_TASKS_DEFAULT_VALUE);
		conditions.add(numberOfTasksBasedCommitTriggerCondition);

		inactivityCommitTriggerCondition.setInactivityTimeS(INACTIVITY_TIME_DEFAULT_VALUE_IN_S);
		inactivityCommitTriggerCondition.setNumberOfTasks(NUMBER_OF_TASKS_GROUP_DEFAULT_VALUE);
		conditions.add(inactivityCommitTriggerCondition);
	}

	private void setIndexRuntimeConfig(MAMIClient cloud) throws Exception {
		IndexingManager indexingManager = cloud.getMAMIManagers().getIndexingManager();
		IndexRuntimeConfigList indexRuntimeConfigList = indexingManager.getIndexRuntimeConfigList();
		IndexRuntimeConfig systemIOConfigRuntimeConfig = indexRuntimeConfigList
				.getIndexRuntimeConfigByName("system_io_caching");
		// Without a runtime config named system_io_caching the method returns and writes nothing.
		if (systemIOConfigRuntimeConfig == null) {
			return;
		}

		// Set runtime default mlock settings
		List<FieldRuntimeConfig> fieldRuntimeConfigs = systemIOConfigRuntimeConfig.getFieldRuntimeConfig();
		// Lists the two fields that must end with a config; names found in the existing entries
		// are removed, and the ones left are created below.
		List<String> wildCardFields = new ArrayList<>();
		wildCardFields.add("text");
		wildCardFields.add("textbw");
		// modify existing wild card runtime configs
		fieldRuntimeConfigs.forEach(
				fc -> Optional.ofNullable(fc.getName()).ifPresent(name -> setOrUpdateDefaultWildCardFieldRunTimeConfig(
						name, fc).ifPresent(r -> wildCardFields.remove(r.getName()))));

		// create wildcard configs for non-existing fields
		wildCardFields.forEach(defaultWildCardField -> setOrUpdateDefaultWildCardFieldRunTimeConfig(
				defaultWildCardField, new FieldRuntimeConfig()).ifPresent(r -> fieldRuntimeConfigs.add(r)));

		// The created configs for text or textbw go into the same field list, so the set call
		// carries both the updated and the new entries; the first pass sets mmap and mlock on
		// every named entry, not only these two. With existing entries title and text, both get
		// mmap and mlock and text gets preload off, then a new textbw entry with preload on is
		// appended.
		SetIndexRuntimeConfigList setIndexRuntimeConfigList = new SetIndexRuntimeConfigList();
		setIndexRuntimeConfigList.setIndexRuntimeConfigList(indexRuntimeConfigList);
		indexingManager.setIndexRuntimeConfigList(setIndexRuntimeConfigList);
	}

	/**
	 * Sets the field name, MMAP dict type and type, and mlock on r, creating r when null, then
	 * returns it only for text and textbw. Any other name gets the same mmap and mlock settings
	 * but an empty result, so callers add or track only those two. A null field returns empty
	 * without touching r.
	 */
	private Optional<FieldRuntimeConfig> setOrUpdateDefaultWildCardFieldRunTimeConfig(String field,
			FieldRuntimeConfig r) {
		Optional<FieldRuntimeConfig> returnFieldConfig = Optional.empty();
		if (field == null) { // no-op
			return returnFieldConfig;
		}

		if (r == null) { // create default
			r = new FieldRuntimeConfig();
		}
		r.setName(field);

		// mlock runtime configuration
		r.setDictType(FieldRuntimeConfig.DictType.MMAP);
		r.setType(FieldRuntimeConfig.Type.MMAP);
		r.setMlock(Boolean.TRUE);

		// text is left unpreloaded and textbw preloaded; the other settings above are the same for
		// both.
		switch (field) {
		case "text":
			r.setPreload(false);
			returnFieldConfig = Optional.of(r);
			break;
		case "textbw":
			r.setPreload(true);
			returnFieldConfig = Optional.of(r);

			break;
		default:
			// no-op
		}

		return returnFieldConfig;
	}

	/**
	 * Expects a hostname, analyzer count, slice count and base port for the first group, then
	 * optionally the same four for a second. More than four but fewer than eight arguments throws
	 * ArrayIndexOutOfBoundsException, and a non-numeric count or port throws
	 * NumberFormatException.
	 */
	public static void main(String[] args) {
		List<BuildGroupDescription> buildGroupInfoList = new ArrayList<>();
		// parse arguments
		int i = 0;
		BuildGroupDescription buildGroupInfo = new BuildGroupDescription();
		buildGroupInfo.hostname = args[i++];
		buildGroupInfo.id = "0";
		buildGroupInfo.nbAnalyzers = Integer.valueOf(args[i++]);
		buildGroupInfo.nslices = Integer.valueOf(args[i++]);
		buildGroupInfo.basePort = Integer.valueOf(args[i++]);
		// Ports are fixed offsets from the base port: with 10000, the push API is on 10003,
		// consolidation on 10052 and search on 10010.
		buildGroupInfo.papiPort = buildGroupInfo.basePort + 3;
		buildGroupInfo.sdcPort = buildGroupInfo.basePort + 52;
		buildGroupInfo.searchPort = buildGroupInfo.basePort + 10;

		buildGroupInfoList.add(buildGroupInfo);

		// Any fifth argument makes the second group's four values required.
		if (args.length > 4) {
			BuildGroupDescription buildGroupInfo2 = new BuildGroupDescription();
			buildGroupInfo2.hostname = args[i++];
			buildGroupInfo2.id = "1";

			buildGroupInfo2.nbAnalyzers = Integer.valueOf(args[i++]);
			buildGroupInfo2.nslices = Integer.valueOf(args[i++]);
			buildGroupInfo2.basePort = Integer.valueOf(args[i++]);
			buildGroupInfo2.papiPort = buildGroupInfo2.basePort + 3;
			buildGroupInfo2.sdcPort = buildGroupInfo2.basePort + 52;
			buildGroupInfo2.searchPort = buildGroupInfo2.basePort + 10;

			buildGroupInfoList.add(buildGroupInfo2);

		}

		DeploymentOptionsHandler deploymentOptionsHandler = new DeploymentOptionsHandler();
		System.out.println("Creating MAMI client");
		// The MAMI endpoint is the first group's host at its base port plus 11, e.g. a base port
		// of 10000 gives port 10011.
		int port = Integer.valueOf(args[3]) + 11;
		MAMIClient client = MAMIClientFactory.build("http://" + args[0] + ":" + port);
		System.out.println("Working ...http://" + args[0] + ":" + port);
		deploymentOptionsHandler.setHADeployment(client, buildGroupInfoList);
		System.out.println("Done");

	}

}
