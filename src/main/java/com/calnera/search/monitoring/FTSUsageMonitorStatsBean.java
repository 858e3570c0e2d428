/*
 * Holds the statistics gathered while indexing runs, so they can be filled in stage by stage and
 * read back for reporting. Three concurrent maps, keyed by string, each hold an inner map from
 * string to a per-stage stats object. Plain long fields hold totals and timings, and there is also
 * an indexing-type string and a system-details object. The nested stats classes are inner
 * (non-static) classes, so each instance has to be created through an existing bean. Each nested
 * class's toString gives its values as labelled lines separated by newlines.
 */
package com.calnera.search.monitoring;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

//This bean stores data computed during various stages of indexing.
public class FTSUsageMonitorStatsBean {
	/**
	 * Two-level lookup: the outer key picks a group and the inner key picks one HandlerChunkStats.
	 * Only the outer map is declared concurrent. The inner maps are whatever Map the caller
	 * stores, so their thread behaviour depends on that choice.
	 */
	private ConcurrentHashMap<String, Map<String, HandlerChunkStats> > handlerChunkStatsMap = new ConcurrentHashMap<String, Map<String, HandlerChunkStats> >();
	private ConcurrentHashMap<String, Map<String, ProducerStats> > producerStatsMap = new ConcurrentHashMap<String, Map<String, ProducerStats> >();
	private ConcurrentHashMap<String, Map<String, IteratorStats> > iteratorStatsMap = new ConcurrentHashMap<String, Map<String, IteratorStats> >();
	/**
	 * All the numeric totals start at zero and change only through their setters. Each setter
	 * overwrites the value rather than adding to it, so a caller that accumulates must read, add
	 * and set again.
	 */
	private long dataLoaderProcessingTime;
	private long docsPostedToCV;
	private long doPostProcessingTime;
	private long initDataLoaderProcessingTime;
	private long numOfIdsOrganizedByVault;
	private long organizeIdsByVaultProcessingTime;
	private long successfullyDataLoadedBOCount;
	private long totalSyncProcessingTime;
	private long initDataLoaderCounter;
	private long numOfSyncs;
	private long numOfProcessedAccessLists;
	private long numOfSlices;
	private long accessListProcessingTime;
	private long accessListCVPostProcessingTime;
	/**
	 * Both start as null and stay null until their setters are called, so readers must handle null
	 * before setup has run.
	 */
	private String indexingType;
	private SystemDetails systemDetails; 
	
	/**
	 * Returns the field itself, not a copy. Entries that callers add through the returned map are
	 * therefore visible to anyone else who reads this bean.
	 */
	public ConcurrentHashMap <String, Map<String, HandlerChunkStats> > getHandlerChunkStatsMap() {
		return handlerChunkStatsMap;
	}
	/**
	 * Swaps in a new map reference. Callers still holding the old map keep writing to it unseen.
	 * Passing null stores null, which the getter then returns.
	 */
	public void setHandlerChunkStatsMap(ConcurrentHashMap<String, Map<String, HandlerChunkStats> > handlerChunkStatsMap) {
		this.handlerChunkStatsMap = handlerChunkStatsMap;
	}
	public ConcurrentHashMap<String, Map<String, ProducerStats> > getProducerStatsMap() {
		return producerStatsMap;
	}
	public void setProducerStatsMap(ConcurrentHashMap<String, Map<String, ProducerStats> > producerStatsMap) {
		this.producerStatsMap = producerStatsMap;
	}
	public ConcurrentHashMap<String, Map<String, IteratorStats> > getIteratorStatsMap() {
		return iteratorStatsMap;
	}
	public void setIteratorStatsMap(
			ConcurrentHashMap<String, Map<String, IteratorStats> > iteratorStatsMap) {
		this.iteratorStatsMap = iteratorStatsMap;
	}
	public long getTotalSyncProcessingTime() {
		return totalSyncProcessingTime;
	}
	public void setTotalSyncProcessingTime(long totalSyncProcessingTime) {
		this.totalSyncProcessingTime = totalSyncProcessingTime;
	}
	public long getNumOfSyncs() {
		return numOfSyncs;
	}
	public void setNumOfSyncs(long numOfSyncs) {
		this.numOfSyncs = numOfSyncs;
	}
	public long getDataLoaderProcessingTime() {
		return dataLoaderProcessingTime;
	}
	public void setDataLoaderProcessingTime(long dataLoaderProcessingTime) {
		this.dataLoaderProcessingTime = dataLoaderProcessingTime;
	}
	public long getSuccessfullyDataLoadedBOCount() {
		return successfullyDataLoadedBOCount;
	}
	public void setSuccessfullyDataLoadedBOCount(long successfullyDataLoadedBOCount) {
		this.successfullyDataLoadedBOCount = successfullyDataLoadedBOCount;
	}
	public long getNumOfIdsOrganizedByVault() {
		return numOfIdsOrganizedByVault;
	}
	public void setNumOfIdsOrganizedByVault(long numOfIdsOrganizedByVault) {
		this.numOfIdsOrganizedByVault = numOfIdsOrganizedByVault;
	}
	public long getOrganizeIdsByVaultProcessingTime() {
		return organizeIdsByVaultProcessingTime;
	}
	public void setOrganizeIdsByVaultProcessingTime(
			long organizeIdsByVaultProcessingTime) {
		this.organizeIdsByVaultProcessingTime = organizeIdsByVaultProcessingTime;
	}
	public long getInitDataLoaderProcessingTime() {
		return initDataLoaderProcessingTime;
	}
	public void setInitDataLoaderProcessingTime(long initDataLoaderProcessingTime) {
		this.initDataLoaderProcessingTime = initDataLoaderProcessingTime;
	}
	public long getInitDataLoaderCounter() {
		return initDataLoaderCounter;
	}
	public void setInitDataLoaderCounter(long initDataLoaderCounter) {
		this.initDataLoaderCounter = initDataLoaderCounter;
	}
	public long getDocsPostedToCV() {
		return docsPostedToCV;
	}
	public void setDocsPostedToCV(long docsPostedToCV) {
		this.docsPostedToCV = docsPostedToCV;
	}
	public long getDoPostProcessingTime() {
		return doPostProcessingTime;
	}
	public void setDoPostProcessingTime(long doPostProcessingTime) {
		this.doPostProcessingTime = doPostProcessingTime;
	}
	public long getNumOfSlices() {
		return numOfSlices;
	}
	public void setNumOfSlices(long numOfSlices) {
		this.numOfSlices = numOfSlices;
	}
	public long getAccessListProcessingTime() {
		return accessListProcessingTime;
	}
	public void setAccessListProcessingTime(long accessListProcessingTime) {
		this.accessListProcessingTime = accessListProcessingTime;
	}
	public long getAccessListCVPostProcessingTime() {
		return accessListCVPostProcessingTime;
	}
	public void setAccessListCVPostProcessingTime(
			long accessListCVPostProcessingTime) {
		this.accessListCVPostProcessingTime = accessListCVPostProcessingTime;
	}
	public long getNumOfProcessedAccessLists() {
		return numOfProcessedAccessLists;
	}
	public void setNumOfProcessedAccessLists(long numOfProcessedAccessLists) {
		this.numOfProcessedAccessLists = numOfProcessedAccessLists;
	}
	public String getIndexingType() {
		return indexingType;
	}
	public void setIndexingType(String indexingType) {
		this.indexingType = indexingType;
	}
	public SystemDetails getSystemDetails() {
		return systemDetails;
	}
	public void setSystemDetails(SystemDetails systemDetails) {
		this.systemDetails = systemDetails;
	}
	/**
	 * Per-handler chunk totals. As an inner class it is created with bean.new HandlerChunkStats().
	 * Its counters are int, unlike the long totals elsewhere in the bean, so they are limited to
	 * int range.
	 */
	public class HandlerChunkStats{
		private int totalNumberOfChunks=0;
		private int totalNumberOfEvents=0;
		private int totalModifiedCount=0;
		private long incrementalHandlerProcessingTime=0;
		
		public int getTotalNumberOfChunks() {
			return totalNumberOfChunks;
		}
		public void setTotalNumberOfChunks(int totalNumberOfChunks) {
			this.totalNumberOfChunks = totalNumberOfChunks;
		}
		public int getTotalNumberOfEvents() {
			return totalNumberOfEvents;
		}
		public void setTotalNumberOfEvents(int totalNumberOfEvents) {
			this.totalNumberOfEvents = totalNumberOfEvents;
		}
		public int getTotalModifiedCount() {
			return totalModifiedCount;
		}
		public void setTotalModifiedCount(int totalModifiedCount) {
			this.totalModifiedCount = totalModifiedCount;
		}
		public long getIncrementalHandlerProcessingTime() {
			return incrementalHandlerProcessingTime;
		}
		public void setIncrementalHandlerProcessingTime(
				long incrementalHandlerProcessingTime) {
			this.incrementalHandlerProcessingTime = incrementalHandlerProcessingTime;
		}
		/**
		 * Four labelled lines. For example, 3 chunks, 40 events, 12 modified and 250 ms print as
		 * "Total Number of Chunks Processed = 3" followed by three more lines ending "= 250".
		 */
		public String toString(){
			return "Total Number of Chunks Processed = "+ totalNumberOfChunks+"\nTotal Number of Events Processed = "+ totalNumberOfEvents+"\nTotal Number of BO/CO modified = "+ totalModifiedCount+"\nTotal processing time(in ms) for all chunks = "+incrementalHandlerProcessingTime;
		}
	}
	
	/**
	 * Producer totals, created through an enclosing bean. Its toString describes
	 * totalTimeProducerActive as covering filtering time plus dov/iov time, but nothing here ties
	 * that value to dovIovComputationsProcessingTime.
	 */
	public class ProducerStats{
		private long totalPhysicalIdsToIndex;
		private long totalFilteredBOsInIDQueue;
		private long totalTimeProducerActive;
		private long totalNumberOfDovIovComputations;
		private long dovIovComputationsProcessingTime;
		public long getTotalPhysicalIdsToIndex() {
			return totalPhysicalIdsToIndex;
		}
		public void setTotalPhysicalIdsToIndex(long totalPhysicalIdsToIndex) {
			this.totalPhysicalIdsToIndex = totalPhysicalIdsToIndex;
		}
		public long getTotalFilteredBOsInIDQueue() {
			return totalFilteredBOsInIDQueue;
		}
		public void setTotalFilteredBOsInIDQueue(long totalFilteredBOsInIDQueue) {
			this.totalFilteredBOsInIDQueue = totalFilteredBOsInIDQueue;
		}
		public long getTotalTimeProducerActive() {
			return totalTimeProducerActive;
		}
		public void setTotalTimeProducerActive(long totalTimeProducerActive) {
			this.totalTimeProducerActive = totalTimeProducerActive;
		}
		public long getTotalNumberOfDovIovComputations() {
			return totalNumberOfDovIovComputations;
		}
		public void setTotalNumberOfDovIovComputations(
				long totalNumberOfDovIovComputations) {
			this.totalNumberOfDovIovComputations = totalNumberOfDovIovComputations;
		}
		public long getDovIovComputationsProcessingTime() {
			return dovIovComputationsProcessingTime;
		}
		public void setDovIovComputationsProcessingTime(
				long dovIovComputationsProcessingTime) {
			this.dovIovComputationsProcessingTime = dovIovComputationsProcessingTime;
		}
		/**
		 * The empty-string term adds nothing; it only lets the concatenation continue onto the
		 * next source line. The active-time line comes last, after the dov/iov count and time.
		 */
		public String toString(){
			return "Total number of physical ids that have to be processed = "+ totalPhysicalIdsToIndex+"\nTotal number of BOs that have been filtered(based on type, policy, state) = "+ totalFilteredBOsInIDQueue+"\nTotal number of dov/iov computations = "+totalNumberOfDovIovComputations+ "\nTotal time(in ms) taken to perform dov/iov computations = "+dovIovComputationsProcessingTime+"" +
					"\nTotal time(in ms) for which the id thread was active(i.e. time for filtering BOs + time for dov/iov computations) = "+totalTimeProducerActive;
		}
	
	}
	
	/**
	 * Per-iterator result. errorsFound starts false and processingTime starts at zero, so an
	 * instance that was never set reports success with no time spent.
	 */
	public class IteratorStats{
		private long   numOfObjectsIndexed;
		private boolean errorsFound;
	    private long processingTime;
		public long getNumOfObjectsIndexed() {
			return numOfObjectsIndexed;
		}
		public void setNumOfObjectsIndexed(long numOfObjectsIndexed) {
			this.numOfObjectsIndexed = numOfObjectsIndexed;
		}
		public boolean isErrorsFound() {
			return errorsFound;
		}
		public void setErrorsFound(boolean errorsFound) {
			this.errorsFound = errorsFound;
		}
		public long getProcessingTime() {
			return processingTime;
		}
		public void setProcessingTime(long processingTime) {
			this.processingTime = processingTime;
		}
		
		/**
		 * Three lines. For example, 500 objects, no errors and 1200 ms print "Total number of
		 * objects indexed = 500", then "Errors Found = false", then the time line ending "= 1200".
		 */
		public String toString(){
			return "Total number of objects indexed = "+numOfObjectsIndexed+"\nErrors Found = "+ errorsFound+ "\nTotal processing time(in ms) for all business objects and relationships = "+ processingTime;
		}
	}
	
	/**
	 * Holds machine and memory figures that callers supply. Nothing in this class reads them from
	 * the runtime, so they are only as current as the last set call.
	 */
	public class SystemDetails{
		private String osDetails;
		private  int numOfProcessors;
		private  long freeMemInBytes;
		private  long maxMemInBytes;
		private  long totalMemInBytes;
		public String getOsDetails() {
			return osDetails;
		}
		public void setOsDetails(String osDetails) {
			this.osDetails = osDetails;
		}
		public int getNumOfProcessors() {
			return numOfProcessors;
		}
		public void setNumOfProcessors(int numOfProcessors) {
			this.numOfProcessors = numOfProcessors;
		}
		public long getFreeMemInBytes() {
			return freeMemInBytes;
		}
		public void setFreeMemInBytes(long freeMemInBytes) {
			this.freeMemInBytes = freeMemInBytes;
		}
		public long getMaxMemInBytes() {
			return maxMemInBytes;
		}
		public void setMaxMemInBytes(long maxMemInBytes) {
			this.maxMemInBytes = maxMemInBytes;
		}
		public long getTotalMemInBytes() {
			return totalMemInBytes;
		}
		public void setTotalMemInBytes(long totalMemInBytes) {
			this.totalMemInBytes = totalMemInBytes;
		}
		
		/**
		 * Prints max, then total, then free memory, which differs from the order of the fields.
		 * For example, with 8 cores the second line reads "Number of processor cores = 8".
		 */
		public String toString(){
			return "Operating System Details = "+osDetails+"\nNumber of processor cores = "+ numOfProcessors+"\nMax Memory(in bytes) available to the JVM(generally, -Xmx) = "+maxMemInBytes+"\nTotal Memory currently available(in bytes,  generally between -Xms and -Xmx) = "+totalMemInBytes+"\nTotal Free Memory(in bytes) = "+freeMemInBytes;
		}
	}
	

}
