/*
 * Command-line entry that loads one configuration with its ignored-fields file and runs a single
 * check that writes its findings to the given output file.
 */
package com.calnera.search.index.config.checker;

import java.io.IOException;

public class CheckError {
    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            throw new IOException("wrong usage! please provide \" main config\", \"ignored fields file\", \"output log file\"");
        }
        
        checkError(args[0], args[1], args[2]);
    }
    
    public static void checkError(String mainConfig, String ignoredFieldsFile, String outputFile) throws Exception {
        ConfigCheckerInternal checker = new ConfigCheckerInternal(mainConfig, ignoredFieldsFile);
        // closeAllFiles runs after check so that files it opened are closed.
        checker.check(outputFile, true);
        checker.closeAllFiles();
    }

}
