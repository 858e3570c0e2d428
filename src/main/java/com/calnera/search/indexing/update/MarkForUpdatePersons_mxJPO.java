/*
 * Command-line entry point that the host calls through mxMain with a database context. It
 * validates the options, then marks for update the objects linked to the given persons, through
 * the search-index route of MarkForUpdatePersonsExecutor, in vaults that both match the vault
 * pattern and are configured for indexing. Invalid input prints a message and the help text, then
 * returns without marking anything. When marking finishes, it prints the count and the elapsed
 * time, or a not-found message.
 */
package com.calnera.search.indexing.update;

import com.calnera.search.index.config.Config;
import com.calnera.search.index.impl.IndexingUtils;
import com.calnera.search.util.StringArrayUtils;
import com.calnera.search.util.StringUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class MarkForUpdatePersons_mxJPO {
    /**
     * Name shown as the usage line in the printed help.
     */
    private static final String CMD_LINE_SYNTAX = "com.calnera.search.indexing.update.MarkForUpdatePersons";

    private static final int DEFAULT_SEARCHQUERY_PAGE_SIZE = 1000;
    private static final int DEFAULT_MQL_TRANSACTION_SIZE = 1000;
    
    /**
     * Matches every vault. getIndexableVaults then narrows the match down to indexed vaults.
     */
    private static final String VAULT_PATTERN = "*";
    
    /**
     * Filled once in the static block below and shared by every call to mxMain.
     */
    private static final Options OPTIONS = new Options();
    
    static {
        // hasArgs lets one -p take several values, and all of them are collected later.
        OPTIONS.addOption(Option.builder("p").longOpt("person").hasArgs().argName("PERSON").desc("mark business objects linked to the given list of persons").build());
        // Although hasArgs accepts several values, getOptionValue below reads only the first one.
        OPTIONS.addOption(Option.builder("qps").longOpt("queryPageSize").hasArgs().argName("SIZE").desc("page size of the search query (default is 1000, value MUST BE greater than 0)").build());
        OPTIONS.addOption(Option.builder("ts").longOpt("transactionSize").hasArgs().argName("SIZE").desc("size of the MQL transaction (default is 1000, value MUST BE greater than 0)").build());
        OPTIONS.addOption(Option.builder("c").longOpt("concurrencyLvl").hasArgs().argName("N").desc("search concurrency level (default is number of physical CPU, value MUST BE greater than 0)").build());
        OPTIONS.addOption(Option.builder("h").longOpt("help").desc("print this message").build());
    }
    
    /**
     * Each check below stops at the first invalid value. Page size, transaction size and
     * concurrency all have to be positive, and at least one person is required, before any vault
     * is touched.
     */
    public static void mxMain(Context ctx, String[] args) throws MatrixException {        
        HelpFormatter formatter = new HelpFormatter();
        
        CommandLineParser cmdLineParser = new DefaultParser();
        CommandLine cmdLine;
        try {
            cmdLine = cmdLineParser.parse(OPTIONS, args);
        } catch(ParseException e) {
            System.err.println(e.getMessage());
            formatter.printHelp(CMD_LINE_SYNTAX, OPTIONS);
            return;
        }

        
        if(cmdLine.hasOption("h")) {
            formatter.printHelp(CMD_LINE_SYNTAX, OPTIONS);
            return;
        }        
        
        int queryPageSize = DEFAULT_SEARCHQUERY_PAGE_SIZE;
        if(cmdLine.hasOption("qps")) {
            try {
                queryPageSize = Integer.parseInt(cmdLine.getOptionValue("qps"));
            } catch(NumberFormatException e) {
                System.err.println("Invalid search query page size, not a number");
                formatter.printHelp(CMD_LINE_SYNTAX, OPTIONS);
                return;
            }
        }
        
        if(queryPageSize <= 0) {
            System.err.println("Invalid search query page size, MUST BE greater than 0");
            formatter.printHelp(CMD_LINE_SYNTAX, OPTIONS);
            return;
        }

        int mqlTransactionSize = DEFAULT_MQL_TRANSACTION_SIZE;
        if(cmdLine.hasOption("ts")) {
            try {
                mqlTransactionSize = Integer.parseInt(cmdLine.getOptionValue("ts"));
            } catch(NumberFormatException e) {
                System.err.println("Invalid MQL transaction size, not a number");
                formatter.printHelp(CMD_LINE_SYNTAX, OPTIONS);
                return;
            }
        }
        
        if(mqlTransactionSize <= 0) {
            System.err.println("Invalid MQL transaction size, MUST BE greater than 0");
            formatter.printHelp(CMD_LINE_SYNTAX, OPTIONS);
            return;
        }
                
        // The default is half the available processors, but at least 1: 8 processors give 4, and 1
        // gives 1.
        int concurrencyLvl = Math.max(1, Runtime.getRuntime().availableProcessors() / 2);
        if(cmdLine.hasOption("c")) {
            try {
                // A user value is capped at the processor count, so -c 16 on 8 processors gives 8.
                // Zero or negative values pass through min and are rejected just below.
                concurrencyLvl = Math.min(Runtime.getRuntime().availableProcessors(), Integer.parseInt(cmdLine.getOptionValue("c")));
            } catch(NumberFormatException e) {
                System.err.println("Invalid concurrency level, not a number");
                formatter.printHelp(CMD_LINE_SYNTAX, OPTIONS);
                return;
            }
        }
        
        if(concurrencyLvl <= 0) {
            System.err.println("Invalid concurrency level, MUST BE greater than 0");
            formatter.printHelp(CMD_LINE_SYNTAX, OPTIONS);
            return;
        }
        
        String[] personInputs = cmdLine.getOptionValues("p");
        // The set removes repeated person names.
        Set<String> persons = new HashSet<>();
        if(personInputs != null) {
            for(String p : personInputs) {
                persons.add(p);
            }
        }
        
        if(persons.isEmpty()) {
            System.err.println("No persons matched or provided");
            formatter.printHelp(CMD_LINE_SYNTAX, OPTIONS);
            return;
        }
        
        // nanoTime measures only the elapsed time printed in the success message.
        final long startTime = System.nanoTime();
        {
            final Config config = Config.getInstance(ctx);
            
            final MarkForUpdatePersonsExecutor executor = new MarkForUpdatePersonsExecutor(ctx, config);
    
            // Only the search-index route is used here. The page size, transaction size and
            // concurrency validated above are passed straight through.
            final int marked = executor.markUsingSearchables(getIndexableVaults(ctx, config), persons, queryPageSize, mqlTransactionSize, concurrencyLvl);
            // Only a positive count is reported as marked. Zero and the negative failure value
            // from the executor both lead to the not-found message.
            if(marked > 0) {
                System.out.println("Marked for update '" + marked + "' object(s) linked to the person(s) '" + persons.stream().collect(Collectors.joining(",")) + "'. Run `start searchindex mode PARTIAL;` to execute the updates. Took " + StringUtils.nanosecondsToString(System.nanoTime() - startTime));
            } else {
                System.out.println("No objects linked to the person(s) '" + persons.stream().collect(Collectors.joining(",")) + " have been found.");
            }
        }
    }

    /**
     * Returns the vaults that match VAULT_PATTERN and are also in the computed indexed list, as a
     * set for the executor's name lookups.
     */
    private static final Set<String> getIndexableVaults(final Context ctx, final Config config) throws MatrixException {
        final String[] matchedRawVaults = IndexingUtils.matchVaults(ctx, VAULT_PATTERN);
        final String[] indexedVaults = IndexingUtils.computeIndexedVaults(ctx, config);
    
        // from user's point-of-view, we want to mark them for update only those vaults that are supposed to be indexed
        if ( !StringArrayUtils.contains(indexedVaults, matchedRawVaults) ) {
            // With the wildcard pattern, vaults that are not indexed are dropped silently by the
            // intersection. The exception is reached only for a non-wildcard pattern.
            if(!VAULT_PATTERN.equals("*")) {
                throw new IllegalStateException("You specified a vault that is not configured for indexing");
            }
            // else filter automatically the non indexed ones
        }
    
        final String[] filteredVaults = StringArrayUtils.intersection(matchedRawVaults, indexedVaults);
        
        Set<String> vaults = new HashSet<>();
        for (String fv : filteredVaults) {
            vaults.add(fv);
        }
        
        return vaults;
    }

}
