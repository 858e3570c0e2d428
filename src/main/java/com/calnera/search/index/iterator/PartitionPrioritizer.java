/*
 * Keeps one process-wide priority queue of partition beans per mode (MIB or not) and per tenant,
 * held in a static two-level map keyed first by the mode as "true" or "false" and then by tenant.
 * The constructor ensures the mode's inner map exists; makePartitionPriorityQueue creates the
 * tenant's queue on first need, and addPartitionToPartitionPriorityQueue calls it before each add,
 * so callers need not create the queue first. getPartitionPriorityQueue returns null until a queue
 * is made. The nested comparator orders beans by partition type, vault, priority type, lattice
 * type and creation time, and cleanupPartitionPriorityQueue removes and empties a tenant's queue.
 */
package com.calnera.search.index.iterator;

import com.ds.apollo.er.crawler.dataset.CrawlDataSet;
import com.calnera.search.Log;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.iterator.partition.DataSetTask;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;

import matrix.db.Context;
import matrix.util.MatrixException;

public class PartitionPrioritizer implements IPartitionPrioritizer {

	/**
	 * Static, so every instance with the same mode and tenant in the JVM reads and writes the same
	 * queue.
	 */
	protected static ConcurrentHashMap<String, ConcurrentHashMap<String, PriorityBlockingQueue<PartitionPriorityBean>>> tenantPartitionPriorityQueueMaps = 
			new ConcurrentHashMap<String, ConcurrentHashMap<String, PriorityBlockingQueue<PartitionPriorityBean>>>();

	protected final Context context;
	protected final String tenant;
	protected final boolean isMIB;

	/** 
	 * @param context the context used to resolve the tenant
	 * @param isMIB whether this prioritizer handles MIB partitions
	 */
	public PartitionPrioritizer(Context context, boolean isMIB) throws MatrixException {
		this.context = context;
		// The tenant is resolved once here and fixes which inner-map entry this instance uses.
		this.tenant = Config.getTenant(context);
		this.isMIB = isMIB;
		// putIfAbsent keeps an existing inner map, so a second prioritizer of the same mode does
		// not discard queues already created; the lock is the same class lock used by queue
		// creation and cleanup.
		synchronized (PartitionPrioritizer.class) {
			tenantPartitionPriorityQueueMaps.putIfAbsent(Boolean.toString(this.isMIB), new ConcurrentHashMap<String, PriorityBlockingQueue<PartitionPriorityBean>>());
		}
	}

	public PartitionPrioritizer(Context context) throws MatrixException {
		this(context, false);
	}

	public PriorityBlockingQueue<PartitionPriorityBean> getPartitionPriorityQueue() throws MatrixException {

		// The outer lookup finds the map made in the constructor; the inner lookup gives null
		// before the tenant's queue is made or after cleanup removed it.
		return tenantPartitionPriorityQueueMaps.get(Boolean.toString(isMIB)).get(tenant);

	}

	public void addPartitionToPartitionPriorityQueue(CrawlerConfig crawlerCfg, PartitionPriorityBean partitionPriorityBean) throws MatrixException {

		//need to create priority blocking queue
		makePartitionPriorityQueue(crawlerCfg);
		PriorityBlockingQueue<PartitionPriorityBean> partitionPriorityQueue = getPartitionPriorityQueue();
		// The queue orders beans with the comparator fixed at its creation, which calls equals on
		// partition type and priority type, so those must be non-null.
		partitionPriorityQueue.add(partitionPriorityBean);
		if(Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Added partition priority bean:{} to priority queue for isMIB:{}", partitionPriorityBean, Boolean.toString(isMIB));
		}
	}

	public void makePartitionPriorityQueue(CrawlerConfig crawlerCfg) throws MatrixException {

		PriorityBlockingQueue<PartitionPriorityBean> partitionPriorityQueue = getPartitionPriorityQueue();

		// When the tenant already has a queue nothing happens, so the comparator, whose
		// construction may query type priorities through the context, is built only on first
		// creation.
		if(partitionPriorityQueue == null){

			int queueSize = IPartitionPrioritizer.DEFAULT_PARTITION_PRIORITY_QUEUE_SIZE;
			String queueSizeText = null;
			try{
				// The MIB and ordinary queues read different variables, so each mode can be sized
				// separately.
				queueSizeText = (isMIB ? System.getenv(IPartitionPrioritizer.CONST_MIB_PARTITION_PRIORITY_QUEUE_SIZE):System.getenv(IPartitionPrioritizer.CONST_PARTITION_PRIORITY_QUEUE_SIZE));
				// A null or empty value keeps the default 200000; "5000" gives capacity 5000;
				// "abc" throws NumberFormatException and queueSize keeps the default because it
				// was not reassigned; a parsed value below 1 makes the queue constructor throw
				// IllegalArgumentException.
				queueSize = (queueSizeText == null ||  queueSizeText.isEmpty()) ? queueSize : Integer.parseInt(queueSizeText);
			}catch(NumberFormatException e){
				// Logs the bad text together with the default that will be used; creation still
				// goes on.
				Log.OLOGGER.error(Log.getTenantMarker(tenant), "Environment variable: {} was set to invalid value: '{}'. Defaulting to '{}' for isMIB: {}",
						isMIB ? IPartitionPrioritizer.CONST_MIB_PARTITION_PRIORITY_QUEUE_SIZE:IPartitionPrioritizer.CONST_PARTITION_PRIORITY_QUEUE_SIZE, queueSizeText, queueSize, Boolean.toString(isMIB), e);
			}

			// Two threads may both see null and reach here; putIfAbsent keeps whichever queue
			// arrives first and the other, already built with its comparator, is dropped.
			synchronized (PartitionPrioritizer.class) {
				tenantPartitionPriorityQueueMaps.get(Boolean.toString(isMIB)).putIfAbsent(tenant,
						new PriorityBlockingQueue<PartitionPriorityBean>(queueSize, new PartitionPriorityComparator(context, crawlerCfg, isMIB)));
			}
		}

	}

	/**
	 * Static, so it needs no instance. Removal happens under the class lock and the removed queue
	 * is emptied afterwards, so anyone still holding it sees no beans, while the next add creates
	 * a fresh queue. A missing mode map or tenant leaves nothing to do.
	 */
	public static void cleanupPartitionPriorityQueue(String tenant, boolean isMIB) {
		PriorityBlockingQueue<PartitionPriorityBean> queue = null;
		synchronized (PartitionPrioritizer.class) {
			Map<String, PriorityBlockingQueue<PartitionPriorityBean>> m = tenantPartitionPriorityQueueMaps.get(Boolean.toString(isMIB));
			if(m != null) {
				queue = m.remove(tenant); 
			}
		}
		if(queue != null) {
			queue.clear();
		}
	}

	/**
	 * Has no setters; it carries a partition's identity and the keys the comparator sorts on, with
	 * the creation timestamp as the final tie-breaker.
	 */
	public static class PartitionPriorityBean {

		private String partitionId;
		private String partitionPriorityType;
		private String partitionType;
		private String vaultName;
		private LatticeType latticeType;
		private int vaultId;
		private long creationTimestamp;

		/**
		 * partitionPriorityLevel is stored as partitionPriorityType, which the comparator matches
		 * against "low" and looks up in the type-priority lists.
		 */
		public PartitionPriorityBean(String partitionId, String partitionType, String partitionPriorityLevel, String vaultName, LatticeType latticeType, int vaultId, long creationTimestamp) {
			this.partitionId = partitionId;
			this.partitionType = partitionType;
			this.partitionPriorityType = partitionPriorityLevel;
			this.vaultName = vaultName;
			this.latticeType = latticeType;
			this.vaultId = vaultId;
			this.creationTimestamp = creationTimestamp;
		}

		public String getPartitionId() {
			return partitionId;
		}

		public String getPartitionType() {
			return partitionType;
		}

		public String getPartitionPriorityType() {
			return partitionPriorityType;
		}

		public String getVaultName() {
			return vaultName;
		}

		public LatticeType getLatticeType() {
			return latticeType;
		}

		public int getVaultId() {
			return vaultId;
		}

		public long getCreationTimestamp() {
			return creationTimestamp;
		}

		@Override
		public String toString() {
			return "PartitionPriorityBean [partitionId=" + partitionId + ", partitionPriorityType=" + partitionPriorityType
					+ ", partitionType=" + partitionType + ", vaultName=" + vaultName + ", latticeType=" + latticeType + ", vaultId=" + vaultId
					+ ", creationTimestamp=" + creationTimestamp + "]";
		}

	}

	/**
	 * In MIB mode both priority lists stay empty, so any two non-"low" priority types both get
	 * index -1 and compare equal.
	 */
	public static class PartitionPriorityComparator implements Comparator<PartitionPriorityBean > {

		private List<String> boTypePriority = new ArrayList<String>();
		private List<String> relTypePriority = new ArrayList<String>();

		public PartitionPriorityComparator(Context context, CrawlerConfig crawlerCfg, boolean isMIBPrioritizer) throws MatrixException {
			// For ordinary mode the lists come from DataSetTask, called with true for business
			// object priorities and false for relationship ones; a null or empty result leaves the
			// field list empty.
			List<String> boTypePriority = isMIBPrioritizer ? new ArrayList<String>(): 
				DataSetTask.buildBORelTypePriorityList(context, true, crawlerCfg.getBOTypePriority());
			if(boTypePriority != null && !boTypePriority.isEmpty()) {
				this.boTypePriority.addAll(boTypePriority);
			}
			List<String> relTypePriority = isMIBPrioritizer ? new ArrayList<String>() : 
				DataSetTask.buildBORelTypePriorityList(context, false, crawlerCfg.getRelTypePriority());
			if(relTypePriority != null && !relTypePriority.isEmpty()) {
				this.relTypePriority.addAll(relTypePriority);
			}
		}

		@Override
		public int compare(PartitionPriorityBean p1, PartitionPriorityBean p2) {

			// Same partition type: lower vault id first, then inside a vault by priority type and
			// lattice type.
			if(p1.getPartitionType().equals(p2.getPartitionType())) {
				//same type
				//first compare vault
				//then within each vault, compare lattice priority types
				//then compare boType/relType priorities
				if(p1.getVaultId() < p2.getVaultId()) {
					return -1;
				} else if(p1.getVaultId() > p2.getVaultId()) {
					return 1;
				} else {
					// Equal priority types: business object before relationship, otherwise earlier
					// creation timestamp first.
					if(p1.getPartitionPriorityType().equals(p2.getPartitionPriorityType())) {
						if(LatticeType.BUSINESSOBJECT.equals(p1.getLatticeType()) && LatticeType.RELATIONSHIP.equals(p2.getLatticeType())) {
							return -1;
						}
						if(LatticeType.RELATIONSHIP.equals(p1.getLatticeType()) && LatticeType.BUSINESSOBJECT.equals(p2.getLatticeType())) {
							return 1;
						}

						return compareTimestamp(p1, p2);
					}
					else if(LatticeType.BUSINESSOBJECT.equals(p1.getLatticeType()) && LatticeType.BUSINESSOBJECT.equals(p2.getLatticeType())) {
						// Both business objects with different priority types: order by position
						// in the business object priority list.
						return compareBORelTypePriority(p1, p2, boTypePriority);
					}
					else if(LatticeType.RELATIONSHIP.equals(p1.getLatticeType()) && LatticeType.RELATIONSHIP.equals(p2.getLatticeType())) {
						// Both relationships with different priority types: order by position in
						// the relationship priority list.
						return compareBORelTypePriority(p1, p2, relTypePriority);
					} else {
						// Mixed lattice types with different priority types: business object
						// first; every other combination returns 1.
						if(LatticeType.BUSINESSOBJECT.equals(p1.getLatticeType()) && LatticeType.RELATIONSHIP.equals(p2.getLatticeType())) {
							return -1;
						} else {
							return 1;
						}
					}
				}

			} else {
				// Different partition types: INIT before ERROR and ERROR after INIT; any other
				// pair, such as INIT against another type, falls back to creation time.
				if(CrawlDataSet.PartitionType.INIT.getId().equals(p1.getPartitionType()) &&
						CrawlDataSet.PartitionType.ERROR.getId().equals(p2.getPartitionType())) {
					return -1;
				}
				if(CrawlDataSet.PartitionType.ERROR.getId().equals(p1.getPartitionType()) &&
						CrawlDataSet.PartitionType.INIT.getId().equals(p2.getPartitionType())) {
					return 1;
				}
				return compareTimestamp(p1, p2);
			}
		}

		/**
		 * @param p1
		 * @param p2
		 * @return result after comparing timestamps of both timestamps
		 */
		private int compareTimestamp(PartitionPriorityBean p1, PartitionPriorityBean p2) {
			// Long.compare gives the earlier timestamp first without the overflow a subtraction of
			// two longs could cause.
			return Long.compare(p1.getCreationTimestamp(), p2.getCreationTimestamp());
		}

		/**
		 * @param p1
		 * @param p2
		 * @param boTypePriority the ordered list of priority types
		 * @return the order of both beans by their priority type; "low" comes last
		 */
		private int compareBORelTypePriority(PartitionPriorityBean p1, PartitionPriorityBean p2, List<String> boTypePriority) {
			// Difference of list positions: with list ["high","medium"], "medium" against "high"
			// gives 1 - 0 = 1, so "high" sorts first; a type absent from the list gets index -1
			// and so sorts before listed ones.
			if(!"low".equals(p1.getPartitionPriorityType()) && !"low".equals(p2.getPartitionPriorityType())) {
				return boTypePriority.indexOf(p1.getPartitionPriorityType()) - boTypePriority.indexOf(p2.getPartitionPriorityType());
			} if("low".equals(p1.getPartitionPriorityType()) && !"low".equals(p2.getPartitionPriorityType())) {
				return 1;
			} if(!"low".equals(p1.getPartitionPriorityType()) && "low".equals(p2.getPartitionPriorityType())) {
				return -1;
			} 
			// Both "low": earlier creation timestamp first.
			return compareTimestamp(p1, p2);
		}

	}

}
