package com.calnera.search.install.cloudview;

import com.exalead.cloudview.mami.client.MAMIClient;
import com.exalead.cloudview.mami.client.MAMIClientFactory;

/*
 * Purpose of this class is to properly parse the command line parameters and
 * invoke the CustomPrefixesCreator APIs to load the sxi custom prefixes for
 * 3dexp into CloudView.
 * 
 */
public class PQUpdater {

	/*
	 * Main program which loads the prefix queries into a specific cloudview
	 * installation.
	 */
	public static void main(String args[]) {
		// Only two or three arguments are accepted. Anything else prints usage and exits without
		// contacting CloudView.
		if (args == null || args.length < 2 || args.length > 3) {
			System.out.println("Usage: <CloudView hostname> <CloudView baseport> [json directory])");
			System.out.println(
					"  Note:  if no directory specfied only " + JSONInputManager.DEFAULT_JSON + " will be processed");
			return;
		}
		System.out.println("Starting PQ load...");
		String hostName = args[0];
		String baseport = args[1];
		String jsonDir = null;
		// The MAMI port is the cloudview baseport + 11
		int port = Integer.parseInt(baseport) + 11;

		String MAMIurl = "http://" + hostName + ":" + port;

		MAMIClient mamiClient = MAMIClientFactory.build(MAMIurl);

		CustomPrefixesCreator customPrefixesCreator = null;
		if (args.length == 2)
			customPrefixesCreator = new CustomPrefixesCreator();

		// The argument check guarantees exactly one constructor branch runs, so the creator is
		// never null below.
		if (args.length == 3) {
			jsonDir = args[2];
			customPrefixesCreator = new CustomPrefixesCreator(jsonDir);
		}

		/*
		 * Modify the "sxisl" search logic to add the template prefix handler
		 * objects that have been generated from the PQ definitions.
		 */
		customPrefixesCreator.updateTemplatePrefixHandlers(mamiClient, "sxisl");

		System.out.println("PQ load completed");
	}

}
