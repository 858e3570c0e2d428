/*
 * Builds and parses "IndexStats" usage log entries so that indexing statistics can be collected
 * into registered stats beans. The create methods write a line of the form "IndexStats ::::
 * <name>: v1 ; v2 ; ...". When addMonitoringStats or parseLogEntry receives such a line, it picks
 * a handler by the name part. Each handler reads the values after the last colon and either adds
 * them to that bean's counters or overwrites its fields. All of this state lives in the shared
 * static monitor list and the beans in it, so entries passed in before a bean is registered never
 * reach that bean.
 */
package com.calnera.search.monitoring;

import com.calnera.search.index.config.Config;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class FTSUsageMonitor {

  /**
   * Copy-on-write list, so parseLogEntry iterates over a snapshot; beans registered or removed
   * during a parse neither throw nor affect that loop.
   */
  private static final CopyOnWriteArrayList<FTSUsageMonitorStatsBean> MONITORS_LIST = new CopyOnWriteArrayList<>();
  
  private static final String ACCESS_LIST_STATS = "accessListStats";
  private static final String CHUNK_STATS = "chunkStats";
  private static final String COMPUTE_OWNERSHIP_VECTORS = "computeOwnershipVectors";
  private static final String DO_POST = "doPost";
  private static final String INIT_DATALOADER = "initDataLoader";
  private static final String ITERATOR_STATS = "iteratorStats";
  private static final String LOAD_RESULTS = "loadResults";
  private static final String ORGANIZE_IDS_BY_VAULT = "organizeIdsByVault";
  /**
   * The colon ends the stat name and the semicolons separate values, so no value may contain ":"
   * or ";"; otherwise the split in parseForActualStats yields a different count and the handler
   * drops the entry.
   */
  private static final String SEPARATOR_COLON = ":";
  private static final String SEPARATOR_SEMICOLON = ";";
  private static final String STARTUP_PRODUCER = "startUpProducer";
  private static final String SYNC = "sync";
  
  /**
   * Neither ":" nor ";" is a regex metacharacter, so these patterns split on the literal
   * characters.
   */
  private static final Pattern SEPARATOR_COLON_PATTERN = Pattern.compile(SEPARATOR_COLON);
  private static final Pattern SEPARATOR_SEMICOLON_PATTERN = Pattern.compile(SEPARATOR_SEMICOLON);

  /**
   * Joins INDEX_STATS to the stat name; parseLogEntry matches on INDEX_STATS + this + name, so
   * builders and parser must use the same spacing.
   */
  public static final String SEPARATOR_COLONS = " :::: ";
  /**
   * Matched by parseLogEntry to route six-value entries into the bean's indexing type and system
   * details.
   */
  public static final String START_INDEX = "startIndex";
  public static final String UPDATE_INDEX = "updateIndex";
  public static final String INDEX_STATS = "IndexStats";
  
  
  
  /**
   * The list allows duplicates, so a bean added twice receives every entry twice and its
   * accumulated counters double.
   */
  public static void registerMonitor(FTSUsageMonitorStatsBean bean){
    MONITORS_LIST.add(bean);
  }
  
  /**
   * Removes the first element equal to the bean; a second registration of the same bean stays in
   * the list.
   */
  public static void removeMonitor(FTSUsageMonitorStatsBean bean){
    MONITORS_LIST.remove(bean);
  }
  
  /**
   * Delegates to parseLogEntry; nothing is stored when no monitor is registered.
   */
  public static void addMonitoringStats(String log){
    parseLogEntry(log);
  }
  
  /**
   * Example: (5, 120) gives "IndexStats :::: loadResults: 5 ; 120", which parseLoadResultsEntry
   * reads as 5 loaded objects and 120 time units.
   */
  public static String createLoadResultLogEntry(int resultSize, long processingTime){
    StringBuilder doLoadBuilder = new StringBuilder();
    doLoadBuilder.append(INDEX_STATS);
    doLoadBuilder.append(SEPARATOR_COLONS);
    doLoadBuilder.append(LOAD_RESULTS);
    doLoadBuilder.append(SEPARATOR_COLON);
    doLoadBuilder.append(" ");
    doLoadBuilder.append(resultSize);
    doLoadBuilder.append(" ");
    doLoadBuilder.append(SEPARATOR_SEMICOLON);
    doLoadBuilder.append(" ");
    doLoadBuilder.append(processingTime);
    return doLoadBuilder.toString();
  }
  
  /**
   * The moId value goes in the second slot, which parseStartupProducerEntry uses as the outer key
   * of the producer stats map, with hostName as the inner key.
   */
  public static String createStartUpProducerLogEntry(String hostName, String moId, int numOfObjectIDsToIndex, int numOfFilteredObjectIDs,long processingTime){
    StringBuilder doLoadBuilder = new StringBuilder();
    doLoadBuilder.append(INDEX_STATS);
    doLoadBuilder.append(SEPARATOR_COLONS);
    doLoadBuilder.append(STARTUP_PRODUCER);
    doLoadBuilder.append(SEPARATOR_COLON);
    doLoadBuilder.append(" ");
    doLoadBuilder.append(hostName);
    doLoadBuilder.append(" ");
    doLoadBuilder.append(SEPARATOR_SEMICOLON);
    doLoadBuilder.append(" ");
    doLoadBuilder.append(moId);
    doLoadBuilder.append(" ");
    doLoadBuilder.append(SEPARATOR_SEMICOLON);
    doLoadBuilder.append(" ");
    doLoadBuilder.append(numOfObjectIDsToIndex);
    doLoadBuilder.append(" ");
    doLoadBuilder.append(SEPARATOR_SEMICOLON);
    doLoadBuilder.append(" ");
    doLoadBuilder.append(numOfFilteredObjectIDs);
    doLoadBuilder.append(" ");
    doLoadBuilder.append(SEPARATOR_SEMICOLON);
    doLoadBuilder.append(" ");
    doLoadBuilder.append(processingTime);
    return doLoadBuilder.toString();
  }
  
  /**
   * The timestamp is the outer map key when parsed, so a timestamp text containing a colon would
   * break the split and the entry would be ignored.
   */
  public static String createComputeOwnershipVectorsLogEntry(String hostName, String timestamp, int numOfOVsIOVsExamined, long processingTime){
    StringBuilder doLoadBuilder = new StringBuilder();
    doLoadBuilder.append(INDEX_STATS);
    doLoadBuilder.append(SEPARATOR_COLONS);
    doLoadBuilder.append(COMPUTE_OWNERSHIP_VECTORS);
    doLoadBuilder.append(SEPARATOR_COLON);
    doLoadBuilder.append(" ");
    doLoadBuilder.append(hostName);
    doLoadBuilder.append(" ");
    doLoadBuilder.append(SEPARATOR_SEMICOLON);
    doLoadBuilder.append(" ");
    doLoadBuilder.append(timestamp);
    doLoadBuilder.append(" ");
    doLoadBuilder.append(SEPARATOR_SEMICOLON);
    doLoadBuilder.append(" ");
    doLoadBuilder.append(numOfOVsIOVsExamined);
    doLoadBuilder.append(" ");
    doLoadBuilder.append(SEPARATOR_SEMICOLON);
    doLoadBuilder.append(" ");
    doLoadBuilder.append(processingTime);
    return doLoadBuilder.toString();
  }
  
  /**
   * Time is written before the document count, matching parseDoPost, which reads index 0 as time;
   * e.g. (300, 12) gives "IndexStats :::: doPost: 300 ; 12".
   */
  public static String createDoPostLogEntry(long processingTime, long numDocsPosted){
    StringBuilder doLoadBuilder = new StringBuilder();
    doLoadBuilder.append(INDEX_STATS);
    doLoadBuilder.append(SEPARATOR_COLONS);
    doLoadBuilder.append(DO_POST);
    doLoadBuilder.append(SEPARATOR_COLON);
    doLoadBuilder.append(" ");
    doLoadBuilder.append(processingTime);
    doLoadBuilder.append(" ");
    doLoadBuilder.append(SEPARATOR_SEMICOLON);
    doLoadBuilder.append(" ");
    doLoadBuilder.append(numDocsPosted);
    return doLoadBuilder.toString();
  }
  
  /**
   * Written order is buID, tenant, count, error flag, time; parseIteratorEntry keys the outer map
   * by tenant and the inner map by buID.
   */
  public static String createIteratorStatsLogEntry(String buID, String tenant, int numObjectsIndex, boolean errorsFound, long processingTime){
    StringBuilder doLoadBuilder = new StringBuilder();
    doLoadBuilder.append(INDEX_STATS);
    doLoadBuilder.append(SEPARATOR_COLONS);
    doLoadBuilder.append(ITERATOR_STATS);
    doLoadBuilder.append(SEPARATOR_COLON);
    doLoadBuilder.append(" ");
    doLoadBuilder.append(buID);
    doLoadBuilder.append(" ");
    doLoadBuilder.append(SEPARATOR_SEMICOLON);
    doLoadBuilder.append(" ");
    doLoadBuilder.append(tenant);
    doLoadBuilder.append(" ");
    doLoadBuilder.append(SEPARATOR_SEMICOLON);
    doLoadBuilder.append(" ");
    doLoadBuilder.append(numObjectsIndex);
    doLoadBuilder.append(" ");
    doLoadBuilder.append(SEPARATOR_SEMICOLON);
    doLoadBuilder.append(" ");
    doLoadBuilder.append(errorsFound);
    doLoadBuilder.append(" ");
    doLoadBuilder.append(SEPARATOR_SEMICOLON);
    doLoadBuilder.append(" ");
    doLoadBuilder.append(processingTime);
    return doLoadBuilder.toString();
  }
  
  /**
   * Single value, so parseInitDataLoader accepts it only when exactly one field results.
   */
  public static String createInitDataLoaderLogEntry(long processingTime){
    StringBuilder doLoadBuilder = new StringBuilder();
    doLoadBuilder.append(INDEX_STATS);
    doLoadBuilder.append(SEPARATOR_COLONS);
    doLoadBuilder.append(INIT_DATALOADER);
    doLoadBuilder.append(SEPARATOR_COLON);
    doLoadBuilder.append(" ");
    doLoadBuilder.append(processingTime);
    return doLoadBuilder.toString();
  }
  
  /**
   * Parsed as count then time by parseOrganizeIdsByVault, both added to the bean's totals.
   */
  public static String createOrganizeIdByVaultLogEntry(int numOfIdsOrganizedByVal, long processingTime){
    StringBuilder doLoadBuilder = new StringBuilder();
    doLoadBuilder.append(INDEX_STATS);
    doLoadBuilder.append(SEPARATOR_COLONS);
    doLoadBuilder.append(ORGANIZE_IDS_BY_VAULT);
    doLoadBuilder.append(SEPARATOR_COLON);
    doLoadBuilder.append(" ");
    doLoadBuilder.append(numOfIdsOrganizedByVal);
    doLoadBuilder.append(" ");
    doLoadBuilder.append(SEPARATOR_SEMICOLON);
    doLoadBuilder.append(" ");
    doLoadBuilder.append(processingTime);
    return doLoadBuilder.toString();
  }
  
  /**
   * Each registered bean gets the same entry; a null entry throws NullPointerException only if at
   * least one bean is registered. A value that fails Integer or Long parsing throws out of the
   * loop, so beans later in the list miss that entry.
   */
  public static void parseLogEntry(String logEntry) {
    for(FTSUsageMonitorStatsBean bean : MONITORS_LIST){
      // The first matching name wins; an entry that matches no name is ignored.
      if(logEntry.contains(INDEX_STATS + SEPARATOR_COLONS + START_INDEX)){
        parseStartIndexEntry(bean, logEntry);
      } else if(logEntry.contains(INDEX_STATS + SEPARATOR_COLONS + ACCESS_LIST_STATS)){
        parseAccessListEntry(bean, logEntry);
      } else if(logEntry.contains(INDEX_STATS + SEPARATOR_COLONS + CHUNK_STATS)){
        parseChunkStatsEntry(bean, logEntry);
      } else if(logEntry.contains(INDEX_STATS + SEPARATOR_COLONS + COMPUTE_OWNERSHIP_VECTORS)){
        parseOwnershipVectorEntry(bean, logEntry);
      } else if(logEntry.contains(INDEX_STATS + SEPARATOR_COLONS + DO_POST)){
        parseDoPost(bean, logEntry);
      } else if(logEntry.contains(INDEX_STATS + SEPARATOR_COLONS + INIT_DATALOADER)){
        parseInitDataLoader(bean, logEntry);
      } else if(logEntry.contains(INDEX_STATS + SEPARATOR_COLONS + ITERATOR_STATS )){
        parseIteratorEntry(bean, logEntry);     
      } else if(logEntry.contains(INDEX_STATS + SEPARATOR_COLONS + LOAD_RESULTS)){
        parseLoadResultsEntry(bean, logEntry);
      } else if(logEntry.contains(INDEX_STATS + SEPARATOR_COLONS + ORGANIZE_IDS_BY_VAULT)){
        parseOrganizeIdsByVault(bean, logEntry);
      } else if(logEntry.contains(INDEX_STATS + SEPARATOR_COLONS + STARTUP_PRODUCER)){
        parseStartupProducerEntry(bean, logEntry);
      } else if(logEntry.contains(INDEX_STATS + SEPARATOR_COLONS + SYNC)){
        parseSyncEntry(bean, logEntry);
      }
    }
  }
  
  /**
   * Overwrites rather than accumulates: each valid entry replaces the indexing type and system
   * details.
   */
  private static void parseStartIndexEntry(FTSUsageMonitorStatsBean bean, String logEntry){
    String[] parsedWords = parseForActualStats(logEntry);
    if(parsedWords == null || parsedWords.length != 6){
      return;
    }
    // A new inner SystemDetails is attached to the bean before it is filled, so the previous
    // details object is dropped.
    FTSUsageMonitorStatsBean.SystemDetails details = bean.new SystemDetails();
    bean.setIndexingType(parsedWords[0].trim());
    bean.setSystemDetails(details);
    details.setOsDetails(parsedWords[1].trim());
    details.setNumOfProcessors(Integer.parseInt(parsedWords[2].trim()));
    details.setMaxMemInBytes(Long.parseLong(parsedWords[3].trim()));
    details.setTotalMemInBytes(Long.parseLong(parsedWords[4].trim()));
    details.setFreeMemInBytes(Long.parseLong(parsedWords[5].trim()));    
  }
  
  private static void parseAccessListEntry(FTSUsageMonitorStatsBean bean, String logEntry){
    String[] parsedWords = parseForActualStats(logEntry);
    
    // A two-value entry counts only while event-based ACL crawling is enabled; otherwise it falls
    // through and, not being four values, is ignored.
    if(parsedWords != null && parsedWords.length == 2 && Config.useEventBasedAclCrawling()){
      bean.setNumOfProcessedAccessLists(Integer.parseInt(parsedWords[0].trim()));
      bean.setAccessListProcessingTime(Long.parseLong(parsedWords[1].trim()));
    } else if(parsedWords != null && parsedWords.length == 4){
      bean.setNumOfSlices(Integer.parseInt(parsedWords[0].trim()));
      bean.setNumOfProcessedAccessLists(Integer.parseInt(parsedWords[1].trim()));
      bean.setAccessListProcessingTime(Long.parseLong(parsedWords[2].trim()));
      bean.setAccessListCVPostProcessingTime(Long.parseLong(parsedWords[3].trim()));
    }
  }
  
  /**
   * Values are events, handler name, chunk timestamp, modified count and time; stats are grouped
   * by timestamp, then by handler.
   */
  private static void parseChunkStatsEntry(FTSUsageMonitorStatsBean bean, String logEntry){
    String[] parsedWords = parseForActualStats(logEntry);
    if(parsedWords == null || parsedWords.length != 5){
      return;
    }
    String handlerName = parsedWords[1].trim();
    String chunkTimestamp = parsedWords[2].trim();
    FTSUsageMonitorStatsBean.HandlerChunkStats handlerChunkStats = null;
    
    ConcurrentMap<String, Map<String, FTSUsageMonitorStatsBean.HandlerChunkStats>> handlerChunkStatsMap = 
        bean.getHandlerChunkStatsMap();
    
    // trim never returns null, so in practice this skips entries whose handler is the text "null",
    // as StringBuilder writes for a null String.
    if(handlerName == null || "null".equalsIgnoreCase(handlerName)){
      return;
    }
    
    // Get-or-create: a new timestamp creates a new inner map holding a fresh HandlerChunkStats for
    // this handler.
    if(handlerChunkStatsMap != null && !handlerChunkStatsMap.containsKey(chunkTimestamp)){
      handlerChunkStats = bean.new HandlerChunkStats();
      Map<String, FTSUsageMonitorStatsBean.HandlerChunkStats> statsMap = new HashMap<>();
      statsMap.put(handlerName, handlerChunkStats);
      handlerChunkStatsMap.put(chunkTimestamp, statsMap);
    } else {
      Map<String, FTSUsageMonitorStatsBean.HandlerChunkStats> statsMap = handlerChunkStatsMap.get(chunkTimestamp);
      // Timestamp already known but handler new: add a fresh stats object to the existing inner
      // map.
      if(statsMap != null && !statsMap.containsKey(handlerName)){
        handlerChunkStats = bean.new HandlerChunkStats();
        statsMap.put(handlerName, handlerChunkStats);
      } else {
        handlerChunkStats = statsMap.get(handlerName);
      }
    }
    
    // Example: two entries with the same timestamp and handler, carrying 10 and 4 events, leave
    // chunks at 2 and events at 14.
    if(handlerChunkStats != null){
      handlerChunkStats.setTotalNumberOfChunks(handlerChunkStats.getTotalNumberOfChunks() + 1);
      handlerChunkStats.setTotalNumberOfEvents(handlerChunkStats.getTotalNumberOfEvents() + Integer.parseInt(parsedWords[0].trim()));
      handlerChunkStats.setTotalModifiedCount(handlerChunkStats.getTotalModifiedCount() + Integer.parseInt(parsedWords[3].trim()));
      handlerChunkStats.setIncrementalHandlerProcessingTime(handlerChunkStats.getIncrementalHandlerProcessingTime() + Long.parseLong(parsedWords[4].trim()));
    }
  }
  
  /**
   * Accumulates posting time and documents posted across all doPost entries.
   */
  private static void parseDoPost(FTSUsageMonitorStatsBean bean, String logEntry){
    String[] parsedWords = parseForActualStats(logEntry);
    if(parsedWords == null || parsedWords.length != 2){
      return;
    }
    
    bean.setDoPostProcessingTime(bean.getDoPostProcessingTime() + Long.parseLong(parsedWords[0].trim()));
    bean.setDocsPostedToCV(bean.getDocsPostedToCV() + Long.parseLong(parsedWords[1].trim()));
  }
  
  private static void parseInitDataLoader(FTSUsageMonitorStatsBean bean, String logEntry){
    String[] parsedWords = parseForActualStats(logEntry);
    if(parsedWords == null || parsedWords.length != 1){
      return;
    }
    
    // The counter counts entries, so average load time is processing time divided by this counter.
    bean.setInitDataLoaderCounter(bean.getInitDataLoaderCounter() + 1);
    bean.setInitDataLoaderProcessingTime(bean.getInitDataLoaderProcessingTime() + Long.parseLong(parsedWords[0].trim()));
  }
  
  /**
   * Both values are parsed as long, so the count field accepts values beyond int range.
   */
  private static void parseOrganizeIdsByVault(FTSUsageMonitorStatsBean bean, String logEntry){
    String[] parsedWords = parseForActualStats(logEntry);
    if(parsedWords == null || parsedWords.length != 2){
      return;
    }   
    
    bean.setNumOfIdsOrganizedByVault(bean.getNumOfIdsOrganizedByVault() + Long.parseLong(parsedWords[0].trim()));
    bean.setOrganizeIdsByVaultProcessingTime(bean.getOrganizeIdsByVaultProcessingTime() + Long.parseLong(parsedWords[1].trim()));
  }
  
  /**
   * Values are host, start time, computation count and time; keyed by start time, then host.
   */
  private static void parseOwnershipVectorEntry(FTSUsageMonitorStatsBean bean, String logEntry){
    String[] parsedWords = parseForActualStats(logEntry);
    if(parsedWords == null || parsedWords.length != 4){
      return;
    }
    String hostName = parsedWords[0].trim();
    String startTime = parsedWords[1].trim();
    FTSUsageMonitorStatsBean.ProducerStats producerStats = null;
    
    if(hostName == null || "null".equalsIgnoreCase(hostName)){
      return;
    }
    
    // This map is shared with startUpProducer entries, so both kinds of entry with the same key
    // pair update one ProducerStats object.
    ConcurrentMap<String, Map<String, FTSUsageMonitorStatsBean.ProducerStats>> producerStatsMap = bean.getProducerStatsMap();
    if(producerStatsMap != null && !producerStatsMap.containsKey(startTime)){
      producerStats = bean.new ProducerStats();
      Map<String, FTSUsageMonitorStatsBean.ProducerStats> statsMap = new HashMap<>();
      statsMap.put(hostName, producerStats);
      producerStatsMap.put(startTime, statsMap);
    } else {
      Map<String, FTSUsageMonitorStatsBean.ProducerStats> statsMap = producerStatsMap.get(startTime);
      if(statsMap != null && !statsMap.containsKey(hostName)){
        producerStats = bean.new ProducerStats();
        statsMap.put(hostName, producerStats);
      } else {
        producerStats = statsMap.get(hostName);
      }
    }
    
    if(producerStats != null){
      // Only the computation count and its time are added; producer totals from startUpProducer
      // entries on the same object are left as they are.
      producerStats.setTotalNumberOfDovIovComputations(producerStats.getTotalNumberOfDovIovComputations() + Long.parseLong(parsedWords[2].trim()));
      producerStats.setDovIovComputationsProcessingTime(producerStats.getDovIovComputationsProcessingTime() + Long.parseLong(parsedWords[3].trim()));
    }
  }
  
  /**
   * Values are the first key, the second key, object count, error flag and time; the second value
   * is the outer key.
   */
  private static void parseIteratorEntry(FTSUsageMonitorStatsBean bean, String logEntry){
    String[] parsedWords = parseForActualStats(logEntry);
    if(parsedWords == null || parsedWords.length != 5){
      return;
    }
    // Named hostName, but holds whatever the entry's first value is, which the iterator builder
    // fills with buID.
    String hostName = parsedWords[0].trim();
    String buIdTenant = parsedWords[1].trim();
    FTSUsageMonitorStatsBean.IteratorStats iteratorStats = null;
    
    if(hostName == null || "null".equalsIgnoreCase(hostName)){
      return;
    }
    
    ConcurrentMap<String, Map<String, FTSUsageMonitorStatsBean.IteratorStats>> iteratorStatsMap = 
        bean.getIteratorStatsMap();
    
    if(iteratorStatsMap != null && !iteratorStatsMap.containsKey(buIdTenant)){
      iteratorStats = bean.new IteratorStats();
      Map<String, FTSUsageMonitorStatsBean.IteratorStats> statsMap = new HashMap<>();
      statsMap.put(hostName, iteratorStats);
      iteratorStatsMap.put(buIdTenant, statsMap);
    } else {
      Map<String, FTSUsageMonitorStatsBean.IteratorStats> statsMap = iteratorStatsMap.get(buIdTenant);
      if(statsMap != null && !statsMap.containsKey(hostName)){
        iteratorStats = bean.new IteratorStats();
        statsMap.put(hostName, iteratorStats);
      } else {
        iteratorStats = statsMap.get(hostName);
      }
    }
    
    if(iteratorStats != null){
      iteratorStats.setNumOfObjectsIndexed(iteratorStats.getNumOfObjectsIndexed() + 
          Long.parseLong(parsedWords[2].trim()));
      // Non-short-circuit OR makes the flag sticky: once any entry reports true, later false
      // entries leave it true. parseBoolean treats anything other than "true" (any case) as false.
      iteratorStats.setErrorsFound(iteratorStats.isErrorsFound() | 
          Boolean.parseBoolean(parsedWords[3].trim()));
      iteratorStats.setProcessingTime(iteratorStats.getProcessingTime() + 
          Long.parseLong(parsedWords[4].trim()));
    }
  }
  
  /**
   * Adds loaded object count and data loader time to the bean's running totals.
   */
  private static void parseLoadResultsEntry(FTSUsageMonitorStatsBean bean, String logEntry){
    String[] parsedWords = parseForActualStats(logEntry);
    if(parsedWords == null || parsedWords.length != 2){
      return;
    }
    
    bean.setSuccessfullyDataLoadedBOCount(bean.getSuccessfullyDataLoadedBOCount() + Long.parseLong(parsedWords[0].trim()));
    bean.setDataLoaderProcessingTime(bean.getDataLoaderProcessingTime() + Long.parseLong(parsedWords[1].trim()));
  }
  
  /**
   * Values are host, the second key (moId from the builder), IDs to index, filtered IDs and active
   * time.
   */
  private static void parseStartupProducerEntry(FTSUsageMonitorStatsBean bean, String logEntry){
    String[] parsedWords = parseForActualStats(logEntry);
    if(parsedWords == null || parsedWords.length != 5){
      return;
    }
    String hostName = parsedWords[0].trim();
    String startTime = parsedWords[1].trim();
    FTSUsageMonitorStatsBean.ProducerStats producerStats = null;
    
    if(hostName == null || "null".equalsIgnoreCase(hostName)){
      return;
    }
    
    // Same get-or-create steps as for ownership vectors, over the same producer stats map.
    ConcurrentMap<String, Map<String, FTSUsageMonitorStatsBean.ProducerStats>> producerStatsMap = bean.getProducerStatsMap();
    if(producerStatsMap != null && !producerStatsMap.containsKey(startTime)){
      producerStats = bean.new ProducerStats();
      Map<String, FTSUsageMonitorStatsBean.ProducerStats> statsMap = new HashMap<>();
      statsMap.put(hostName, producerStats);
      producerStatsMap.put(startTime, statsMap);
    } else {
      Map<String, FTSUsageMonitorStatsBean.ProducerStats> statsMap = producerStatsMap.get(startTime);
      if(statsMap != null && !statsMap.containsKey(hostName)){
        producerStats = bean.new ProducerStats();
        statsMap.put(hostName, producerStats);
      } else {
        producerStats = statsMap.get(hostName);
      }
    }
    
    if(producerStats != null){
      producerStats.setTotalPhysicalIdsToIndex(producerStats.getTotalPhysicalIdsToIndex() + Long.parseLong(parsedWords[2].trim()));
      producerStats.setTotalFilteredBOsInIDQueue(producerStats.getTotalFilteredBOsInIDQueue() + Long.parseLong(parsedWords[3].trim()));
      producerStats.setTotalTimeProducerActive(producerStats.getTotalTimeProducerActive() + Long.parseLong(parsedWords[4].trim()));
    }
  }
  
  /**
   * Each entry counts one sync and adds its time, giving totals from which an average can be
   * derived.
   */
  private static void parseSyncEntry(FTSUsageMonitorStatsBean bean, String logEntry){
    String[] parsedWords = parseForActualStats(logEntry);
    if(parsedWords == null || parsedWords.length != 1){
      return;
    }
    bean.setNumOfSyncs(bean.getNumOfSyncs() + 1);
    bean.setTotalSyncProcessingTime(bean.getTotalSyncProcessingTime() + Long.parseLong(parsedWords[0].trim()));
  }
  
  /**
   * Returns the trimmed-later value list, or null only if the colon split gives no elements.
   */
  private static String[] parseForActualStats(String logEntry){
    String[] parsedStats = null;
    // " :::: " yields empty pieces between its colons. Java drops only trailing empty strings, so
    // for "IndexStats :::: doPost: 300 ; 12" the last piece is " 300 ; 12".
    String[] parsedWords = SEPARATOR_COLON_PATTERN.split(logEntry);
    if (parsedWords != null && parsedWords.length > 0) {
      // Only text after the last colon is kept, so the stat name and header never reach the
      // semicolon split; e.g. " 300 ; 12" becomes [" 300 ", " 12"].
      String actualStats = parsedWords[parsedWords.length - 1];
      if(actualStats != null){
        parsedStats = SEPARATOR_SEMICOLON_PATTERN.split(actualStats);
      }
    }
    return parsedStats;
  }
}
