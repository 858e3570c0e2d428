/*
 * Command-line entry point, run with a matrix Context, that patches one meta on documents listed
 * in one or more files. It parses -f (several paths), -m (meta name) and -h with Apache Commons
 * CLI. It then opens one UpdateMetaValuesExecutor for all files, runs it on each file in turn, and
 * prints counts and the total time.
 */
package com.calnera.search.indexing.update;

import com.calnera.search.Log;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.util.StringUtils;

import java.util.HashSet;
import java.util.Set;

import matrix.db.Context;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class UpdateMetaValues_mxJPO
{

   private static final String CMD_LINE_SYNTAX = "com.calnera.search.indexing.update.UpdateMetaValues";

   private static final Options OPTIONS;

   /**
    * Both -f and -m are required, so parsing fails unless both are given; -h is checked only after
    * a successful parse.
    */
   static
   {
      OPTIONS = new Options();

      // option to set the files
      OPTIONS.addOption(Option.builder("f").longOpt("file").hasArgs().required().argName("PATH").desc("patch metas based on the given file").build());

      // option to set the meta to patch
      OPTIONS.addOption(Option.builder("m").longOpt("meta").hasArg().required().argName("NAME").desc("meta name to be patched, as seen in the consolidation server storage").build());

      // help
      OPTIONS.addOption(Option.builder("h").longOpt("help").desc("print this message").build());

   }

   public static void mxMain(Context context, String[] args) throws Exception
   {
      HelpFormatter formatter = new HelpFormatter();

      // parse the options
      CommandLine line = null;
      CommandLineParser parser = new DefaultParser();

      try
      {
         // A parse error prints its message and the usage, then returns without throwing.
         line = parser.parse(OPTIONS, args);
      }
      catch (ParseException exp)
      {
         System.err.println(exp.getMessage());
         formatter.printHelp(CMD_LINE_SYNTAX, OPTIONS);
         return;
      }

      // if help is needed
      if (line.hasOption("h"))
      {
         formatter.printHelp(CMD_LINE_SYNTAX, OPTIONS);
         return;
      }

      String[] optionValues = line.getOptionValues("f");
      // A set, so a path given twice is processed once, in no set order.
      Set<String> files = new HashSet<>();
      if (optionValues != null)
      {
         for (String optionValue : optionValues)
         {
            files.add(optionValue);
         }
      }

      if (files.isEmpty())
      {
         System.err.println("No files provided");
         formatter.printHelp(CMD_LINE_SYNTAX, OPTIONS);
         return;
      }

      // Trimmed so a name made only of spaces counts as empty and is rejected below.
      String meta = line.getOptionValue("m").trim();
      if ((meta == null) || meta.isEmpty())
      {
         System.err.println("Meta name can't be empty");
         formatter.printHelp(CMD_LINE_SYNTAX, OPTIONS);
         return;
      }

      CrawlerConfig crawlerConfig = Config.getInstance(context).getCrawlerConfig();

      long start = System.nanoTime();
      // One executor, and thus one set of Push API services, serves every file; try-with-resources
      // closes it after the last file or on failure.
      try (UpdateMetaValuesExecutor executor = new UpdateMetaValuesExecutor(Config.getTenant(context), crawlerConfig, meta))
      {
         int countOfUpdatedDocuments;

         for (String file : files)
         {
            System.out.println("Updating documents from file '" + file + "' ...");

            Log.BLOGGER.info(Log.getTenantMarker(context), "Updating documents from file '{}' ... ", file);

            // Each call ends its own job on every service, so each file is sent as a separate job.
            countOfUpdatedDocuments = executor.updateDocuments(file);

            System.out.println("Updated '" + countOfUpdatedDocuments + "' documents [file='" + file + "']");

            Log.BLOGGER.info(Log.getTenantMarker(context), "Updated '{}' documents [file='{}']", countOfUpdatedDocuments, file);
         }
      }
      catch (Exception e)
      {
         Log.OLOGGER.error(e.getMessage(), e);
         // The failure is logged and rethrown, so the timing below is printed only when every file
         // succeeded.
         throw e;
      }

      long end = System.nanoTime();

      // Measured from before the executor is built, so it includes opening the services and
      // processing every file.
      long duration = end - start;
      System.out.println("Took " + StringUtils.nanosecondsToString(duration));
   }
}
