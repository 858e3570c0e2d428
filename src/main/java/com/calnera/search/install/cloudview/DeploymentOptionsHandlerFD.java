/*
 * Tunes a running search server over its MAMI interface, given a URL holding the base port, an
 * install path and a mode. CloudviewURL derives the MAMI port as the base port plus 11.
 * buildMAMIClient probes that port and, if it is closed, runs the startup script once before
 * giving up. main then applies four edits in a fixed order: JVM heap arguments for processes,
 * analysis thread count, removal of a semantic rule processor, and search reporting publishers.
 * Each step reads its config from a manager, mutates that copy and sends it back in its own
 * request. An exception in any step skips the later ones and is reported only as an "Error:" line
 * on standard output.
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
import com.exalead.indexing.analysis.v10.AnalysisConfig;
import com.exalead.indexing.analysis.v10.AnalysisConfigList;
import com.exalead.indexing.analysis.v10.AnalysisPipeline;
import com.exalead.indexing.analysis.v10.SemanticProcessor;
import com.exalead.indexing.analysis.v10.SetAnalysisConfigList;
import com.exalead.mercury.mami.deploy.v10.CloudviewDeploymentInternalConfig;
import com.exalead.mercury.mami.deploy.v10.SetCloudviewDeploymentInternalConfig;
import com.exalead.mercury.mami.helper.v10.core.AnalysisConfigListHelper;
import com.exalead.mercury.mami.indexing.service.IndexingManager;
import com.exalead.mercury.mami.indexing.v10.AnalysisPolicy;
import com.exalead.mercury.mami.indexing.v10.AutomaticAnalysisPolicy;
import com.exalead.mercury.mami.indexing.v10.FixedThreadsAnalysisPolicy;
import com.exalead.mercury.mami.indexing.v10.IndexingConfig;
import com.exalead.mercury.mami.indexing.v10.IndexingConfigList;
import com.exalead.mercury.mami.indexing.v10.PerSliceAnalysisPolicy;
import com.exalead.mercury.mami.indexing.v10.SetIndexingConfigList;
import com.exalead.mercury.mami.master.service.MasterManager;

import exa.bee.StringValue;
import exa.bee.deploy.v10.ProcessInternalConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DeploymentOptionsHandlerFD {
	
    /**
     * Read and lowercased once when the class loads; startCV passes it to isWindows to choose
     * between the .bat and .sh script.
     */
    private static String OS = System.getProperty("os.name")
            .toLowerCase();
	/**
	 * Pipeline and data model names that removeRuleFromAnalysis looks up to find the rules
	 * processor.
	 */
	private static final String ANALYSIS_PIPELINE = "sxiap";

	private static final String DATA_MODEL = "sximodel";

	/**
	 * Rewrites process arguments in the deployment internal config and sends the whole config,
	 * including untouched entries, back in one request. Process names are matched with
	 * equalsIgnoreCase against literal text, so "index6.*" matches only a process whose name is
	 * exactly those characters, and the asterisk is not a wildcard.
	 */
	private static void setIndex6Option(MAMIClient client, String fconvermode) {
		CloudviewDeploymentInternalConfig oinf = client.getMAMIManagers()
				.getDeploymentManager().getCloudviewDeploymentInternalConfig();
		List<ProcessInternalConfig> list = oinf.processInternalConfig;
		for (ProcessInternalConfig pit : list) {
			if ("index6.*".equalsIgnoreCase(pit.name)) {
				// set heap sizes to 1024m
				ProcessInternalConfig.Args args = pit.getArgs();
				// A new Args object is filled in the original argument order, and heap flags are
				// swapped in place. For example, [-Xms256m, -Xmx2g, -Dx] becomes [-Xms1024m,
				// -Xmx1024m, -Dx].
				ProcessInternalConfig.Args nargs = new ProcessInternalConfig.Args();
				List<String> sargs = args.asList();
				List<StringValue> nsargs = new ArrayList<StringValue>();
				for (int i = 0; i < sargs.size(); i++) {
					String s_arg = sargs.get(i);
					// The test is startsWith, so every argument beginning with -Xmx or -Xms is
					// replaced, not only the first one.
					if (s_arg.startsWith("-Xmx")) {
						nsargs.add(new StringValue("-Xmx1024m"));
					} else if (s_arg.startsWith("-Xms")) {
						nsargs.add(new StringValue("-Xms1024m"));
					} else {
						nsargs.add(new StringValue(s_arg));
					}
				}
				nargs.setStringValue(nsargs);
				pit.setArgs(nargs);
			} else if ("gateway".equalsIgnoreCase(pit.name)) {
				// set max heap to 6144m and drop the initial heap setting
				ProcessInternalConfig.Args args = pit.getArgs();
				ProcessInternalConfig.Args nargs = new ProcessInternalConfig.Args();
				List<String> sargs = args.asList();
				List<StringValue> nsargs = new ArrayList<StringValue>();
				for (int i = 0; i < sargs.size(); i++) {
					String s_arg = sargs.get(i);
					// Modes "0" and "1" both produce -Xmx6144m. With any other mode the -Xmx
					// argument is dropped like -Xms and no maximum heap flag remains.
					if (s_arg.startsWith("-Xmx")) {
						if ("0".equalsIgnoreCase(fconvermode)) {
							nsargs.add(new StringValue("-Xmx6144m"));
						}else if ("1".equalsIgnoreCase(fconvermode)) {
							nsargs.add(new StringValue("-Xmx6144m"));
						}
					} else if (s_arg.startsWith("-Xms")) {
						// dropped
					} else {
						nsargs.add(new StringValue(s_arg));
					}
				}
				nargs.setStringValue(nsargs);
				pit.setArgs(nargs);
			} else if ("convert.*".equalsIgnoreCase(pit.name)) {
				pit.setEnvAppend(pit.getEnvAppend());
			}
		}
		SetCloudviewDeploymentInternalConfig rs = new SetCloudviewDeploymentInternalConfig();
		rs.setCloudviewDeploymentInternalConfig(oinf);
		client.getMAMIManagers().getDeploymentManager()
				.setCloudviewDeploymentInternalConfig(rs);
	}
	
    public static boolean isWindows(String os) {

        // The test is a substring test on the lowercased name, so "windows 10" gives true and a
        // null name gives false.
        return (os != null && os.indexOf("win") >= 0);

    }
    
    /**
     * Runs the startup script under code/command, waits for it to finish, and treats only exit
     * code 0 as success. It returns false for an empty path, a launch or IO error, an interruption
     * or a nonzero exit code. buildMAMIClient ignores the result and decides by probing the port
     * again.
     */
    private static boolean startCV(String baseFolder) {
        
        if (baseFolder == null || baseFolder.isEmpty()) {
            System.out.println("Empty install path");
            return false;
        }
        String startCmd = baseFolder + "/code/command/startXLAdvancedSearchServer." 
                                    + (isWindows(OS) ? "bat" : "sh");
        System.out.println("Start CV: " + startCmd);
        
        Process process = null;
        try {
            // Passing the script path as a one-element array keeps spaces in baseFolder inside the
            // single command path.
            process = Runtime.getRuntime().exec(new String[] { startCmd });
            process.waitFor();
        }
        catch (InterruptedException | IOException intex) {
            System.out.println("Start CV failed " + intex.getMessage());
            return false;
        }
        int rc = process.exitValue();
        if (rc != 0) {
            System.out.println("Start CV failed, RC: " + rc);
            return false;
        }
        try {
            // A short pause after the script returns and before the caller's second liveness
            // probe.
            Thread.sleep(1000);
        }
        catch (InterruptedException ex) {
            System.out.println("Start CV failed " + ex.getMessage());
            return false;
        }
        return true;
    }
    
    private static final class CloudviewURL {
        
        final URL cvFullURL;
        final URL mamiURL;
        
		final String host;
        final int basePort;
        final int mamiPort;
        
        CloudviewURL(String urlStr) throws MalformedURLException {
            if (urlStr == null || urlStr.isEmpty()) {
                System.out.println("Empty CV URL");
                throw new MalformedURLException("Empty CV URL");
            }
            System.out.println("CV URL: " + urlStr);
            try {
                cvFullURL = new URL(urlStr);
                basePort = cvFullURL.getPort();
                mamiPort = basePort + 11;
                host = cvFullURL.getHost();
                String mamiUrlStr = cvFullURL.getProtocol() + "://" + host + ":" + mamiPort;
                mamiURL = new URL(mamiUrlStr);
            }
            catch (MalformedURLException ex) {
                System.out.println("Invalid CV URL: " + ex.getMessage());
                // The rethrown exception carries no detail; the original message goes only to the
                // line printed above it.
                throw new MalformedURLException("Invalid CV URL: ");
            }
        }
    }
    
    /**
     * Returns true only if a TCP connection to the MAMI port succeeds within 1000 ms. This shows
     * that the port accepts connections, not that the service answers requests. The socket is
     * closed by try-with-resources.
     */
    private static boolean isAlive(CloudviewURL cv) {
        try (Socket socket = new Socket()){
            socket.connect(new InetSocketAddress(cv.host, cv.mamiPort), 1000);
            return true;
        } catch (IOException ex) {
            System.out.println("CV seems down, " + ex.getMessage());
            return false;
        }
    }
    
    /**
     * Copies the analysis thread count of ic0_standard into sxiic when both configs exist. The
     * copy also works across policy types; for example, a fixed-threads policy of 8 sets an
     * automatic sxiic policy to 8. If either config is missing, nothing is written.
     */
    private static void updateIndexingConfig(MAMIClient client) throws Exception {
        
        IndexingManager indexingManager = client.getMAMIManagers().getIndexingManager();
        IndexingConfigList indexingConfigList = indexingManager.getIndexingConfigList();
        IndexingConfig ic0 = indexingConfigList.getIndexingConfigByName("ic0_standard");
        IndexingConfig sxiic = indexingConfigList.getIndexingConfigByName("sxiic");
        if (ic0 == null || sxiic == null) {
            return;
        }
        
        AnalysisPolicy ic0AnaPolicy = ic0.getAnalysisPolicy();
        // The value stays -1 when the policy is null or of another type. The nbThr > 0 guards
        // below then skip the copy, and they skip a count of zero too, but the list is still
        // written back.
        int nbThr = -1;
        if (ic0AnaPolicy != null && ic0AnaPolicy instanceof AutomaticAnalysisPolicy) {
            nbThr = ((AutomaticAnalysisPolicy)ic0AnaPolicy).getNbThreads();
        }
        else if (ic0AnaPolicy != null && ic0AnaPolicy instanceof FixedThreadsAnalysisPolicy) {
            nbThr = ((FixedThreadsAnalysisPolicy)ic0AnaPolicy).getNbThreads();
        }
        else if (ic0AnaPolicy != null && ic0AnaPolicy instanceof PerSliceAnalysisPolicy) {
            nbThr = ((PerSliceAnalysisPolicy)ic0AnaPolicy).getNbThreads();
        }
        System.out.println("ic0_standard -> nbThreads=" + nbThr + ". Copy to to sxiic ...");
        
        AnalysisPolicy sxiicAnaPolicy = sxiic.getAnalysisPolicy();
        if (sxiicAnaPolicy != null && nbThr > 0 && sxiicAnaPolicy instanceof AutomaticAnalysisPolicy) {
            ((AutomaticAnalysisPolicy)sxiicAnaPolicy).setNbThreads(nbThr);
        }
        else if (sxiicAnaPolicy != null && nbThr > 0 && sxiicAnaPolicy instanceof FixedThreadsAnalysisPolicy) {
            ((FixedThreadsAnalysisPolicy)sxiicAnaPolicy).setNbThreads(nbThr);
        }
        else if (sxiicAnaPolicy != null && nbThr > 0 && sxiicAnaPolicy instanceof PerSliceAnalysisPolicy) {
            ((PerSliceAnalysisPolicy)sxiicAnaPolicy).setNbThreads(nbThr);
        }
        SetIndexingConfigList request = new SetIndexingConfigList().withIndexingConfigList(indexingConfigList);
        indexingManager.setIndexingConfigList(request);
    }
    
    /**
     * Removes the first semantic processor whose name is exactly "RulesMatcher.0", compared
     * case-sensitively, from the sximodel/sxiap pipeline. The config list is written back even
     * when the model, the pipeline or the processor is absent. The only exception is a null
     * processor list, which returns before the set call.
     */
    private static void removeRuleFromAnalysis(MAMIClient indexingClient) throws Exception {
    	
    	System.out.println("Remove RulesMatcher.0 from Analysis.xml");
    	
    	IndexingManager indexingMgr = indexingClient.getMAMIManagers().getIndexingManager();
    	AnalysisConfigList analysis = indexingMgr.getAnalysisConfigList();

    	SemanticProcessor rulematch = null;

    	AnalysisConfigListHelper helper = new AnalysisConfigListHelper(analysis);
    	System.out.println("using AnalysisConfigListHelper");
    	AnalysisConfig dm = helper.getAnalysisConfig(DATA_MODEL);

    	if (dm != null) {
    		AnalysisPipeline ap = dm.getAnalysisPipelineByName(ANALYSIS_PIPELINE);
    		if (ap != null) {
    			List<SemanticProcessor> semProcList = ap.getSemanticProcessor();
    			if (semProcList == null) { 
    				return;
    			}
    			System.out.println("SemanticProcessor size = " + semProcList.size());
    			for (SemanticProcessor sp: semProcList) {
    				String name = sp.getName();
    				System.out.println("SemanticProcessor name = " + name);
    				if (name.contentEquals("RulesMatcher.0")) {
    					System.out.println("Found RulesMatcher.0. break the loop.");
    					rulematch = sp;
    					break;
    				}
    			}

    			// Removing after the loop has ended keeps the list from being changed while the
    			// for-each iterator walks it.
    			if (rulematch != null) {
    				System.out.println("Remove RulesMatcher.0 from SemanticProcessor list...");
    				semProcList.remove(rulematch);
    			}
    		}
    	}

    	// SetConfig
    	System.out.println("Set AnalysisConfigList to IndexingManager...");
    	SetAnalysisConfigList setreq = new SetAnalysisConfigList().withAnalysisConfigList(analysis);
    	indexingMgr.setAnalysisConfigList(setreq);
    }
    
    /**
     * Sets every CSV publisher of the "search-reporting" reporter, up to the first store
     * publisher, to keep 14 files. It removes that store publisher and disables static search
     * reporting, then sends the whole reporting config back. If the reporter is absent, it returns
     * before any change and nothing is written.
     */
    private static void addReportingOption(MAMIClient mamiClient) {
        MasterManager masterM = mamiClient.getMAMIManagers().getMasterManager();
        ReportingConfig reportingConfig = masterM.getReportingConfig();
        ReporterConfig searchReportingconfig = reportingConfig.serviceReportingConfig.getReporterConfigByName("search-reporting");
        //modify: csvReportingPublisher keeps 14 files
        //delete store publisher
        if (searchReportingconfig == null) {
            return;
        }
        List<ReportingPublisher> reportPublisherList = searchReportingconfig.getReportingPublisher();
        for (ReportingPublisher publisher : reportPublisherList) {
            if (publisher instanceof CSVReportingPublisher) {
                CSVReportingPublisher csvPublisher = (CSVReportingPublisher) publisher;
                csvPublisher.maxFileToKeep = 14;
            }
            if (publisher instanceof ReportingStorePublisher) {
                searchReportingconfig.reportingPublisher.remove(publisher);
                // Leaving the loop right after the removal avoids iterating a list that was just
                // changed. Any CSV publishers after the removed entry are not visited.
                break;
            }
        }
        reportingConfig.getSearchStaticReportingConfig().setEnabled(false);
        
        SetReportingConfig request = new SetReportingConfig().withReportingConfig(reportingConfig);
        masterM.setReportingConfig(request);
    }
    
    /**
     * Returns a client for the MAMI URL, or null if the port is still closed after one start
     * attempt.
     */
    private static MAMIClient buildMAMIClient(CloudviewURL cvURL, String appPath) {
           String mamiURLStr = cvURL.mamiURL.toString();
           System.out.println("Creating MAMI client, " + mamiURLStr);
           int retry = 0;
           // try starting CloudView once if it is not reachable
           while ((retry++) < 1 && !isAlive(cvURL)) {
        	   startCV(appPath);
           }
           if (!isAlive(cvURL)) {
               return null;
           }
           return MAMIClientFactory.build(mamiURLStr);
    }

    /**
     * Expects exactly three arguments: the server URL with its base port, the install path used to
     * start the server, and the mode passed to setIndex6Option.
     */
    public static void main(String[] args) {
        
        if (args.length != 3) {
            System.out.println("Usage: cvUrlBasePort, installPath, mode");
            return;
        }
        try {
            CloudviewURL cvURL = new CloudviewURL(args[0]);
            MAMIClient mamiClient = buildMAMIClient(cvURL, args[1]);
            // An unreachable server ends the run here with no further message beyond the probe
            // output.
            if (mamiClient == null) {
                return;
            }
            setIndex6Option(mamiClient, args[2]);
            updateIndexingConfig(mamiClient);
            removeRuleFromAnalysis(mamiClient);
            addReportingOption(mamiClient);
            System.out.println("Done");
        }
        catch (Exception ex) {
            System.out.println("Error: " + ex.getMessage());
        }
    }
}
