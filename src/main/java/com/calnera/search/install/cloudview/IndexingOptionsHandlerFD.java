/*
 * Tunes the indexing configuration named "sxiic" on a running search server through its MAMI
 * management client. main parses the server URL into a CloudviewURL, which derives the MAMI port.
 * buildMAMIClient probes that port, runs the install's start script once if nothing answers, and
 * builds a client only if a second probe succeeds. setSxiicOption then edits the sxiic entry in
 * place and writes the whole config list back. Results go to standard output only; main never ends
 * with a nonzero status.
 */
package com.calnera.search.install.cloudview;

import com.exalead.cloudview.mami.client.MAMIClient;
import com.exalead.cloudview.mami.client.MAMIClientFactory;
import com.exalead.mercury.mami.indexing.v10.AnalysisPolicy;
import com.exalead.mercury.mami.indexing.v10.AutoCompactPolicy;
import com.exalead.mercury.mami.indexing.v10.IndexingConfig;
import com.exalead.mercury.mami.indexing.v10.IndexingConfigList;
import com.exalead.mercury.mami.indexing.v10.NumberOfSlotsBasedCompactPolicy;
import com.exalead.mercury.mami.indexing.v10.SetIndexingConfigList;
import com.exalead.mercury.mami.indexing.v10.StandardIndexManagementPolicy;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.List;

@SuppressWarnings("java:S106")
public class IndexingOptionsHandlerFD {
    /**
     * Lowercased once at class load; isWindows uses it to pick the .bat or .sh start script.
     */
    private static String OS = System.getProperty("os.name").toLowerCase();

    /**
     * Edits the config objects fetched from the server in place, and only the final
     * setIndexingConfigList call sends them back, so the loop must finish first. If no entry is
     * named sxiic, the unchanged list is still written back.
     */
    private static void setSxiicOption(final MAMIClient mamiClient) {
        // Get full config list
        final IndexingConfigList configList = mamiClient.getMAMIManagers().getIndexingManager().getIndexingConfigList();

        // Retrieves 'sxiic' part of it
        for (final IndexingConfig config : (List<IndexingConfig>) (List) configList.indexingConfig) {
            if ("sxiic".equals(config.name)) {

                // set max ram consumption
                final AnalysisPolicy analysisPolicy = config.getAnalysisPolicy();
                analysisPolicy.setMaxRAMConsumptionMB(1024);
                config.setAnalysisPolicy(analysisPolicy);

                // Change some parameter of the compaction policy
                final Object indexMgmt = config.getIndexManagementPolicy();
                // Other management policy types keep their compaction settings; only the RAM cap
                // above applies to them.
                if (indexMgmt instanceof StandardIndexManagementPolicy) {
                    final StandardIndexManagementPolicy sIndexMgmt = (StandardIndexManagementPolicy) indexMgmt;
                    // find NumberOfSlotsBasedCompactPolicy
                    for (final AutoCompactPolicy acp : (List<AutoCompactPolicy>) (List) sIndexMgmt.getCompactPolicies()
                            .getAutoCompactPolicy()) {
                        // Every NumberOfSlotsBasedCompactPolicy in the list gets the same limit,
                        // not just the first one found.
                        if ((Object) acp instanceof NumberOfSlotsBasedCompactPolicy) {
                            final NumberOfSlotsBasedCompactPolicy nscp = (NumberOfSlotsBasedCompactPolicy) (Object) acp;
                            // Set max acceptable slot in sxiic to 5120 MB
                            nscp.setMaxSlotSizeMb(1024L * 5); //max for a single slot in sxiic
                        }
                    }
                }
            }
        }

        // Set full list on cloudview update to take the 'sxiic' change in account
        final SetIndexingConfigList sicl = new SetIndexingConfigList();
        sicl.setIndexingConfigList(configList);
        mamiClient.getMAMIManagers().getIndexingManager().setIndexingConfigList(sicl);

        return;

    }
    /**
     * Matches any name containing "win", such as "windows 10"; null gives false. The match is
     * case-sensitive, which is why OS is lowercased.
     */
    public static boolean isWindows(final String os)
    {
    	return (os != null) && (os.indexOf("win") >= 0);
    }
    
    /**
     * Blocks until the start script exits; a nonzero exit status, an I/O failure or an interrupt
     * all give false. After a clean exit it waits one more second before returning true, before
     * the caller probes again.
     */
    private static boolean startCV(final String rootInstallPath) {
    	if (rootInstallPath == null || rootInstallPath.isEmpty()) {
    		System.out.println("Empty install path");
    		return false;
    	}

        // Forward slashes are used on Windows too, e.g. root C:/cv gives
        // C:/cv/code/command/startXLAdvancedSearchServer.bat.
        String scriptToExecute = rootInstallPath + "/code/command/startXLAdvancedSearchServer." + (isWindows(OS) ? "bat" : "sh");
        System.out.println("Start CV: " + scriptToExecute);
        try {
            Process p = Runtime.getRuntime().exec(new String[] { scriptToExecute });
            p.waitFor();
            if (p.exitValue() != 0) {
            	System.out.println("Start CV failed, RC: " + p.exitValue());
            	return false;
            }
            Thread.sleep(1000);
            return true;
        } catch (InterruptedException | IOException e) {
        	System.out.println("Start CV failed " + e.getMessage());
        	return false;
        }
    }
    
    static private final class CloudviewURL {
    	final URL cvFullURL;
    	final URL mamiURL;
    	final String host;
    	final int basePort;
    	final int mamiPort;

    	CloudviewURL(final String cvFullURL) throws MalformedURLException {
    		if (cvFullURL == null || cvFullURL.isEmpty()) {
        		System.out.println("Empty CV URL");
        		throw new MalformedURLException("Empty CV URL");    			
    		}
        	System.out.println("CV URL: " + cvFullURL); // Base url for cloudview
        	try {
                this.cvFullURL = new URL(cvFullURL);
                this.basePort = this.cvFullURL.getPort();
                this.mamiPort = this.basePort + 11;
                this.host = this.cvFullURL.getHost();
    			final String mamiURL = this.cvFullURL.getProtocol() + "://" + host + ":" + mamiPort;
                this.mamiURL =  new URL(mamiURL);
        	} catch (MalformedURLException e) {
        		System.out.println("Invalid CV URL: "+ e.getMessage());
        		throw new MalformedURLException("Invalid CV URL: ");
        	}
    	}
    }

	/**
	 * Only tests that a TCP connection to the MAMI port opens within one second;
	 * try-with-resources closes the socket at once.
	 */
	private static boolean isAlive(final CloudviewURL cvURL) {
		try (Socket socket = new Socket()) {
	        socket.connect(new InetSocketAddress(cvURL.host, cvURL.mamiPort), 1000);
			return true;
		} catch (IOException e) {
			System.out.println("CV seems down, " + e.getMessage());
			return false;
		}
    }

    private static MAMIClient buildMAMIClient(final CloudviewURL cvURL, final String rootInstallPath) {
    	final String mamiURL = cvURL.mamiURL.toString();
        System.out.println("Creating MAMI client, " + mamiURL);

        MAMIClient mamiClient = null;
        
        // The result of startCV is ignored; the second probe alone decides, so null is returned
        // when the server is still unreachable.
        if (!isAlive(cvURL)) startCV(rootInstallPath);
        if (!isAlive(cvURL)) return null; // CV start attempt failed, we can't continue...
        
        // Building MAMI client
        mamiClient = MAMIClientFactory.build(mamiURL);
        return mamiClient;
    }

    /**
     * The first argument is the base server URL, the second the install root. Any exception,
     * including a bad URL, is printed and swallowed.
     */
    public static void main(final String[] args ) {
    	if (args.length != 2) {
    		System.out.println("Usage: cvUrlBasePort installPath");
    		return;    		
    	}
    	try {
        	MAMIClient mamiClient = buildMAMIClient(new CloudviewURL(args[0]), args[1]);

        	if (mamiClient == null)
        		return;
	        setSxiicOption(mamiClient);
	        System.out.println("Done");
		} catch (Exception e) {
    		System.out.println("Error: " + e.getMessage());
		}
        return;
    }
}
