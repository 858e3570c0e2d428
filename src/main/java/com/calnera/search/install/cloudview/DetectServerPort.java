/*
 * Checks whether a TCP port accepts connections, given a host in args[0] and a port in args[1]. It
 * exits with 0 when the connection succeeds within 3000 ms, 1 when the host name cannot be
 * resolved, and 2 on refusal, timeout or another IO failure.
 */
package com.calnera.search.install.cloudview;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/*
 * Detect if server port is available
 */
public class DetectServerPort {
	public static void main(String args[]) {
		boolean connected = false;
		try {
			InetAddress serverName = InetAddress.getByName(args[0]);
			Socket pingSock = new Socket();
	        // A timeout shows up as an IOException and therefore gives exit status 2.
	        pingSock.connect(new InetSocketAddress(serverName, Integer.valueOf(args[1]).intValue()), 3000);
	        connected = true;
	    } catch (UnknownHostException e) {
	        System.err.println("UnknownHostException! Unable to lookup " + args[0] + " at port " + args[1]);
	        System.exit(1);
	    } catch (IOException e) {
	        System.err.println("IOException! Unable to reach " + args[0] + " at port " + args[1]);
	        System.exit(2);
	    }
	    if (connected)
	    	System.exit(0);
	}
}
