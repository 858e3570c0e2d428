package com.calnera.search.index.iterator.producer;

import com.ds.apollo.er.crawler.dataset.IPartitionWriterEventListener;
import com.ds.apollo.er.crawler.dataset.PartitionWriter;

/**
 * Mutable holder for a partition's writer, listener and id counters. Nothing here is synchronized.
 */
public class PartitionBean {
	private String partitionId;
	private PartitionWriter<String> partitionWriter;
	private String partitionType;
	private String partitionPriorityType;
	private int totalIdsCount;
	private int totalIdsCountLimit;
	private IPartitionWriterEventListener eventListener;
	/**
	 * @param partitionPriorityType
	 * @param totalIdsCountLimit
	 */
	public PartitionBean(String partitionPriorityType, int totalIdsCountLimit) {
		// Only the priority type and limit are set. The other fields stay null or 0 until their
		// setters run. The priority type has no setter, so it is fixed at construction.
		super();
		this.partitionPriorityType = partitionPriorityType;
		this.totalIdsCountLimit = totalIdsCountLimit;
	}
	
	/**
	 * @return the partition type
	 */
	public String getPartitionType() {
		return partitionType;
	}
	/**
	 * @param partitionType the partition type to set
	 */
	public void setPartitionType(String partitionType) {
		this.partitionType = partitionType;
	}
	/**
	 * @return the partitionPriorityType
	 */
	public String getPartitionPriorityType() {
		return partitionPriorityType;
	}
	
	/**
	 * @return the totalIdsCount
	 */
	public int getTotalIdsCount() {
		return totalIdsCount;
	}
	/**
	 * @param totalIdsCount the totalIdsCount to set
	 */
	public void setTotalIdsCount(int totalIdsCount) {
		// No check against totalIdsCountLimit is made here; keeping the count within it is left to
		// callers.
		this.totalIdsCount = totalIdsCount;
	}
	/**
	 * @return the totalIdsCountLimit
	 */
	public int getTotalIdsCountLimit() {
		return totalIdsCountLimit;
	}
	/**
	 * @param totalIdsCountLimit the totalIdsCountLimit to set
	 */
	public void setTotalIdsCountLimit(int totalIdsCountLimit) {
		this.totalIdsCountLimit = totalIdsCountLimit;
	}
	/**
	 * @return the eventListener
	 */
	public IPartitionWriterEventListener getEventListener() {
		return eventListener;
	}
	/**
	 * @param eventListener the eventListener to set
	 */
	public void setEventListener(IPartitionWriterEventListener eventListener) {
		this.eventListener = eventListener;
	}
	/**
	 * @return the partitionId
	 */
	public String getPartitionId() {
		return partitionId;
	}
	/**
	 * @param partitionId the partitionId to set
	 */
	public void setPartitionId(String partitionId) {
		this.partitionId = partitionId;
	}
	/**
	 * @return the partitionWriter
	 */
	public PartitionWriter<String> getPartitionWriter() {
		return partitionWriter;
	}
	/**
	 * @param partitionWriter the partitionWriter to set
	 */
	public void setPartitionWriter(PartitionWriter<String> partitionWriter) {
		this.partitionWriter = partitionWriter;
	}

}
