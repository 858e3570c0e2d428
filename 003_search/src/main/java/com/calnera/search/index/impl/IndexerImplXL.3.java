package com.calnera.search.index.impl;

import com.exalead.cloudview.mami.client.MAMIClient;
import com.exalead.dictionary.v10.BuildDictionary;
import com.exalead.dictionary.v10.DictionaryConfigList;
import com.exalead.dictionary.v10.SetDictionaryConfigList;
import com.exalead.linguistic.v10.LinguisticConfig;
import com.exalead.linguistic.v10.SetLinguisticConfig;
import com.exalead.linguistic.v10.StandardTokenizer;
import com.exalead.linguistic.v10.StandardTokenizerOverride;
import com.exalead.linguistic.v10.TokenizationConfig;
import com.exalead.linguistic.v10.Tokenizer;
import com.exalead.mercury.mami.consolidation.v10.AdvancedAggregationConfig;
import com.exalead.mercury.mami.consolidation.v10.AdvancedConfig;
import com.exalead.mercury.mami.consolidation.v10.ConsolidationConfig;
import com.exalead.mercury.mami.consolidation.v10.ConsolidationConfigList;
import com.exalead.mercury.mami.consolidation.v10.SetConsolidationConfigList;
import com.exalead.mercury.mami.deploy.v10.CloudviewDeploymentInternalConfig;
import com.exalead.mercury.mami.deploy.v10.SetCloudviewDeploymentInternalConfig;
import com.exalead.mercury.mami.indexing.v10.AutomaticAnalysisPolicy;
import com.exalead.mercury.mami.indexing.v10.InactivityCommitTriggerCondition;
import com.exalead.mercury.mami.indexing.v10.IndexingConfig;
import com.exalead.mercury.mami.indexing.v10.IndexingConfigList;
import com.exalead.mercury.mami.indexing.v10.NumberOfTasksBasedCommitTriggerCondition;
import com.exalead.mercury.mami.indexing.v10.PeriodicCommitTriggerCondition;
import com.exalead.mercury.mami.indexing.v10.SetIndexingConfigList;
import com.exalead.mercury.mami.indexing.v10.SizeBasedCommitTriggerCondition;
import com.exalead.mercury.mami.linguistic.service.LinguisticManager;
import com.exalead.mercury.mami.search.v20.Command;
import com.exalead.mercury.mami.search.v20.SearchAPIConfig;
import com.exalead.mercury.mami.search.v20.SearchAPIConfigList;
import com.exalead.mercury.mami.search.v20.SearchCommand;
import com.exalead.mercury.mami.search.v20.SetSearchAPIConfigList;
import com.calnera.search.Log;
import com.calnera.search.index.Indexer;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.Connection;

import exa.bee.StringValue;
import exa.bee.deploy.v10.ProcessInternalConfig;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IndexerImplXL implements Indexer 
{
	private String tenant;

	/* When more than one search API config exists, limits the maximum number of
	 * waiting queries of every search command to 1.
	 * @param Mami Client.
	 * @param Config 
	 */
	private void setupSearchAPITuning(MAMIClient mc, Config config) {
		SearchAPIConfigList searchAPIConfigList = mc.getMAMIManagers()
				.getSearchManager().getSearchAPIConfigList();

		List<SearchAPIConfig> searchAPIs = searchAPIConfigList
				.getSearchAPIConfig();
		if (searchAPIs.size() > 1) {
			for (SearchAPIConfig searchAPIConfig : searchAPIs) {
				List<Command> commands = searchAPIConfig.getCommand();
				for (Command command : commands) {
					if (command instanceof SearchCommand) {
						SearchCommand searchCommand = (SearchCommand) command;
						searchCommand.setMaxWaitingQueries(1);
					}
				}

			}
		}

		SetSearchAPIConfigList searchSet = new SetSearchAPIConfigList();
		searchSet.setSearchAPIConfigList(searchAPIConfigList);
		mc.getMAMIManagers().getSearchManager()
				.setSearchAPIConfigList(searchSet);
	}

	/**
	 * This function is used to tune the CloudView system. Based on the number of
	 * CloudView CPU(s) (capped), it updates the parallelism parameters such as
	 * indexing threads in the repository consolidation spec, and raises the
	 * JVM heap of the indexing and consolidation servers on large hosts.
	 */
    private void setupCVTuning(String userURL, MAMIClient mc, Config config) {

        // Adapt CloudView configuration depending on the number of CPU cores
        // available on the host
        int maxThreads;
        CVSpecs cpuAndMem = new CVSpecs();
        try {
            // Get Cloudview cpu/mem info.
            cpuAndMem = getCVThreadsMem(tenant, userURL, config);
            if (cpuAndMem.iCPU == 0 || cpuAndMem.lPhysRAM == 0) {
            	Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Unable to get cpu/mem info from CloudView server, skipping thread/memory adjustment");
                return;
            }
            // Use a third of the CloudView cpu count, at least 1 and at most 24 threads.
            maxThreads = Math.max(1, cpuAndMem.iCPU/3 < 24 ? cpuAndMem.iCPU/3 : 24);	// Cap it to 24 threads.
        } catch (Exception e1) {		// CloudView call(cfg url) failed.
        	Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Unable to get cpu/mem info from CloudView server(2), skipping thread/memory adjustment");
        	return;
		}

        ConsolidationConfigList cList = mc.getMAMIManagers().getConsolidationManager().getConsolidationConfigList();
        for(ConsolidationConfig cfg : cList.getConsolidationConfig()) {
        	if (!cfg.getName().startsWith("sxiconsolidation")) {
                continue;
            }
        	
        	cfg.setNbThreads(maxThreads);
            AdvancedConfig advConfig = cfg.getAdvancedConfig();
            if (advConfig == null) {
                advConfig = new AdvancedConfig().withAdvancedAggregationConfig(new AdvancedAggregationConfig());
            }
            AdvancedAggregationConfig aggregationConfig = advConfig.getAdvancedAggregationConfig();
            aggregationConfig.setImpactQueueSize(maxThreads * 2);
            aggregationConfig.setAggregationQueueSize(maxThreads * 2);
            aggregationConfig.setForwardQueueSize(maxThreads * 200);
            final int maxBatchSize = (1 << 20) * 8;
            aggregationConfig.setVertexCacheSize(maxBatchSize);
            aggregationConfig.setAggregatedVerticesCacheSize(maxBatchSize);
            aggregationConfig.setLogCountImpactedVertices(250);
            aggregationConfig.setMetaCountLogThreshold(250);
            cfg.setAdvancedConfig(advConfig);

            setConsolidationBoxBuildPolicy(cfg);
        }

        SetConsolidationConfigList cSet = new SetConsolidationConfigList();
        cSet.setConsolidationConfigList(cList);
        mc.getMAMIManagers().getConsolidationManager().setConsolidationConfigList(cSet);

        IndexingConfigList iList = mc.getMAMIManagers().getIndexingManager().getIndexingConfigList();
        for(IndexingConfig cfg : iList.getIndexingConfig()) {
        	if (!cfg.getName().startsWith("sxiic")) {
                continue;
            }
        	
        	AutomaticAnalysisPolicy policy = new AutomaticAnalysisPolicy();
            int maxRAMConsumptionMB = 1024;
            policy.setMaxRAMConsumptionMB(maxRAMConsumptionMB);
            policy.setNbThreads(maxThreads);
            cfg.setAnalysisPolicy(policy);

        }
        SetIndexingConfigList iSet = new SetIndexingConfigList();
        iSet.setIndexingConfigList(iList);
        mc.getMAMIManagers().getIndexingManager().setIndexingConfigList(iSet);
        
        // Increase maximum heap memory for indexing and consolidation servers
        // when more than 12 threads are used.
        if (maxThreads > 12 && cpuAndMem.lPhysRAM > 0)
        	setHigherIndexingJVMOption(mc);
    }

    private void setConsolidationBoxBuildPolicy(ConsolidationConfig cfg) {
        setConsolidationBoxCommitTriggerBuildPolicy(cfg);
        setConsolidationBoxAggregationTriggerBuildPolicy(cfg);
    }

    private void setConsolidationBoxCommitTriggerBuildPolicy(ConsolidationConfig cfg) {
        List cc = cfg.getCommitTriggerConditions().getCommitTriggerCondition();
        cc.clear();

        InactivityCommitTriggerCondition inactivity = new InactivityCommitTriggerCondition();
        inactivity.setInactivityTimeS(5);
        inactivity.setNumberOfTasks(1);
        cc.add(inactivity);

        NumberOfTasksBasedCommitTriggerCondition taskCond = new NumberOfTasksBasedCommitTriggerCondition();
        taskCond.setNbTasks(50000);
        cc.add(taskCond);

        SizeBasedCommitTriggerCondition sizeCond = new SizeBasedCommitTriggerCondition();
        sizeCond.setMaxSizeMB(Math.max(512, 1024));
        cc.add(sizeCond);

        PeriodicCommitTriggerCondition periodCond = new PeriodicCommitTriggerCondition();
        periodCond.setDelayS(240);
        cc.add(periodCond);
    }

    private void setConsolidationBoxAggregationTriggerBuildPolicy(ConsolidationConfig cfg) {
        List cc = cfg.getAggregationTriggerConditions().getCommitTriggerCondition();
        cc.clear();

        PeriodicCommitTriggerCondition periodCond = new PeriodicCommitTriggerCondition();
        periodCond.setDelayS(30);
        cc.add(periodCond);

        NumberOfTasksBasedCommitTriggerCondition taskCond = new NumberOfTasksBasedCommitTriggerCondition();
        taskCond.setNbTasks(50000);
        cc.add(taskCond);

        InactivityCommitTriggerCondition inactivity = new InactivityCommitTriggerCondition();
        inactivity.setInactivityTimeS(5);
        inactivity.setNumberOfTasks(1);
        cc.add(inactivity);
    }

    private static void setHigherIndexingJVMOption(MAMIClient mc) {
    	CloudviewDeploymentInternalConfig cc = mc.getMAMIManagers().getDeploymentManager().getCloudviewDeploymentInternalConfig();

        for(ProcessInternalConfig pic : cc.processInternalConfig) {
            if ("indexingserver-.*".equalsIgnoreCase(pic.name)) {
            	ProcessInternalConfig.Args args = pic.getArgs();
            	ProcessInternalConfig.Args newArgs = new ProcessInternalConfig.Args();
            	List<StringValue> newArgsL = new ArrayList<StringValue>();
                List<String> l = args.asList();
                for(String s : l) {
                    if (s.startsWith("-Xmx")) {
                    	newArgsL.add(new StringValue("-Xmx4096m"));
                    } else
                        newArgsL.add(new StringValue(s));
                }
                newArgs.setStringValue(newArgsL);
                pic.setArgs(newArgs);
            }
            if ("consolidationserver-.*".equalsIgnoreCase(pic.name)) {
            	ProcessInternalConfig.Args args = pic.getArgs();
            	ProcessInternalConfig.Args newArgs = new ProcessInternalConfig.Args();
            	List<StringValue> newArgsL = new ArrayList<StringValue>();
                List<String> l = args.asList();
                for(String s : l) {
                    if (s.startsWith("-Xmx")) {
                    	newArgsL.add(new StringValue("-Xmx8192m"));
                    } else
                        newArgsL.add(new StringValue(s));
                }
                newArgs.setStringValue(newArgsL);
                pic.setArgs(newArgs);
            }

        }

        SetCloudviewDeploymentInternalConfig setcc = new SetCloudviewDeploymentInternalConfig();
        setcc.setCloudviewDeploymentInternalConfig(cc);
        mc.getMAMIManagers().getDeploymentManager().setCloudviewDeploymentInternalConfig(setcc);
    }

    /**
     * Holds the CloudView CPU count and Physical RAM size
     */
    public static final class CVSpecs {
    	public int iCPU = 0;
    	public long lPhysRAM = 0;
    }

    /**
     * Returns CPU count and RAM size of the CloudView platform.
     * Reads the "NBCPU", "TotalPhysicalMemory" and "MemTotal" entries of the host infos
     * of each search server; when the servers differ, the smaller value is kept.
     * 
     * @return CVSpecs holding the CPU count and physical RAM size
     * @throws Exception 
     */
    private static CVSpecs getCVThreadsMem(String tenant, String userURL, Config config) throws Exception {
        // Get the primary and secondary search server for the current pipeline.
    	Set<List<Connection>> haMappedConnectionsSet = config.getCrawlerConfig().getHAMappedConnections();
        List<Connection> searchServersList = new ArrayList<Connection>();
        for (List<Connection> connList : haMappedConnectionsSet) {
            if (searchServersList.isEmpty())
                for (Connection conn : connList) {
                	if (conn.getCfgIndexUrl().equals(userURL)) {
                		searchServersList.addAll(connList);
                		break;
                	}
                }
        }
        
        int oldiCPU = 0;
        long loldPhysRAM = 0;
        CVSpecs cvcpumem = new CVSpecs();
        for (Connection conn : searchServersList) {
        	int port = conn.getSearchPort() + 21;
        	String httpProtocol = "http";
        	if (conn.isHttps()) httpProtocol = "https";
            // First try search port + 21.
        	String response = XLIndexingUtils.httpGetContents(tenant, httpProtocol + "://" + conn.getHost() + ":" + port + "/hostagent/GetHostInfos");
            if (response == null || response.isEmpty()) {
                // Next try search port + 10.
            	port = conn.getSearchPort() + 10;
            	response = XLIndexingUtils.httpGetContents(tenant, httpProtocol + "://" + conn.getHost() + ":" + port + "/hostagent/GetHostInfos");
            }            
            
            Scanner kvreader = new Scanner(response);
            while (kvreader.hasNextLine())
            {
                String kvline = kvreader.nextLine();
                int idx = kvline.indexOf("NBCPU");
                if (idx != -1)
                { // Found key.
                    String cpuValue = kvline.substring((kvline.indexOf("=")+1));
                    int newiCPU = Integer.valueOf(cpuValue);
                    if (oldiCPU != 0 && oldiCPU != newiCPU) {
                    	cvcpumem.iCPU = (oldiCPU < newiCPU ? oldiCPU : newiCPU);
                    	Log.BLOGGER.warn(Log.getTenantMarker(tenant), "CPU core count on Primary and Secondary CloudView servers not equal: {} != {}", oldiCPU, newiCPU);
                    } else {
                    	cvcpumem.iCPU = newiCPU;
                    }
                    oldiCPU = newiCPU;	// Remember last one, if more than 1 computerhw pass.
                    continue;
                }
                idx = kvline.indexOf("TotalPhysicalMemory");
                if (idx != -1)
                {
                    long newPhysRAM = Long.valueOf((kvline.substring((kvline.indexOf(":")+1))).trim()).longValue();
                    if (loldPhysRAM != 0 && loldPhysRAM != newPhysRAM) {
                    	cvcpumem.lPhysRAM = (loldPhysRAM < newPhysRAM ? loldPhysRAM : newPhysRAM);
                    	Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Physical memory size on Primary and Secondary CloudView servers not equal: {} != {}", loldPhysRAM, newPhysRAM);
                    } else {
                    	cvcpumem.lPhysRAM = newPhysRAM;
                    }
                    loldPhysRAM = newPhysRAM;	// Remember last one, if more than 1 computerhw pass.
                    continue;
                }

                // MemTotal:         132117304 kB
                idx = kvline.indexOf("MemTotal");
                if (idx != -1)
                {
                    long tmpMem = Long.valueOf((kvline.substring((kvline.indexOf(":")+1), kvline.indexOf("kB"))).trim()).longValue();
                    // Initial conversion to bytes.
                    tmpMem *= 1024;
                    long newPhysRAM = tmpMem;
                    if (loldPhysRAM != 0 && loldPhysRAM != newPhysRAM) {
                    	cvcpumem.lPhysRAM = (loldPhysRAM < newPhysRAM ? loldPhysRAM : newPhysRAM);
                    	Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Physical memory size on Primary and Secondary CloudView servers not equal: {} != {}", loldPhysRAM, newPhysRAM);
                    } else {
                    	cvcpumem.lPhysRAM = newPhysRAM;
                    }
                    loldPhysRAM = newPhysRAM;	// Remember last one, if more than 1 computerhw pass.
                    continue;
                }
            }// while kvreader input.
            kvreader.close();
        }	// per computerhw.

        Log.OLOGGER.info(Log.getTenantMarker(tenant), "CloudView physical memory size: {}.  CloudView number CPU cores: {}.", cvcpumem.lPhysRAM, cvcpumem.iCPU);
        
        return cvcpumem;
    }    

    static String[] other_char_overrides = new String[] { "_" }; // chars overridden as punctuation in the default tokenizer
	private static final String META_HASH_NAME = "hashforassemblythumbnail";

    private void overrideTok0(String tenant, String userURL, MAMIClient mc) {
		try {
			LinguisticManager lingMgr = mc.getMAMIManagers().getLinguisticManager();
			LinguisticConfig linConfig = lingMgr.getLinguisticConfig();
			// Always use the 'tok0' tokenizer: drop pre-existing sxitok or sxitokspecial.
			linConfig.removeTokenizationConfigByName("sxitok");

			// Make the regular dict the default one instead of the keyword dict.
			DictionaryConfigList dicList = lingMgr
					.getDictionaryConfigList();
			dicList.setDefaultConfig("dict0");
			// The pre-existing 'sxidict' definition should be removed.
			dicList.removeDictionaryConfigByName("sxidict");
			lingMgr.buildDictionary(new BuildDictionary("dict0"));

			// Now we should remove the sxitokspecial def
			linConfig.removeTokenizationConfigByName("sxitokspecial");
			linConfig.removeTokenizationConfigByName("sxitok"); // just in case it was added again.

			TokenizationConfig cloudviewDefaultTok_config = linConfig
					.getTokenizationConfigByName("tok0");
			cloudviewDefaultTok_config.normalizerConfig
					.setUseNormalizationExceptions(false);

			cloudviewDefaultTok_config.formIndexingConfig.form = cloudviewDefaultTok_config.formIndexingConfig
					.getForm();

			// Update non-mid-token punct overrides of the StandardTokenizer
			for (Tokenizer tokenizer : cloudviewDefaultTok_config.tokenizer) {
				if (tokenizer instanceof StandardTokenizer) {
					StandardTokenizer standardTok = (StandardTokenizer) tokenizer;

					standardTok.getPatternOverrides()
							.getStandardTokenizerOverride().clear();// There are no patterns

					List<StandardTokenizerOverride> overrideL = standardTok
							.getCharOverrides().getStandardTokenizerOverride();

					overrideL.clear(); // start afresh. We are removing all
										// default behavior ("." etc)
					for (int i = 0; i < other_char_overrides.length; i++) {
						overrideL.add(i, new StandardTokenizerOverride());
						overrideL.get(i)
								.setToOverride(other_char_overrides[i]);
						overrideL.get(i).setType("punct");
					}
				}
			}

			SetLinguisticConfig linConfigParam = new SetLinguisticConfig();
			linConfigParam.setLinguisticConfig(linConfig);
			lingMgr.setLinguisticConfig(linConfigParam);

			// Apply the dictionary changes too.
			SetDictionaryConfigList setDctParam = new SetDictionaryConfigList();
			setDctParam.setDictionaryConfigList(dicList);
			lingMgr.setDictionaryConfigList(setDctParam);
			
		} catch (Exception e) {
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "On mami config url:{}, overrideTok0 exception!", userURL, e);
		}
	}

    /** {@inheritDoc} */
    @Override
    public String startIndexing(Context context, String args[]) throws MatrixException 
	{
		boolean idmidback;
		boolean withCrawl;
		boolean bwaitForCommitWhenCrawling;
		String timestamp = "";
        String CollectionName="";

		switch(args.length) {
			case 7:
			    // type  idxName	collection	idmidback	isCrawl	isWaitForCommit timestamp
			    long initdateFormatStart = System.currentTimeMillis();
				SimpleDateFormat dateFormat = IndexingUtils.initMxNormalDateFormat(context);
				long initDateFormatTime = System.currentTimeMillis() - initdateFormatStart;
				if(Log.OLOGGER.isTraceEnabled())
					 Log.BLOGGER.info(Log.getTenantMarker(tenant), "Start indexing with modified timestamp. Time taken to initDateFormat={}", initDateFormatTime);
				Date d=null;
				Date nowdate = new Date();
				try {
					   dateFormat.setLenient(false);
					   d = dateFormat.parse(args[6]);
					   if(d == null)
						   timestamp = dateFormat.format(nowdate);
					   else if(d.before(nowdate))
						   timestamp = dateFormat.format(d);
					   else
				   		    timestamp = dateFormat.format(nowdate);

				} catch (ParseException exception) {
				    String errorMessage = exception.getMessage() + "  Usage: " + dateFormat.toPattern();
					Log.OLOGGER.error(Log.getTenantMarker(tenant), errorMessage, exception);
				   throw new MatrixException(errorMessage);
				}
				if(Log.BLOGGER.isDebugEnabled())
				{
				     Log.BLOGGER.debug(Log.getTenantMarker(tenant), "IndexerImpleXL->startIndexing. Dates to compare: args[6]="+args[6]+" now="+nowdate);
				     Log.BLOGGER.debug(Log.getTenantMarker(tenant), "IndexerImpleXL->startIndexing. Date used for indexing="+timestamp);
				}
			case 6:
			   CollectionName = args[2];
				idmidback = Boolean.parseBoolean(args[3]);
				withCrawl = Boolean.parseBoolean(args[4]);
				bwaitForCommitWhenCrawling = Boolean.parseBoolean(args[5]);
				break;
			case 5:
				idmidback = Boolean.parseBoolean(args[2]);
				withCrawl = Boolean.parseBoolean(args[3]);
				bwaitForCommitWhenCrawling = Boolean.parseBoolean(args[4]);
				break;
			default:
                Log.OLOGGER.error(Log.getTenantMarker(tenant), "start searchindex: invalid number of arguments: {}", Arrays.toString(args));
				throw new MatrixException("Invalid number of arguments");
		}

        String indexName = args[1];
		return startIndexing(context, args[0].equalsIgnoreCase("full"), indexName, idmidback, withCrawl, bwaitForCommitWhenCrawling, CollectionName, timestamp);
	}

}
