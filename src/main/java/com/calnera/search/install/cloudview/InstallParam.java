/*
 * Writes a key=value properties file of install parameters to the path given as the first
 * argument, sized from the local processor count and named from the local canonical host name.
 */
package com.calnera.search.install.cloudview;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;

public class InstallParam {
    public static void main(String args[]) {
        try
        {

            int procNumber = Runtime.getRuntime().availableProcessors(); 
            System.out.println("number of availableProcessors="+procNumber);

            int numberAnalyzers = 6;      // max default value for server

            switch(procNumber)
            {
            case 1: 
                numberAnalyzers = 1; 
                break;
            case 2: 
                numberAnalyzers = 2;  
                break;
            case 4: 
                numberAnalyzers = 4; 
                break;
            case 8: 
            default: 
                numberAnalyzers = 6; 
                break;
            }
            
            // A missing argument throws here and is caught below, printing the message and writing
            // nothing; an existing directory or read-only file exits with status 1.
            File fp = new File(args[0]);
            
            if (!fp.exists()) {
                fp.createNewFile();
            } else if (!fp.isFile() || !fp.canWrite()){
                System.out.println("ERROR: output file '"+args[0]+"' cannot open for writing.");
                System.exit(1);
            }

            InetAddress inetAddr = InetAddress.getLocalHost(); 
            String hostNameFilePath = inetAddr.getCanonicalHostName();
        
            // Opening the FileWriter truncates any earlier content.
            FileWriter fout = new FileWriter(fp);
            BufferedWriter bw = new BufferedWriter(fout);
            bw.write("numberOfIndexSlices="+1);
            bw.newLine();
            
            // Half the processors, at least 1 and at most 16: 1 gives 1, 12 gives 6, 40 gives 16.
            bw.write("numberOfAnalyzers="+Integer.toString( (procNumber/2 > 16) ? 16 : Math.max(1, procNumber/2)) );
            bw.newLine();
            bw.write("hostName="+ hostNameFilePath.toLowerCase());
            bw.newLine();
            // Port 19000 is fixed, not derived from any input.
            bw.write("fullAddress=http://" +  hostNameFilePath.toLowerCase() + ":19000");
            bw.close();
        }
        catch (Exception e)
        {
            System.out.println("Exception caught ="+e.getMessage());
        }
    }
}
