package com.calnera.search.install.cloudview;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

/*
 * Writes the master gateway URL, host name and base port to a properties file
 */
public class HAMasterGateway {
	public static void main (String args[]) {
		try {
			File outFile = new File(args[1]);
			FileWriter fstream = null;
            // The file is created or truncated before the address is parsed, so an address in a
            // bad format still leaves an empty file behind.
            if (!outFile.exists()) {
            	outFile.createNewFile();
            	fstream = new FileWriter(outFile);
            } else if (outFile.isFile() && outFile.canWrite()) {
            	fstream = new FileWriter(outFile);
            } else {
            	System.out.println("ERROR: output file '" + args[1] + "' cannot open for writing.");
            	System.exit(1);
            }
			try (BufferedWriter out = new BufferedWriter(fstream)) {
				String server[] = args[0].split(":");
				// Splitting on ":" yields three parts only when the text has exactly two colons,
				// so an address without a port or with extra colons is rejected. The scheme text
				// itself is not checked, and the output always uses http.
				if ((server.length != 3) || (!server[1].startsWith("//")))
					throw new Exception();
				// A non-numeric port throws here and is reported as a format error with exit
				// status 2.
				int port = Integer.parseInt(server[2]) + 11;
				String ahost = server[1].substring(2).toLowerCase();
				String masterGatewayURL = "http://" + ahost + ":" + Integer.toString(port);
				out.write("masterGatewayURL=" + masterGatewayURL);
				out.newLine();
				out.write("masterNameLowerCase=" + ahost);
				out.newLine();
				// The last property is written without a trailing newline.
				out.write("masterBasePort=" + server[2]);
			} catch (Exception e) {
				System.out.println("Unexpected format for server (http://$host:$baseport): " + args[0]);
				System.exit(2);
			}
			System.exit(0);
		} catch (Exception e) {
			System.out.println("Exception caught =" + e.getMessage());
			System.exit(1);
		}
	}
}
