package com.calnera.search.install.cloudview;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class ParseCVURL {
    public static void main(String args[]) {
        try
        {
            File fp = new File(args[1]);
            if (!fp.exists()) {
                fp.createNewFile();
            } else if (!fp.isFile() || !fp.canWrite()){
                System.out.println("ERROR: output file '"+args[1]+"' cannot open for writing.");
                System.exit(1);
            }
            // The file is truncated here, before any check, so every exit other than status 0
            // leaves it empty.
            FileWriter fout = new FileWriter(fp);
            BufferedWriter bw = new BufferedWriter(fout);

        
            System.out.println("Parse search server URL: "+args[0]);

            // URL format is "http://x.x.x.x:port"
            //                0     1       2
            String[] tokens = args[0].split(":");
            int     tokensCount = tokens.length;

            if(tokensCount> 3)
            {
                System.out.println("Seems like the URL is in IPV6 format including many \":\".   "+args[0]);
            }
                
            // Rejects https too, since the first token must be exactly http, ignoring case.
            if (tokensCount < 3 ||        //Less than 3 strings
                tokens[0].equalsIgnoreCase("http") == false ||   // First part is "http"
                tokens[1].startsWith("//") ==false ||            // Second part start with "//"
                tokens[1].equalsIgnoreCase("//") ||              // Second part not //"
                tokens[tokensCount-1].equalsIgnoreCase("") )     // Last remaining equal to ""
            {
                System.out.println("Unexpected format for server (http://$host:$port): "+args[0]);
                System.exit(1);
            }

            // Get host name and port

            // Host is between "://" and the last ":"
            final String hostNameLowerCase = args[0].substring(args[0].indexOf("://")+3, args[0].lastIndexOf(":")).toLowerCase();
            System.out.println("Host is: "+hostNameLowerCase);
            int port = -1;

            try {
                // Non-numeric text or a value outside 1 to 65535 ends with status 2.
                port = Integer.parseInt(tokens[tokensCount -1]);
                System.out.println("Port is: "+port);
                if (port > 65535 || port< 1) {
                    System.out.println("Port "+port+" is out of allowed range [1, 65535]");
                    System.exit(2);
                }
            } catch (NumberFormatException nfe) {
                System.out.println("Port '"+tokens[tokensCount -1]+"' not an integer!");
                System.exit(2);
            } catch (NullPointerException npe) {
                System.out.println("Port can't be null!");
                System.exit(2);
            }

            InetAddress address =null;

            try {
                address = InetAddress.getByName(hostNameLowerCase);
                System.out.println("Name: "+address.getHostName());
                System.out.println("Addr: "+address.getHostAddress());
                // The 900 ms reachability result is only printed and does not stop the run; a
                // failed lookup exits with 3 and an I/O failure with 4.
                System.out.println("Reach: "+address.isReachable(900));
            } catch (UnknownHostException e) {
                System.err.println("UnknownHostException. Unable to lookup "+hostNameLowerCase);
                System.exit(3);
            } catch(IOException f){
                System.err.println("IOException. Unable to reach "+hostNameLowerCase);
                System.exit(4);
            }

            SocketAddress sockaddr = new InetSocketAddress(hostNameLowerCase, port);
            //Create an unbound socket
            Socket sock = new Socket();

            // This method will block no more than timeoutMs.
            // If the timeout occurs, SocketTimeoutException is thrown.
            int timeoutMs = 10000;
            try{
                System.out.println("Connect to search server through socket address : "+sockaddr);
                // A connection within 10 seconds ends the process with status 5 before anything is
                // written; only a refused or timed-out connect goes on to write the file.
                sock.connect(sockaddr, timeoutMs);
                sock.close();
                System.exit(5);
            }catch(IOException e){
                System.out.println("Port "+port+" is not open!");
            }

            // Two lines are written, with no newline after the port.
            bw.write("serverNameLowerCase="+hostNameLowerCase);
            bw.newLine();
            bw.write("serverPort="+port);
            bw.close();
            System.exit(0);
        }
        catch (Exception e)
        {
            System.out.println("Exception caught ="+e.getMessage());
            System.exit(4);
        }
    }
}
