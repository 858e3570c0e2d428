/*
 * Runs one indexing pass for a vault. Records are pulled from an IRecordIterator, each is built
 * into a push-API Document through an IndexingPipeline, and the documents are posted in chunks to
 * the service from IndexingServiceXL. File jobs the pipeline emits are collected in an
 * FCSBopsSubmitter and committed in an fcsContext transaction at each chunk boundary and once more
 * at the end, and progress is checkpointed through the ProgressMonitor at the same points. The
 * context also holds settings read from the IndexedVault when it is built, plus three in-memory
 * sets of registered ids, deleted ids and ACLs that callers fill and read. The public runIndexing
 * wraps the private one and turns any exception into an error result.
 */
package com.calnera.search.index.impl;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.calnera.search.index.docbuilder.helper.graph.SDCGraphDescriptorEscaped;
import com.lanvebex.search.index.helper.Utils;
import com.lanvebex.search.index.processor.clazz.RuleProcessorUtil;
import com.exalead.papi.helper.Document;
import com.calnera.search.Log;
import com.calnera.search.index.CrawlerCache;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.FileStore;
import com.calnera.search.index.config.IndexedVault;
import com.calnera.search.index.config.LatticeObjectIndexedType;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.helper.FCSBopsSubmitter;
import com.calnera.search.index.helper.IndexingOperation;
import com.calnera.search.index.helper.IndexingProgressMonitor;
import com.calnera.search.index.helper.ProgressMonitor;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.iterator.LatticeObject;
import com.calnera.search.index.iterator.interfaces.IRecordIterator;
import com.calnera.search.index.iterator.partition.PartitionListener;
import com.calnera.search.index.iterator.partition.PartitionListenerTask;
import com.calnera.search.indexing.IndexingPipeline;
import com.calnera.search.indexing.PushAPIDocumentFactory;
import com.calnera.search.indexing.module.VaultIndexingContext;
import com.calnera.search.log.LogOctree;
import com.calnera.search.monitoring.FTSUsageMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * The indexing context for XL
 */
public class IndexingContextXL extends NonMIBIndexingContext
{
    /**
     * Tag that prefixes every LogOctree message, together with the start timestamp of the run.
     */
    private static final String className = "IndexingContextXL";
	private final LatticeObjectIndexedType[] latticeIndexedTypes;
	private final String[] indexedExtensions;
	private final IndexedVault indexedVault;
	/**
	 * Store name to preferred location, built once by createPreferredLocationMap and read-only
	 * after that.
	 */
	private final Map<String, String> preferredLocations;
	/**
	 * Read from CrawlerCache once, at construction, and not refreshed during a run.
	 */
	private final Set<String> inactiveStoresLocations;
	private final Map<LatticeObjectIndexedType, Set<String>> typesPerIndexedType;
	/**
	 * Taken from the crawler configuration and passed to every file-job submission in runIndexing.
	 */
	private final boolean canIndexFiles;
	/**
	 * Plain HashSets with no synchronization, so a repeated id is stored once.
	 */
	private final Set<String> deletedIdsBuffer = new HashSet<> ();
	private final Set<String> indexedIdsBuffer = new HashSet<> ();
	private final Set<String> indexedAclsBuffer = new HashSet<> ();
	/**
	 * Created once per context from the tenant and Config, and used for adding and deleting
	 * documents and for post-failure checks.
	 */
	private final IndexingServiceXL indexingService;

	/**
	 * Creates a new Indexing Context
	 * 
	 * @param context
	 * @param unifiedResourceName
	 * @param indexedVault
	 * @param latticeType
	 * @param indexedTypes
	 * @param excludeDerived
	 * @param typesPerIndexedType
	 * @param useComponentsForIndex
	 * @param skipInheritedFiles
	 * @param skipVQLExclusion
	 * @param numTries
	 * @param multiTenant
	 * @throws MatrixException
	 */
	public IndexingContextXL (Context context, String unifiedResourceName,final IndexedVault indexedVault, 
			LatticeType latticeType,
			final LatticeObjectIndexedType[] indexedTypes, 
			Set<String> excludeDerived,
			Map<LatticeObjectIndexedType, Set<String>> typesPerIndexedType, 
			boolean useComponentsForIndex,
			boolean skipInheritedFiles,
			boolean skipVQLExclusion,
			int numTries,
			boolean multiTenant) throws MatrixException {
		// The fields context, crawlerCfg and tenant read below come from the base class, so they
		// can be used only after this call.
		super (
				context, 
				unifiedResourceName, 
				latticeType, 
				excludeDerived, 
				true,
				useComponentsForIndex, 
				skipInheritedFiles, 
				skipVQLExclusion,
				numTries,
				multiTenant);
		
		this.indexedVault = indexedVault;
		this.latticeIndexedTypes = indexedTypes;
		// getExtensions returns this same array, so callers share it.
		this.indexedExtensions= indexedVault.includedExtensions ();
		this.preferredLocations = createPreferredLocationMap (indexedVault.includedStores ());
		this.inactiveStoresLocations = CrawlerCache.getOffLineStoreLocation (context);
		// The unmodifiable wrapper is a view: callers of the getter cannot change the map, but
		// changes to the caller's original map still show through.
		this.typesPerIndexedType = Collections.unmodifiableMap (typesPerIndexedType);
		this.canIndexFiles = crawlerCfg.doFileIndexing();
                Config cfg = Config.getInstance(this.context);
		indexingService = IndexingServiceXL.makeIndexingService(tenant, 
                        cfg);
	}

	/**
	 * Types to index
	 * 
	 * @return
	 */
	public LatticeObjectIndexedType[] getLatticeIndexedTypes()
	{
		// Returns the array passed to the constructor, not a copy.
		return latticeIndexedTypes;
	}

	/**
	 * Returns types to be indexed per indexed type
	 * 	  
	 * @return
	 */
	public Map<LatticeObjectIndexedType, Set<String>> getTypesPerIndexedType ()
	{
		return typesPerIndexedType;
	}

	/**
	 * Returns which extensions are to be indexed
	 * 
	 * @return
	 */
	public String[] getExtensions()
	{
		return indexedExtensions;
	}

	/**
	 * Delegates to the vault on every call; nothing is cached here.
	 */
	public List<String> getBOTypesExcludedFromCrawl()
	{
		return indexedVault.getBOTypesExcludedFromCrawl();
	}

	public List<String> getRelTypesExcludedFromCrawl()
	{
		return indexedVault.getRelTypesExcludedFromCrawl();
	}

	/**
	 * Returns which stores are off-line (not suitable for accessing)
	 * 
	 * @return
	 */
	public Set<String> getInactiveStoresLocations()
	{
		return inactiveStoresLocations;
	}

	/**
	 * Returns the preferred location for each included store
	 * 
	 * @return
	 */
	public Map<String, String> getPreferredLocations()
	{
		return preferredLocations;
	}

	/**
	 * Registers an indexed id
	 * 
	 * @param id
	 */
	public void registerIndexedId(String id)
	{
		indexedIdsBuffer.add(id);
	}

	/**
	 * Registers an acl
	 * 
	 * @param acl
	 */
	public void registerIndexedAcl(String acl)
	{
		indexedAclsBuffer.add(acl);
	}

	/**
	 * Registers indexed ids
	 * 
	 * @param ids
	 */
	public void registerIndexedIds(Collection<String> ids)
	{
		indexedIdsBuffer.addAll(ids);
	}

	/**
	 * Registers indexed acls
	 * 
	 * @param acls
	 */
	public void registerIndexedAcls(Collection<String> acls)
	{
		indexedAclsBuffer.addAll(acls);
	}

	/**
	 * Read-only view of the live buffer, so later registrations and clears show up in it.
	 */
	public Set<String> getRegisteredIndexedIds()
	{
		return Collections.unmodifiableSet(indexedIdsBuffer);
	}

	public Set<String> getRegisteredIndexedAcls()
	{
		return Collections.unmodifiableSet(indexedAclsBuffer);
	}

	public void clearIndexedIds(Collection<String> ids)
	{
		indexedIdsBuffer.clear();
	}

	public void clearIndexedAcls(Collection<String> acls)
	{
		indexedAclsBuffer.clear();
	}

	/**
	 * Registers a deleted id
	 * @param id
	 */
	public void registerDeletedId(String id)
	{
		deletedIdsBuffer.add(id);
	}

	public void registerDeletedIds(Collection<String> Ids)
	{
		deletedIdsBuffer.addAll(Ids);
	}

	public Set<String> getRegisteredDeletedIds()
	{
		return Collections.unmodifiableSet(deletedIdsBuffer);
	}

	/**
	 * Clears all registered deleted ids
	 * 
	 * @param Ids
	 */
	public void clearRegisteredDeletedIds(Collection<String> Ids)
	{
		deletedIdsBuffer.clear();
	}

	/**
	 * Builds an IndexingOperation from isFullIndex and the given id and type, then delegates. Any
	 * exception, MatrixException included, is logged and becomes IndexingResult(null, 0, true): no
	 * date, zero documents, error set.
	 */
	@Override
	public IndexingResult runIndexing(String latticeObjectId, String latticeObjectType, IRecordIterator pdoIter
			, ProgressMonitor progressMonitor, PartitionListener listener) throws MatrixException 
	{
		IndexStats stats = null;
		IndexingResult results;
		try
		{
			results = runIndexing(
					new IndexingOperation(
							isFullIndex,
							latticeObjectId,
							latticeObjectType), 
							pdoIter, 
							progressMonitor, listener);
		}
		catch (Exception e)
		{
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened during crawling. Please review crawler and CV logs for root-cause!", e);
			results = new IndexingResult(null, 0, true);
		}
		return results;
	}

	/**
	 * 
	 * @param operation
	 * @return
	 * @throws MatrixException 
	 */
	private final IndexingResult runIndexing(final IndexingOperation operation, 
			IRecordIterator pdoIter,
			ProgressMonitor progressMonitor, PartitionListener listener)
			throws MatrixException 
	{
		boolean isError = false;
		int count = 0;
		String dateModified = null;
		int pdoCount = 0;
		// Seeded from the last stored stats, so the progress reported is cumulative. Example: if
		// 500 objects were indexed earlier and this run builds 20 documents, 520 is reported.
		int number_of_records_indexed = 0;
		long totalCVDocBuildingTime=0, totalCVDocBuildTime=0, start=0, totalIsTransactionActiveTime=0, totalCVPostTime=0, totalSetOperationProgressAndCVPostFailCheckTime=0;
		// Stays empty unless earlier stats exist, and is passed unchanged to every
		// setOperationProgress call.
		String lastSuccessfulIndex = "";
		long stime = System.currentTimeMillis();
		// The LogOctree redirect is tried only when no earlier attempt was made and a context
		// exists.
		if(!LogOctree.wasInitAttempted ())
		{
			if (context != null) {
				LogOctree.redirectLogOctreeMQLWindows(context);
			}
		}
		LogOctree.log.logger.info("[{}][stime-{}] runIndexing start", className,stime);
		try
		{
			// When the monitor reports an interruption the whole pass is skipped. The finally
			// block still closes the iterator and records stats, and the result has a count of 0.
			if (!progressMonitor.checkForInterruption (getVault (), false))
			{
				// Earlier stats are read only from an IndexingProgressMonitor.
				if (progressMonitor instanceof IndexingProgressMonitor)
				{
					String lastStats = progressMonitor.getIndexingStats(operation.getVaultCheckPointName (), false);

					if(lastStats != null && !lastStats.isEmpty())
					{
						final IndexStats indexStats = IndexStats.parseIndexStats (context, lastStats, "");
						lastSuccessfulIndex = indexStats.lastSuccessfulIndex;
						// Selects the object count or the relationship count, depending on the
						// lattice type of this context.
						number_of_records_indexed=(LatticeType.BUSINESSOBJECT.equals (latticeType)? indexStats.number_of_objects : indexStats.number_of_rels);
					}
				}
				// Initialize indexer
				List<Document> documents = new ArrayList<Document> ();
				// URIs of filtered records; they are filled and sent only in incremental runs.
				List<String> deleteIds = new ArrayList<String> ();//delete ids here
				FCSBopsSubmitter bopsSubmitter = new FCSBopsSubmitter();

				// Graph descriptors
				ISDCGraphDescriptor desc = new SDCGraphDescriptorEscaped ();

				// Bundles the context, config, lattice type, vault, URI descriptor and this
				// indexing context for PushAPIDocumentFactory.
				VaultIndexingContext vaultContext = new VaultIndexingContext (
					this.context, this.crawlerCfg, this.latticeType,
					indexedVault, desc, this);
				// BUILD EVENT PROCESSOR PIPELINE

				final IndexingPipeline pipeline = new IndexingPipeline(entry -> {
					// Each entry from the pipeline becomes a pending file job, sent at the next
					// chunk boundary or after the loop.
					bopsSubmitter.addJob(entry);
				});

				// Go through records
				while (pdoIter.hasNext())
				{
					long recordStart = System.currentTimeMillis();
					totalIsTransactionActiveTime += System.currentTimeMillis() - recordStart;

					final Record record = pdoIter.next ();
					// The physical id is used to build the delete URI for filtered records.
					final String id = record.getSelectData("physicalid");
					StructureGraph.DocumentType objectType;

					try
					{
						objectType = record.getDocumentType();
						// A filtered record is never indexed. In an incremental run its URI is
						// queued for deletion, and the queue is flushed each time its size reaches
						// a multiple of the chunk size; the flush clears it. Example: with chunk
						// size 100 it is flushed at 100.
						if(mustFilterRecord(objectType, record))
						{
							if (!operation.isFullIndexP())
							{
								// The URI comes from the escaped graph descriptor with the
								// document type, id and tenant, so the format matches the URIs of
								// added documents.
								deleteIds.add(desc.createURI(objectType, id, tenant));
								if(deleteIds.size() % crawlerCfg.getCvChunkSize() == 0)
									sendDeleteDocumentsOrderToIndex(deleteIds);
							}
							continue;
						}


						start = System.currentTimeMillis();
						// Build a CV document
						final Document doc = PushAPIDocumentFactory.make(vaultContext, record, pipeline);

						totalCVDocBuildTime += System.currentTimeMillis() - start;

						// A null document is skipped and does not count toward pdoCount or the
						// chunk trigger.
						if (doc == null)
						{
							// With a listener, the failure is passed on as a partition event
							// carrying the object; without one, the record is skipped and nothing
							// is logged.
							if(listener != null)
							{
								Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while building CV doc from partition: {} of tenant: {}", listener.getPartitionId(), listener.getTenant(), record.getObjectId());

								String objectId = record.getObjectId();
								String objectType_s = record.getSelectData("type");
								// The event needs both the object id and the type; if either is
								// missing, only an error is logged.
								if(objectId != null && !objectId.isEmpty() 
										&& objectType_s != null && !objectType_s.isEmpty())
								{
									listener.submitPartitionEvent(new PartitionListenerTask.PartitionEvent(listener.getPartitionId(),
											listener.getPartitionType(),
											Arrays.asList(new LatticeObject(objectId, objectType_s, "SXI_ID")),
											new MatrixException("CV document could not be built")));
								}
								else
								{
									Log.OLOGGER.error(Log.getTenantMarker(tenant), "CV document could not be built for objectId: {}; type: {}", objectId, objectType_s);
								}
							}

							continue;
						}

						if(Log.BLOGGER.isTraceEnabled()) 
						{
							Log.BLOGGER.trace(Log.getTenantMarker(tenant), "Index Document URI before posting them to index {}", doc.getUri());
						}

						documents.add(doc);

						String date = record.getSelectData("modified");
						// Keeps the latest modification time, as epoch, across the records indexed
						// in this run; filtered and unbuilt records do not count. It is converted
						// back to a stats date before return.
						dateModified = IndexingUtils.latestDate(dateModified, IndexingUtils.mxNormalToEpoch(RuleProcessorUtil.DATE_TIME_FORMATTER_CV, date));

						// pdoCount counts documents built in this run and drives the chunking;
						// number_of_records_indexed also includes the earlier stats.
						pdoCount++;
						number_of_records_indexed++;

						// Checkpoint if chunk size is reached
						if (pdoCount % crawlerCfg.getCvChunkSize() == 0)
						{
							start = System.currentTimeMillis();

							// The send clears the list, so each chunk holds exactly chunk-size
							// documents. Example: with chunk size 50, posts happen at 50, 100 and
							// so on, and the remainder is posted after the loop.
							sendAddDocumentsOrderToIndex(documents, listener);

							totalCVPostTime += System.currentTimeMillis() - start;

							if(bopsSubmitter.hasJobToSend())
							{
								// A transaction is started only if none is active, and each
								// file-job submission is followed by a checked commit.
								if(!this.fcsContext.isTransactionActive())
									this.fcsContext.start(false);

								bopsSubmitter.submitBopsToFCS(fcsContext, crawlerCfg, canIndexFiles);

								this.fcsContext.commitWithCheck();
							}

							start = System.currentTimeMillis();
							// A true result from the monitor stops the loop at once; the final
							// flush, file-job submission and checkpoint after the loop still run.
							if (progressMonitor.setOperationProgress(operation, dateModified,
								number_of_records_indexed, lastSuccessfulIndex))
							{
								break;
							}
							boolean postFailed = indexingService.isPostFailed(context);
							// Once set, the error flag stays set, but a post failure alone does
							// not stop the loop.
							isError = isError || postFailed;

							totalSetOperationProgressAndCVPostFailCheckTime += System.currentTimeMillis()-start;
							
							if(postFailed)
							{
								LogOctree.log.logger.warn("[{}][stime-{}] An error occurred while performing CV post operation of intermediary chunks.",className,stime);
								
								Log.BLOGGER.warn(Log.getTenantMarker(tenant), "An error occurred while performing CV post operation of intermediary chunks. Please review crawler and cv logs for specific details. Continuing for now...");
							}
							
							// If no slave is available exit, because indexing will never be possible
							if (!((ConfiguredServerGroupMPAPI)indexingService.getService(context)).hasAtleastOneActiveSlave())
							{
								// With no active slave the loop stops and the run is marked as an
								// error, because later posts could not succeed.
								LogOctree.log.logger.error("[{}][stime-{}] No active CV slaves found to index data. Stopping the crawler!",className,stime);
								Log.OLOGGER.error(Log.getTenantMarker(tenant), "No active CV slaves found to index data. Stopping the crawler!");
								isError = true;
								break;
							}
						}
					}
					catch (Exception e) 
					{
						// Per-record failure, including one raised during a chunk flush: the error
						// is recorded and the loop goes on with the next record.
						LogOctree.log.logger.error("[{}][stime-{}] Unable to run indexing: {}, {}",className,stime,e.getMessage(),e);
						Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to run indexing: {}", e.getMessage(), e);
						isError= true;
					}

					// Time per record, including any chunk flush it triggered.
					totalCVDocBuildingTime +=System.currentTimeMillis() - recordStart;
				}

				// Posts the remaining documents; deletes are sent only for incremental runs,
				// matching the queuing above.
				sendAddDocumentsOrderToIndex(documents, listener);
				if (!operation.isFullIndexP())
				{
					sendDeleteDocumentsOrderToIndex(deleteIds);
				}
				// There were no error so far: last chunk follows the same logic before !
				if (!isError)
				{
					// The final post-failure check is made only when no error has been recorded so
					// far.
					isError = indexingService.isPostFailed(context);
				
					if(isError)
					{
						LogOctree.log.logger.info("[{}][stime-{}] An error occurred while performing CV post operation of intermediary chunks.",className,stime);
						Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error occurred while performing CV post operation of intermediary chunks. Please review crawler and cv logs for specific details.");
					}
				}

				// Sends file jobs left from the last partial chunk, using the same transaction
				// steps as at chunk boundaries.
				if(bopsSubmitter.hasJobToSend())
				{
					if(!this.fcsContext.isTransactionActive())
						this.fcsContext.start(false);

					bopsSubmitter.submitBopsToFCS(fcsContext, crawlerCfg, canIndexFiles);

					this.fcsContext.commitWithCheck();
				}

				// Final checkpoint; its interruption result is not used, since the loop is already
				// over.
				progressMonitor.setOperationProgress(operation, dateModified,
						number_of_records_indexed, lastSuccessfulIndex);
			}
		}
		catch (Exception e)
		{
			// Catches failures outside the per-record block, such as reading the stats, the final
			// flushes or the last commit.
			LogOctree.log.logger.error("[{}][stime-{}] An error happened while running indexing: '{}'",className,stime, e.getMessage(), e);
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while running indexing: '{}'", e.getMessage(), e);
			isError= true;
		}
		finally
		{
			if(Log.OLOGGER.isTraceEnabled()) 
			{
				Log.BLOGGER.info(Log.getTenantMarker(tenant), "Total CV doc building time: {}; totalCVDocBuildTime: {}; totalIsTransactionActiveTime: {}; totalCVPostTime: {}; totalSetOperationProgressAndCVPostFailCheckTime: {}", totalCVDocBuildingTime, totalCVDocBuildTime, totalIsTransactionActiveTime, totalCVPostTime, totalSetOperationProgressAndCVPostFailCheckTime);
			}

			// The iterator is closed in every case; its boolean result becomes the error flag only
			// when no earlier error was recorded.
			if (!isError) {
				isError = pdoIter.close();
			}
			else
				pdoIter.close(); 

			long duration = System.currentTimeMillis() - stime;
			// Keep track of monitored stats for the optional usage monitor
			String logEntry = FTSUsageMonitor.createIteratorStatsLogEntry(vault, tenant, pdoCount, isError, duration);

			// Add to generic log file
			if(Log.OLOGGER.isDebugEnabled()) {
				Log.BLOGGER.info(Log.getTenantMarker(tenant), logEntry);
			}
			LogOctree.log.logger.info("[{}][stime-{}], indexing stat : {}",className,stime, logEntry);
			// Update monitoring counters
			FTSUsageMonitor.addMonitoringStats(logEntry);
		}
		// dateModified is still null when no document was built; otherwise the epoch value is
		// converted to the stats date format.
		if(dateModified != null && dateModified.length() > 0)
		{
			dateModified = IndexingUtils.convertLongtoStatsDate(context, dateModified);
		}
		LogOctree.log.logger.info("[{}][stime-{}] Indexing done",className,stime);
		if(Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Indexing done");
		}
		// Carries the latest modification date, the number of documents built in this run and the
		// error flag.
		return new IndexingResult(dateModified, pdoCount, isError);
	}

	/**
	 * 
	 * @param docs
	 * @throws MatrixException 
	 */
	private void sendAddDocumentsOrderToIndex(final List<Document> docs, PartitionListener listener) throws MatrixException 
	{
		// An empty list is a no-op: no listener event and no post.
		if(docs.isEmpty())
		{
			return;
		}
		// The listener gets the records of the chunk before the post, and gets them even when
		// posting is disabled.
		if(listener != null)
		{
			Document[] indexedDocs = docs.toArray (new Document[docs.size()]);
			listener.submitPartitionEvent(new PartitionListenerTask.PartitionEvent(listener.getPartitionId(),
					listener.getPartitionType(), PartitionListener.getRecordsFromCVDocs(listener.getTenant(), indexedDocs)));
		}
		// When posting is disabled, the list is still cleared below, so the documents are dropped
		// without being sent.
		if (crawlerCfg.doPost())
		{
			try 
			{
				long start = System.currentTimeMillis();

				Document[] indexedDocs = docs.toArray (new Document[docs.size()]);

				if(Log.BLOGGER.isTraceEnabled())
				{
					Arrays.stream(indexedDocs). forEach(doc -> Log.BLOGGER.trace(Log.getTenantMarker(tenant), "Index Document URI before posting to index service {}", doc.getUri()));
				}

				indexingService.getService(context).addDocumentList (indexedDocs);

				String logEntry = FTSUsageMonitor.createDoPostLogEntry(
						System.currentTimeMillis() - start, 
						docs.size());
				
				if(Log.OLOGGER.isDebugEnabled()) 
				{
					Log.BLOGGER.info(Log.getTenantMarker(tenant), logEntry);
				}
				// Update monitoring counters
				FTSUsageMonitor.addMonitoringStats(logEntry);
			} 
			catch (Exception e) 
			{
				Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while sending add document orders: '{}'", e.getMessage(), e);
				// Any failure is logged and rethrown as a MatrixException, which the caller's
				// catch blocks turn into an error flag.
				throw new MatrixException (e);
			}
		}
		docs.clear ();
	}

	/**
	 * 
	 * @param docs
	 * @throws MatrixException 
	 */
	private void sendDeleteDocumentsOrderToIndex(final List<String> docs) throws MatrixException 
	{
		// Same structure as the add path, without listener notification: an empty list is a no-op,
		// and the list is cleared after a post or when posting is disabled.
		if(docs.isEmpty())
		{
			return;
		}
		if (crawlerCfg.doPost())
		{
			try 
			{
				long start = System.currentTimeMillis();

				indexingService.getService(context).deleteDocumentList(docs.toArray (new String[docs.size()]));
				String logEntry = FTSUsageMonitor.createDoPostLogEntry(
						System.currentTimeMillis() - start, 
						docs.size());

				// Unlike the add path, the post statistics are logged at debug level with no level
				// check.
				Log.OLOGGER.debug(Log.getTenantMarker(tenant), logEntry);
				// Update monitoring counters
				FTSUsageMonitor.addMonitoringStats(logEntry);
			} 
			catch (Exception e) 
			{
				Log.OLOGGER.error(Log.getTenantMarker(tenant), "An error happened while sending delete document orders: '{}'", e.getMessage(), e);
				throw new MatrixException (e);
			}
		}
		docs.clear ();
	}

	/**
	 * Checks whether a relationship derived from "CAD SubComponent" is flagged as deleted
	 * and must therefore be kept out of the index.
	 *
	 * @param objectType - object type of partition.
	 * @param object - object inside partition.
	 * @return true if the object must be filtered out (not indexed), false otherwise.
	 */
	private boolean mustFilterRecord(StructureGraph.DocumentType objectType, Record object) throws Exception
	{
		// Only relationships can be filtered; business objects always return false.
		if(objectType == StructureGraph.DocumentType.REL)
		{
			String relType = object.getSelectData("type");

			if(relType != null && !relType.isEmpty())
			{
				// This only applies for "DEC" relationships.
				if(Utils.typeDerivedOf(context, objectType, relType, "CAD SubComponent"))
				{
					String relationshipModificationStatus = object.getSelectData("attribute[Relationship Modification Status in Matrix].value");
					// Only the exact value "deleted" filters the relationship; a null or any other
					// status lets it be indexed.
					if(relationshipModificationStatus != null && relationshipModificationStatus.contentEquals("deleted"))
					{
						String objectId = object.getSelectData("physicalid");
						Log.BLOGGER.info(Log.getTenantMarker(tenant), "REL (DEC) {} not indexed because flagged as deleted",objectId);
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public IndexingServiceXL getIndexingService()
	{
		return indexingService;
	}
	/**
	 * Skips the wildcard store "*", and a later store with the same name overwrites an earlier
	 * one. Example: stores "A", "*" and "B" give a map with keys A and B only.
	 */
	private static final Map<String, String> createPreferredLocationMap (FileStore fistore[])
	{
		final Map<String, String> result = new HashMap<>();
		for (int i =0 ; i < fistore.length; i ++)
		{
			if(!"*".equals(fistore[i].getName()))
			{
				result.put (fistore[i].getName(), fistore[i].getPreferredLocation());
			}
		}
		return Collections.unmodifiableMap (result);
	}
}
