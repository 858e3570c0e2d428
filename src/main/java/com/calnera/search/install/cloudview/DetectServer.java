/*
 * Reports whether the host in args[0] answers, through the process exit status. It uses the first
 * ping binary found at three fixed paths and runs it with three echo requests. Ping exit code 0
 * maps to status 0, and any other ping result maps to 1. If no ping binary is found, it falls back
 * to InetAddress.isReachable with a 900 ms timeout and prints the name, the address and the
 * reachability result. An unknown host gives status 1, and an IO failure gives status 2.
 */
package com.calnera.search.install.cloudview;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/*
 * Detect if server is available
 */
public class DetectServer {
	
	public static void main (String args[]) {
		boolean pingFound = false;
		String pingCommands[] = {"/usr/sbin/ping","/bin/ping","/usr/bin/ping"};
		String ping = null;
		for (int j=0; j<pingCommands.length; j++) {
			File pingFile = new File(pingCommands[j]);
			System.out.println("checking ping..." + pingCommands[j]);
			if (pingFile.exists() && pingFile.isFile()) {
				System.out.println("found ping: " + pingCommands[j]);
				pingFound = true;
				ping = pingCommands[j];
				break;
			}
		}
		
		if (!pingFound) {
			System.out.println("Can't find ping in the system!");
			try {
				// The cast needs the name to resolve to an IPv4 address.
				Inet4Address inet4 = (Inet4Address) InetAddress.getByName(args[0]);
				System.out.println("Name: " + inet4.getHostName());
				System.out.println("Addr: " + inet4.getHostAddress());
				System.out.println("Reach: " + inet4.isReachable(900));
				// In this fallback branch the status is 0 even when the printed reachability is
				// false. Only lookup and IO errors produce a nonzero status.
				System.exit(0);
			} catch (UnknownHostException e) {
				System.err.println("UnknownHostException. Unable to lookup " + args[0]);
				System.exit(1);
			} catch (IOException e) {
				System.err.println("IOException. Unable to reach " + args[0]);
				System.exit(2);
			}	
		} else {
			System.out.println("Ping...");
			try {
				// The command is one string, so exec splits it on whitespace into the ping path,
				// the -c 3 option and the host. waitFor returns ping's own exit code.
				Process p = Runtime.getRuntime().exec(ping + " -c 3 " + args[0]);
				int ret = p.waitFor();
				System.out.println("output value=" + ret);
				if (ret==0) {
					System.out.println("Ping reaches host: " + args[0]);
					System.exit(0);
				} else {
					System.out.println("Ping cannot reach host: " + args[0]);
					System.exit(1);
				}
			} catch (IOException e) {
				e.printStackTrace();
				System.exit(2);
			} catch (InterruptedException e) {
				e.printStackTrace();
				System.exit(1);
			}
		}
	}
}
