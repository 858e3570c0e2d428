/*
 * Contract for keeping a shared priority queue of partition beans, plus the names of the
 * environment variables that size the ordinary and MIB queues and the default capacity used when
 * they are unset.
 */
package com.calnera.search.index.iterator;

import com.calnera.search.index.config.CrawlerConfig;

import java.util.concurrent.PriorityBlockingQueue;

import matrix.util.MatrixException;

public interface IPartitionPrioritizer {

	public static final String CONST_PARTITION_PRIORITY_QUEUE_SIZE = "PARTITION_PRIORITY_QUEUE_SIZE";

	public static final String CONST_MIB_PARTITION_PRIORITY_QUEUE_SIZE = "MIB_PARTITION_PRIORITY_QUEUE_SIZE";

	public static final String CONST_MIB_VAULT = "MIB_ALL_VAULTS";

	public static final String CONST_VAULT_POISON = "POISON";

	/**
	 * Initial capacity only: a PriorityBlockingQueue grows past it, so this does not bound the
	 * queue.
	 */
	public static final int DEFAULT_PARTITION_PRIORITY_QUEUE_SIZE = 200000;
	
	public PriorityBlockingQueue<PartitionPrioritizer.PartitionPriorityBean> getPartitionPriorityQueue() throws MatrixException;

	public void addPartitionToPartitionPriorityQueue(CrawlerConfig crawlerCfg, PartitionPrioritizer.PartitionPriorityBean partitionPriorityBean) throws MatrixException;

	public void makePartitionPriorityQueue(CrawlerConfig crawlerCfg) throws MatrixException;

}
