/*
 * Command-line tool, run through mxMain, that prints the contents of a crawl data set stored under
 * the crawler's configured data-set root path. Given a data set id and a partition type (init,
 * success or error), it either dumps every partition of that type or, with a partition id, prints
 * that partition's header and can look up one physical id in it. Init and success partitions hold
 * sorted string ids per key while error partitions hold CrawlError records per key, so each kind
 * has its own lookup and dump method. Results go to standard output, usage and type errors to
 * standard error.
 */
package com.calnera.search.index.impl;

import com.ds.apollo.er.crawler.dataset.CrawlDataSet;
import com.ds.apollo.er.crawler.dataset.CrawlError;
import com.ds.apollo.er.crawler.dataset.Partition;
import com.ds.apollo.er.crawler.dataset.PartitionHeader;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.CrawlerConfig;

import java.io.PrintStream;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;

import matrix.db.Context;
import matrix.util.MatrixException;

public class PartitionReader
{
   /**
    * A wrong argument count prints the usage text and returns without throwing, while an empty or
    * unknown type throws MatrixException.
    */
   public static void mxMain(Context context, String[] args) throws Exception //NOSONAR
   {
      final CrawlerConfig crawlerConfig = Config.getInstance(context).getCrawlerConfig();
      // Two to four arguments are accepted; e.g. 'ds1 error' dumps all error partitions of ds1,
      // and 'ds1 error p7 id9' searches partition p7 for id9.
      if (args == null || args.length < 2 || args.length > 4)
      {
         System.err.println("Usage: exec prog PartitionReader <dataset_id> <partition_type> [<partition_id> physical_id]\n partition_type can be one of [init,success,error]");
         return;
      }
      CrawlDataSet.PartitionType partitionType = null;

      // The data set is opened from the configured root path before the type argument is checked.
      CrawlDataSet dataSet = new CrawlDataSet(Paths.get(crawlerConfig.getDataSetRootPath()), args[0]);
      String partitionTypeAsStr = args[1];
      String physicalId = null;

      if (partitionTypeAsStr == null || partitionTypeAsStr.isEmpty())
      {
         System.err.println("Input partition type is empty/null. Partition type cannot be empty/null");
         throw new MatrixException("Input partition type is empty/null. Partition type cannot be empty/null");
      }
      // Matching ignores case, so INIT, Init and init all select the init type.
      if (partitionTypeAsStr.equalsIgnoreCase("init"))
      {
         partitionType = CrawlDataSet.PartitionType.INIT;
      }
      else if (partitionTypeAsStr.equalsIgnoreCase("success"))
      {
         partitionType = CrawlDataSet.PartitionType.SUCCESS;
      }
      else if (partitionTypeAsStr.equalsIgnoreCase("error"))
      {
         partitionType = CrawlDataSet.PartitionType.ERROR;
      }
      else
      {
         System.err.format("Invalid partitionType: '%s'", partitionTypeAsStr);
         throw new MatrixException("Invalid partitionType: " + partitionTypeAsStr);
      }
      if (partitionType == null)
      {
         System.err.println("Partition type cannot be null");
         throw new MatrixException("Partition type cannot  be null");
      }

      if (args.length >= 3)
      {
         String partitionId = args[2];
         System.out.format("Reading specific partition: '%s'", partitionId);
         // With a partition id, the header's type, total value count and count per key are printed
         // before any lookup.
         PartitionHeader partitionHeader = dataSet.readPartitionHeader(partitionId);
         System.out.format("DataSet id: '%s'; PartitionId: '%s'; PartitionType: '%s'; Partition Total PhysicalId Count: '%d';", dataSet.getId(), partitionId, partitionHeader.getType(), partitionHeader.getNbDataValues());
         System.out.format("Partition Total PhysicalId Count Per Type: '%s'", partitionHeader.getNbDataValuesPerKey());

         // The physical id is optional; a blank fourth argument is treated as absent and only the
         // header is shown.
         if (args.length > 3 && args[3] != null && !args[3].trim().isEmpty())
         {
            physicalId = args[3];
            System.out.format("Checking if physicalId: '%s' exists in partition: '%s'", physicalId, partitionId);
            // Init and success partitions share the string lookup; error partitions need the
            // CrawlError lookup.
            switch (partitionType)
            {
               case INIT:
                  checkPhysicalIdInPartition(dataSet.readInitPartition(partitionId), physicalId);
                  break;
               case ERROR:
                  checkPhysicalIdInErrorPartition(dataSet.readErrorPartition(partitionId), physicalId);
                  break;
               case SUCCESS:
                  checkPhysicalIdInPartition(dataSet.readSuccessPartition(partitionId), physicalId);
                  break;
               default:
                  System.err.format("Invalid partition type: '%s'", partitionType.toString());
                  throw new MatrixException("Invalid partition type: " + partitionType.toString());
            }
         }
      }
      else
      {
         System.out.format("Reading all partitions of type: '%s'", partitionType.toString());
         // Without a partition id, the ids of every partition of the single requested type are
         // read and each partition is dumped in turn.
         Collection<String> partitionIds = dataSet.readPartitionIds(EnumSet.of(partitionType));
         dumpAllPartitions(dataSet, partitionType, partitionIds, System.out); //NOSONAR
      }
   }

   /**
    * Scans keys in the map's sorted order and stops at the first whose set contains the id,
    * reporting that key; returns whether any key matched.
    */
   private static boolean checkPhysicalIdInPartition(Partition<String> partition, String physicalId)
   {
      boolean found = false;
      String partitionType = "";
      for (Map.Entry<String, SortedSet<String>> mapEntry : partition.getData().entrySet())
      {
         if (mapEntry.getValue().contains(physicalId))
         {
            found = true;
            partitionType = mapEntry.getKey();
            break;
         }
      }
      if (found)
      {
         System.out.format("Found physicalId: '%s' associated with type: '%s' in partition: '%s'", physicalId, partitionType, partition.getId());
      }
      else
      {
         System.out.format("PhysicalId: '%s' was not found in partition: '%s'", physicalId, partition.getId());
      }
      return found;
   }

   /**
    * Compares each error's record id with equals, so the match is exact and case-sensitive; both
    * loops stop at the first match, whose key and stack trace are printed.
    */
   private static boolean checkPhysicalIdInErrorPartition(Partition<CrawlError> partition, String physicalId)
   {
      boolean found = false;
      String partitionType = "";
      String errorStackTrace = "";
      for (Map.Entry<String, SortedSet<CrawlError>> mapEntry : partition.getData().entrySet())
      {
         for (CrawlError crawlError : mapEntry.getValue())
         {
            if (crawlError.getRecordId().equals(physicalId))
            {
               errorStackTrace = crawlError.getErrorStackTrace();
               partitionType = mapEntry.getKey();
               found = true;
               break;
            }
         }
         if (found)
         {
            break;
         }
      }
      if (found)
      {
         System.out.format("Found physicalId: '%s' associated with type: '%s' in partition: '%s'; Error stack trace: '%s'", physicalId, partitionType, partition.getId(), errorStackTrace);
      }
      else
      {
         System.out.format("PhysicalId: '%s' was not found in partition: '%s'", physicalId, partition.getId());
      }
      return found;
   }

   /**
    * Prints a header with the partition count and the list of ids, then reads and dumps each
    * partition in the same order.
    */
   private static void dumpAllPartitions(CrawlDataSet dataSet, CrawlDataSet.PartitionType partitionType, Collection<String> partitionIds, PrintStream ps) throws Exception
   {
      // The count comes from the id collection, so a type with no partitions prints 0 and no
      // sections.
      ps.format("Data Set '%s' [rootPath='%s', totalPartitions='%d']", dataSet.getId(), dataSet.getRootPath(), partitionIds.size());
      ps.append(System.lineSeparator());
      ps.println("==========================================");
      ps.println("Partitions:");
      for (String partitionId : partitionIds)
      {
         ps.format("%s", partitionId);
         ps.println();
      }
      ps.println();
      for (String partitionId : partitionIds)
      {
         switch (partitionType)
         {
            case INIT:
               dumpInitSuccessPartition(dataSet, dataSet.readInitPartition(partitionId), ps);
               break;
            case ERROR:
               dumpErrorPartition(dataSet, dataSet.readErrorPartition(partitionId), ps);
               break;
            case SUCCESS:
               dumpInitSuccessPartition(dataSet, dataSet.readSuccessPartition(partitionId), ps);
               break;
            default:
               System.err.println("Invalid partition type: " + partitionType.toString());
               throw new MatrixException("Invalid partition type: " + partitionType.toString());
         }
      }
   }

   /**
    * Each key becomes a section headed by the key, with its ids listed one per line, indented by
    * one space, and a blank line after.
    */
   public static void dumpInitSuccessPartition(CrawlDataSet dataSet, Partition<String> partition, PrintStream ps)
   {
      ps.format("Partition '%s' [type='%s', dataSetId='%s']", partition.getId(), partition.getType(), partition.getDataSetId());
      ps.append(System.lineSeparator());
      ps.println("==========================================");
      SortedSet<String> items;
      SortedMap<String, SortedSet<String>> partitionData = partition.getData();
      for (String key : partitionData.keySet())
      {
         ps.format("%s", key);
         ps.println();
         ps.println("------------------------------------------");
         items = partitionData.get(key);
         for (String item : items)
         {
            ps.format(" %s", item);
            ps.println();
         }
         ps.println();
      }
   }

   /**
    * Same layout as the string dump, but each line shows a record id and its stack trace separated
    * by ' - '.
    */
   public static void dumpErrorPartition(CrawlDataSet dataSet, Partition<CrawlError> partition, PrintStream ps)
   {
      ps.format("Partition '%s' [type='%s', dataSetId='%s']", partition.getId(), partition.getType(), partition.getDataSetId());
      ps.append(System.lineSeparator());
      ps.println("==========================================");
      SortedSet<CrawlError> items;
      SortedMap<String, SortedSet<CrawlError>> partitionData = partition.getData();
      for (String key : partitionData.keySet())
      {
         ps.format("%s", key);
         ps.println();
         ps.println("------------------------------------------");
         items = partitionData.get(key);
         for (CrawlError item : items)
         {
            ps.format(" %s - %s", item.getRecordId(), item.getErrorStackTrace());
            ps.println();
         }
         ps.println();
      }
   }
}
