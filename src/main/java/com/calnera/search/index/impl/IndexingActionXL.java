/*
 * Crawls and indexes database objects and relationships for one tenant, and removes or updates
 * their search documents. It builds crawl datasets from filtered queries and consumes their
 * partitions into index documents. It also indexes batches of ids received as updates, pushes
 * ACLs, and deletes documents by id or by search query. The Context, Config and IndexingServiceXL
 * are set up in a constructor and shared by the methods. Partition crawling runs from
 * run(ProgressMonitor, ...) into runPartitionIndexing, which hands the partition's outcome to a
 * PartitionCommitter that records it on a separate executor. Id batches go through run(PushAPI,
 * ...), which filters the ids, groups them by vault with a query and indexes each vault in chunks
 * through the private run.
 */
package com.calnera.search.index.impl;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.calnera.search.index.docbuilder.helper.graph.SDCGraphDescriptorEscaped;
import com.ds.apollo.er.crawler.dataset.CrawlDataSet;
import com.ds.apollo.er.crawler.dataset.NoSuchDataSetException;
import com.exalead.papi.helper.PushAPI;
import com.exalead.papi.helper.pipe.buffered.BufferedPushAPI;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.SearchQuery;
import com.calnera.search.Log;
import com.calnera.search.connection.CVClientsCreator;
import com.calnera.search.index.IndexTimeStamp;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.Connection;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.config.DataModelConfig;
import com.calnera.search.index.config.IndexedVault;
import com.calnera.search.index.config.LatticeObjectIndexedType;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.helper.IndexingProgressMonitor;
import com.calnera.search.index.helper.NullProgressMonitor;
import com.calnera.search.index.helper.ProgressMonitor;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.iterator.DataSetBuilderFactory;
import com.calnera.search.index.iterator.IDataSetBuilder;
import com.calnera.search.index.iterator.PartitionPrioritizer;
import com.calnera.search.index.iterator.RecordIteratorFactory;
import com.calnera.search.index.iterator.consumer.DataSetConsumerImpl;
import com.calnera.search.index.iterator.interfaces.IRecordIterator;
import com.calnera.search.index.iterator.partition.DataSetTask;
import com.calnera.search.index.iterator.partition.PartitionListener;
import com.calnera.search.index.iterator.partition.PartitionListenerTask;
import com.calnera.search.indexing.IndexingAclHelper;
import com.calnera.search.monitoring.FTSUsageMonitor;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.db.QueryIterator;
import matrix.db.QueryParams;
import matrix.db.QueryParamsBase;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipQueryParams;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Builds datasets, crawls their partitions and processes incremental updates, ACL updates
 * and deletes (single vault and MIB content) for the search index.
 */
public class IndexingActionXL {
    /**
     * Largest number of URIs sent in one deleteDoc call by processDeletesWithPhids. A URI array of
     * this size or more is split into chunks of at most this many.
     */
    public static final int DELETE_REF_CHUNK_SZ = 200;
    /**
     * Database context used for the tenant lookup, queries, frame contexts and the indexing
     * service calls.
     */
    private final Context ctx;
    private final Config config;
    /**
     * Built by the constructor for the tenant read from ctx. Most methods push through it, but
     * runIndexing and the partition run use the service owned by their IndexingContext instead.
     */
    private final IndexingServiceXL indexingService;

    /**
     * Stays null until the ACL processUpdates first needs it. It is then created once and reused
     * by later calls on this instance.
     */
    private IndexingAclHelper aclHelper;
    private static final String[] selectExcludFromFTS = new String[]  {
	    "originated",
	    "modified",
	    "physicalid",
	    "logicalid",
	    "majorid",
	    "cestamp",
	    "updatestamp",
	    "majorids",
	    "versionid"};
    /**
     * Read from the context at construction. It supplies the log markers and is passed to helpers
     * and to PartitionCommitter.
     */
    private String tenant;
    
    /**
     * Reads the tenant from ctx and creates an indexing service from the configuration alone. A
     * failing tenant lookup surfaces as a MatrixException.
     */
    public IndexingActionXL(final Context ctx, Config config) throws MatrixException {
	this.ctx = ctx;
	this.config = config;
	this.aclHelper = null;
	this.tenant = Config.getTenant(this.ctx);
	this.indexingService = IndexingServiceXL.makeIndexingService(tenant, config);
    }

    /**
     * Works like the other constructor, but passes the supplied PushAPI into the indexing service
     * factory.
     */
    public IndexingActionXL(final Context ctx, Config config, PushAPI papiService) throws MatrixException {
	this.ctx = ctx;
	this.config = config;
	this.aclHelper = null;
	tenant = Config.getTenant(this.ctx);
	this.indexingService = IndexingServiceXL.makeIndexingService(tenant, config, papiService);
    }

    public IndexingServiceXL getIndexingService() {
        return indexingService;
    }

    /**
     * Runs one task per PushAPI of this action's indexing service. Each task searches for
     * documents of the tenant that list a "module" field and whose mxobjecttype equals the lattice
     * type, then deletes their URIs in a buffered push session. The method waits for every task,
     * returns the sum of their counts, and throws if any task failed.
     */
    private int deleteMIBContent(final Context ctx, LatticeTypeProcessor lT) throws Exception {
    	final CrawlerConfig crawlerConfig = config.getCrawlerConfig();
    	final IndexingServiceXL indexingService = new IndexingServiceXL(this.tenant, crawlerConfig);
    	final String tenant = Config.getTenant(ctx);
    	// The query is limited to the tenant from ctx, so only that tenant's documents are matched
    	// for deletion.
    	final String query = "tenant:\"" + tenant + "\" AND (listoffields:\"module\" AND mxobjecttype:\""
	    		+ lT.getLatticeType() + "\")";
    	
    	// The thread count equals the number of push services, so every connection's task can run
    	// at the same time. The 50 is the queue size, passed in the same argument position as the
    	// queue size in PartitionCommitter.
    	final SXIThreadPoolExecutor executor = SXIThreadPoolExecutor.getExecutor(tenant, indexingService.getPapiService().size(), 50, SXIThreadPoolExecutor.ExecutorType.CFGSRVRGRP_CVPOST_LAUNCHER);
		
    	// Futures are keyed by connection key, so a failed task can be logged together with the
    	// connection it ran against.
    	final Map<String, Future<Integer>> futures = new HashMap<>();
    	Map<String, Connection> connectionsMap = config.getCrawlerConfig().getAllConsoUrlConnectionMapping();
    	// connectionsMap and servicesMap are read with the same key. Each task therefore searches
    	// through the connection stored under its PushAPI's key and deletes through that PushAPI.
    	Map<String, PushAPI> servicesMap = this.indexingService.getPapiService();
    	
	    // The language is read once on the calling thread. The tasks then only use the captured
	    // value to build their search client.
	    final String lang = ctx.getLocale().getLanguage();
	    for(final String key : servicesMap.keySet()) {
	    	final PushAPI papi = servicesMap.get(key);
	    	futures.put(key, executor.submit(new Callable<Integer>() {
	    			
			    @Override
			    public Integer call() throws Exception {
			    	int numberOfObjects = 0;
			    	BufferedPushAPI buffered = null;
			    	try {
			    		// The ping runs before the buffered session is opened. An unreachable
			    		// server fails the task at once, and buffered stays null for the finally
			    		// block.
			    		papi.ping();
			    		buffered = new BufferedPushAPI(papi);
			    		buffered.startPushSession();
				    	
				    	SearchQuery sq = new SearchQuery(query);
				    	// Streaming with a result length of one million returns the matching hits
				    	// as one iterator instead of a short first page.
				    	sq.addParameter("streaming", "true");
				    	sq.setResultsSetLength(1000000);
				    	
				    	List<Connection> connections = new ArrayList<>();
				    	connections.add(connectionsMap.get(key));
				    	CVClientsCreator cvClientsCreator = CVClientsCreator.newInstance(Config.getTenant(ctx));
				    	Iterator<Hit> hits = cvClientsCreator.makeHASearchClient(lang, connections).getResults(sq).getHitsIterator();
					    List<String> uris = new ArrayList<>();
					    while (hits.hasNext()) {
					    	Hit hit = hits.next();
					    	try { 
					    		uris.add(hit.getUrl());
					    		// The list is cleared after each flush, so a flush happens each
					    		// time it reaches exactly the chunk size. Example: with a chunk
					    		// size of 100 and 250 hits, two deletes of 100 happen here and the
					    		// last 50 are flushed after the loop. A chunk size of zero makes
					    		// the modulo throw ArithmeticException, which the catch below logs
					    		// and rethrows.
					    		if(uris.size()%crawlerConfig.getCvChunkSize() == 0) {
					    			buffered.deleteDocumentList(uris.toArray(new String[0]));
					    			uris.clear();
					    		}
					    		// A hit is counted only after its URI is queued and any flush it
					    		// triggered has succeeded. When the loop ends normally, the count
					    		// equals the number of URIs handed to deleteDocumentList.
					    		numberOfObjects++; 
							} catch ( Exception exc ) {
							    // Unable to delete id
							    	Log.OLOGGER.error(Log.getTenantMarker(tenant), "On tenant:{}, unable to delete content object with uri(s): {}", tenant, uris.stream().collect(Collectors.joining(",")), exc);
							    	throw exc;
							}
					    }
						// flush the last chunk
						if(!uris.isEmpty()) {
						    	try { 
						    	buffered.deleteDocumentList(uris.toArray(new String[0]));
						    	uris.clear();
							} catch ( Exception exc ) {
							    // Unable to delete id
							    	Log.OLOGGER.error(Log.getTenantMarker(tenant), "On tenant:{}, unable to delete content object with uri(s): {}", tenant, uris.stream().collect(Collectors.joining(",")), exc);
							    	throw exc;
							}
						}
						
						// The session is stopped with true only when every delete succeeded. On an
						// exception, only the buffered API is closed in the finally block.
						buffered.stopPushSession(true);
			    	} catch ( Exception e1) {
					Log.OLOGGER.error(Log.getTenantMarker(tenant), "On tenant:{}, error while deleting content objects! Setting hasErrors=true", tenant, e1);
					throw e1;
				} finally {
					// buffered is null when the ping or the BufferedPushAPI constructor threw, so
					// nothing is closed in that case.
					if(buffered != null) {
						try {
							buffered.close();
						} catch (IOException e) {
							Log.OLOGGER.error(Log.getTenantMarker(tenant), "On tenant:{}, error while closing buffered push api while deleting content objects!", tenant, e);
							// A failure to close is rethrown from the finally block. Per Java
							// semantics, it replaces any exception the try block was already
							// throwing.
							throw e;
						}
					}
				}
				return numberOfObjects;
			    }
	    	}));
	    }
    	
    	int deletedObjects = 0;
    	boolean hasErrors = false;
    	// Every future is awaited before any decision is made. A failure only sets hasErrors, so
    	// the other connections' deletions still finish and are counted.
    	for(Map.Entry<String, Future<Integer>> entry : futures.entrySet()) {
        	try {
        		deletedObjects += entry.getValue().get();
			} catch (InterruptedException e) {
				// Restores the interrupt status and goes on to the next future. The interrupted
				// task's count is not added, and hasErrors is not set for it.
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				Log.OLOGGER.error(Log.getTenantMarker(tenant), "Exception during deletion of oids using query on configured connection:{}",entry.getKey(), e);
				hasErrors = true;
			}
    	}
        // A single failed connection makes the whole call throw, and the sum of the successful
        // deletions is discarded.
        if(hasErrors) {
        	Log.OLOGGER.error(Log.getTenantMarker(tenant), "On tenant:{}, error while deleting content objects!", tenant);
        	throw new Exception("On tenant: " + tenant + ", error while deleting oids using query!");
        }
        return deletedObjects;
    }

    /**
     * Deletes the index documents of the given physical ids, in chunks of DELETE_REF_CHUNK_SZ.
     * @param lType business object or relationship processor
     * @param phids physical ids to delete
     * @return the result, flagged with errors if a delete failed
     */
   public IndexingResult processDeletesWithPhids(LatticeTypeProcessor lType, String[] phids) {
		// Starts as zero objects with no errors. The method never changes the count, so only the
		// error flag carries information.
		IndexingResult result = new IndexingResult(null, 0, Boolean.FALSE);
    	// Declared outside the try block so the catch block can log whatever tenant was read
    	// before a failure.
    	String tenant = "";

		try {
			tenant = Config.getTenant(ctx);
			List<String> deletedPidsAsURIs = new ArrayList<>();

			for(String phid : phids) {
				// The escaped descriptor builds the URI of each document to delete from its
				// document type, physical id and tenant.
				ISDCGraphDescriptor graphDescriptor = new SDCGraphDescriptorEscaped();
				// Each id yields one URI of the processor's document type. For business objects,
				// three more URIs are added (octree, format and file), so 60 business-object ids
				// produce 240 URIs.
				deletedPidsAsURIs.add(graphDescriptor.createURI(lType.getDocumentType(), phid, tenant));
				if(lType.isBO()) {
					// We'll ask the backend to delete all documents carrying this information at once,
					// and we'll ask for deletion of BO structure descriptors along side (files, octrees and formats).
					deletedPidsAsURIs.add(graphDescriptor.createURI(StructureGraph.DocumentType.OCTREE, phid, tenant));
					deletedPidsAsURIs.add(graphDescriptor.createURI(StructureGraph.DocumentType.FORMAT, phid, tenant));
					deletedPidsAsURIs.add(graphDescriptor.createURI(StructureGraph.DocumentType.FILE, phid, tenant));
				}
			}

			// The id array is replaced by the URIs. A failure after this line logs URIs, while a
			// failure during URI building still logs the original ids.
			phids = deletedPidsAsURIs.toArray(new String[deletedPidsAsURIs.size()]);
			// Reached only when the caller passed no ids, because every id adds at least one URI.
			if(phids.length == 0) { // nothing to do
				return result;
			}

			// Fewer than 200 URIs are sent in a single call, so 199 URIs make one deleteDoc call.
			if(phids.length < DELETE_REF_CHUNK_SZ) {
				indexingService.deleteDoc(ctx, phids);
			} else {
				// This is a ceiling division. 400 URIs give exactly 2 chunks, and 450 give 450/200
				// = 2 plus 1 for the remainder, so 3 chunks.
				int chunks = 0;
				if(phids.length % DELETE_REF_CHUNK_SZ == 0)
					chunks = phids.length / DELETE_REF_CHUNK_SZ;
				else
					chunks = phids.length / DELETE_REF_CHUNK_SZ + 1;

				for(int i = 0; i < chunks; i++) {
					int srcPos = i * DELETE_REF_CHUNK_SZ;
					// The last chunk takes whatever is left. For 450 URIs, i = 2 gives srcPos 400
					// and length min(200, 50) = 50.
					int length = Math.min(DELETE_REF_CHUNK_SZ, phids.length- i * DELETE_REF_CHUNK_SZ);
					String[] buff = new String[length];
					System.arraycopy(phids, srcPos, buff, 0, length);
					// Chunks are sent in order. If a later chunk fails, the earlier ones are
					// already deleted and the result is only flagged with errors.
					indexingService.deleteDoc(ctx, buff);
				}
			}
		} catch(Exception e){
		    // Unable to delete id
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "On tenant:{}, process Deletes Error! Error IDs: {}", tenant, Arrays.asList(phids).stream().collect(Collectors.joining(",")), e);
		    result.setErrorsFound(true);
		}

		return result;
	}
   
   /**
    * Wraps deleteMIBContent for the given lattice type. On success, the number of deleted
    * documents is stored in the result. Any exception is logged and turned into the error flag
    * instead of being thrown.
    */
   public IndexingResult processDeletesForMIBContent(LatticeTypeProcessor lType) {
		IndexingResult result = new IndexingResult(null, 0, Boolean.FALSE);
    	String tenant = "";

		try {
		    tenant = Config.getTenant(ctx);
		    if(Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Starting deletes of MIB content for latticeType:{} on tenant:{}", lType.getLatticeType(), tenant);
		    }
		    int deletedObjects = deleteMIBContent(ctx, lType);
		    if(Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Completed deletes of MIB content for latticeType:{} on tenant:{}", lType.getLatticeType(), tenant);
		    }
		    result.setNumberOfObjects(deletedObjects);
		} catch(Exception e){
		    result.setErrorsFound(true);
		    Log.OLOGGER.error(Log.getTenantMarker(tenant), "On tenant: {}, error while processing deletes for mib content of latticeType:{}", tenant, lType.getLatticeType(), e);
		}

		return result;
	}
    
    //
    //Used by the consumer to index the updated ids; the returned result carries the error flag
    //
    IndexingResult processUpdates(IndexingContextXL xl, String[] oids, boolean fileOption) {
	if(Log.BLOGGER.isDebugEnabled()) {
	    Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Processing index updates start");
	}
	IndexingResult result = new IndexingResult(null, 0, Boolean.FALSE);
    	// An empty array returns a no-error result without contacting the database or the push
    	// service.
    	if(oids.length == 0) { // nothing to do
    		return result;
    	}
    	
		try {
			// fileOption is passed as run's isBO argument, so it chooses between the
			// business-object and the relationship lookup. testDateAndFile and interruptImmediate
			// are always true here, so each vault gets an IndexingProgressMonitor.
			result = run(indexingService.getService(ctx), xl, oids, Boolean.TRUE, fileOption, new JDLDataLoaderFactory(xl.getTypesPerIndexedType(), config.getCrawlerConfig().getIndexDurationWarning(), xl.getMatrixDateFormatter()), true);
		} catch (InterruptedException e) {
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Process indexing updates interrupted!", e);
		    Thread.currentThread().interrupt();
		} catch (Exception e) {
	    	Log.OLOGGER.error(Log.getTenantMarker(tenant), "Process indexing updates error!", e);
	    	if(result != null) {
		    result.setErrorsFound(true);
	    	}
	}
	
	if(Log.BLOGGER.isDebugEnabled()) {
	    Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Processing index updates end");
	}
	// run returns null when none of the indexed vaults equals the context's vault and no exception
	// occurred. That null is returned to the caller unchanged.
	return result;
    }
    
    /**
     * Delegates the reset to the indexing service and wraps any failure in a MatrixException after
     * logging it.
     */
    public void resetDb(Map<String, List<List<Connection>>> serverGroupConnections) throws MatrixException {
		try {
		    indexingService.resetDb(ctx, serverGroupConnections);
		} catch(Exception ex) {
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while resetting the DB!!!", ex);
		    throw new MatrixException(ex);
		}
    }
    
    /**
     * Builds the where clause for the crawl: a modified-time window for incremental runs, a vault
     * filter for relationships, and the caller's whereStr. It then makes an IndexingContextXL for
     * the validated types and lets a dataset builder write the dataset. Every failure reaches the
     * caller as a MatrixException.
     */
    public void buildDataSets(boolean fullIndex, boolean partialIndex, boolean resume, String vault, int max, String types, String whereStr, String currentRun, LatticeTypeProcessor lType) throws MatrixException, InterruptedException {
    	String whereTimeStamp = "" ;
    	String vaultFilter = "";
    	// Only incremental runs with a start date get a time filter. A full index has no
    	// modified-date condition.
    	if (!fullIndex && currentRun != null && !currentRun.isEmpty()) {
			//Env variable giving the number of seconds subtracted from the start time of the crawler (T) to compute the delta start date.
			//When the env variable is not defined, the default value is 180 seconds (3 min).
			String buffer = System.getenv("MX_SXI_CRAWLER_T_MINUS_DELTA_TIME");
			int deltaTime = 180;
			// A value that is not an integer makes parseInt throw NumberFormatException, which
			// propagates out of the method.
			if(buffer != null && !buffer.isEmpty()) {
				deltaTime = Integer.parseInt(buffer);
			}
			if(Log.BLOGGER.isDebugEnabled()) {
				Log.BLOGGER.debug(Log.getTenantMarker(tenant), "About to compute (t-{}) seconds checkpoint query startDate for vault:{}, latticeType:{} to build datasets with current startDate: {}",Integer.toString(deltaTime), vault, lType.getLatticeType().toString(), currentRun);
			}
			// Moves the start back by deltaTime seconds so the crawl overlaps the previous window.
			// With the default 180, a run that started at T matches objects modified after T minus
			// three minutes.
			String updatedStartDate = IndexingUtils.diffTimeFromTime(ctx, currentRun, Calendar.SECOND, deltaTime);
			// For a business object with start date D, the clause becomes "((modified != '' &&
			// modified > 'D')|| (majorid.modified > 'D' ))". The closing parenthesis is added only
			// inside the business-object branch.
			whereTimeStamp = "((modified != '' && modified > '" + updatedStartDate + "')";
			if(lType.isBO()) {
			whereTimeStamp += "|| (majorid.modified > '" + updatedStartDate + "' )";
			whereTimeStamp += ")";
			}
			Log.BLOGGER.info(Log.getTenantMarker(tenant), "Building datasets for vault:{}, latticeType:{} with startDate: {}; modified time(startDate - {}seconds): {}; Processing whereClause: {}", vault, lType.getLatticeType().toString(), currentRun, Integer.toString(deltaTime), updatedStartDate, whereTimeStamp);
		}
    	// Relationships always get a vault filter matching the given vault or ADMINISTRATION.
    	// Business objects get no vault condition in this clause.
    	if(!lType.isBO()) {
			vaultFilter = "vault matchlist '" + vault + ",ADMINISTRATION' ','";
			if(!whereTimeStamp.isEmpty()) {
				// This closes the parenthesis left open for relationships. With start date D and
				// vault V, the clause becomes "((modified != '' && modified > 'D') && (vault
				// matchlist 'V,ADMINISTRATION' ','))".
				whereTimeStamp = whereTimeStamp + " && (" + vaultFilter + ")" + ")";  
			} else {
				whereTimeStamp = vaultFilter;
			}
    	}
    	
        // The caller's condition is ANDed in parentheses. It is used alone only when nothing else
        // was built, which cannot happen for relationships.
        if(whereStr!= null && !whereStr.isEmpty() ) {
        	whereTimeStamp = whereTimeStamp!= null && !whereTimeStamp.isEmpty() ? whereTimeStamp + " && (" + whereStr + ")" : whereStr;    	
        }
		
    	// An unknown vault is logged and yields null, which is then passed on to type validation.
    	IndexedVault indexedVault = findVault(vault);
        LatticeObjectIndexedType[] filterTypes = null;
        try {
        	// Checks the requested types against the vault's configured business-object types or
        	// relationship types, depending on the lattice type.
        	filterTypes = lType.getLatticeType().equals(LatticeType.BUSINESSOBJECT) ? DataModelConfig.validateTypes(indexedVault, types) : DataModelConfig.validateRels(indexedVault, types);
        } catch (Exception ex) {
    		throw ex;
    	}
     
        
        // The context is created with one crawler and closed by try-with-resources once the
        // dataset has been built or the build has failed.
        try (IndexingContextXL xl = IndexingContextXLFactory.make(ctx, config, vault, lType.getLatticeType(), filterTypes, fullIndex, partialIndex, resume, 1, false)) {
    		// Both branches pass the indexed type names. They differ only in which list of types
    		// excluded from crawling is given to the builder.
    		if(lType.isBO()) {
        		List<String> typeNames = new ArrayList<>();
        		LatticeObjectIndexedType[] indexedTypes = xl.getLatticeIndexedTypes();
        		for(LatticeObjectIndexedType type : indexedTypes) {
	    			typeNames.add(type.getName());
	    		}
        		List<String> typesExcludedFromCrawl = new ArrayList<>();
        		typesExcludedFromCrawl.addAll(xl.getBOTypesExcludedFromCrawl());

        		// The builder is closed after buildDataSet. A failure is logged with tenant,
        		// lattice type and vault, then wrapped.
        		try (IDataSetBuilder builder = DataSetBuilderFactory.makeDataSetBuilder(indexingService.getService(ctx), config.getCrawlerConfig(), xl, max, whereTimeStamp, typeNames, typesExcludedFromCrawl)) {
        			builder.buildDataSet();
        		} catch (Exception ex) {
    	    		Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while creating/processing data sets for tenant:{}; latticeType:{}; vault:{}",xl.getTenant(), xl.getLatticeType().toString(), vault, ex);
    	    		throw new MatrixException(ex);
    	    	}
    		} else {
        		List<String> typenames = new ArrayList<>();
        		LatticeObjectIndexedType[] indexedTypes = xl.getLatticeIndexedTypes();
        		for(LatticeObjectIndexedType type : indexedTypes) {
	    			typenames.add(type.getName());
	    		}
        		List<String> typesExcludedFromCrawl = new ArrayList<>();
        		typesExcludedFromCrawl.addAll(xl.getRelTypesExcludedFromCrawl());
        		
        		try (IDataSetBuilder builder = DataSetBuilderFactory.makeDataSetBuilder(indexingService.getService(ctx), config.getCrawlerConfig(), xl, max, whereTimeStamp, typenames, typesExcludedFromCrawl)) {
        			builder.buildDataSet();
        		} catch (Exception ex) {
    	    		Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while creating/processing data sets for tenant:{}; latticeType:{}; vault:{}",xl.getTenant(), xl.getLatticeType().toString(), vault, ex);
    	    		throw new MatrixException(ex);
    	    	}
    		}
    	} catch(Exception ex) {
    		throw new MatrixException(ex);
    	}
    	
    }
    
    /**
     * Same flow as buildDataSets, but with a MIBIndexingContextXL and the MIB dataset builder. No
     * where clause, type filter or exclusion list is applied.
     */
    public void buildMIBDataSets(boolean fullIndex, boolean partialIndex, boolean resume, String vault, int max, LatticeTypeProcessor lType) throws MatrixException, InterruptedException {
        try (IndexingContext xl = new MIBIndexingContextXL(ctx, vault, lType.getLatticeType(), fullIndex, partialIndex, resume, 1)) {
    		try (IDataSetBuilder builder = DataSetBuilderFactory.makeMIBDataSetBuilder(indexingService.getService(ctx), config.getCrawlerConfig(), xl, max)) {
    			builder.buildDataSet();
    		} catch (Exception ex) {
	    		Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while creating/processing data sets for tenant:{}; latticeType:{}; vault:{}",xl.getTenant(), xl.getLatticeType().toString(), vault, ex);
	    		throw new MatrixException(ex);
	    	}
    	} catch(Exception ex) {
    		throw new MatrixException(ex);
    	}
    	
    }
    
    /**
     * Consumes the datasets of one partition type through a DataSetConsumerImpl inside a push
     * session on the context's own indexing service. The vault name "MIB_ALL_VAULTS" selects the
     * MIB context, and any other name uses the factory. The consumer count comes from the crawler
     * configuration.
     */
    public IndexingResult runIndexing(boolean fullIndex, String vault, LatticeTypeProcessor lType, CrawlDataSet.PartitionType type) throws MatrixException, InterruptedException {
    	boolean mib = "MIB_ALL_VAULTS".equals(vault);
        try (IndexingContext xl = mib ? 
        		new MIBIndexingContextXL(ctx, vault, lType.getLatticeType(), fullIndex, false, false, config.getCrawlerConfig().getConcurrentCrawlersCount()) : 
        		IndexingContextXLFactory.make(ctx, config, vault, lType.getLatticeType(), fullIndex, false, false, config.getCrawlerConfig().getConcurrentCrawlersCount(), true)) {
	    	
    		IndexingResult result = new IndexingResult(null, 0, Boolean.FALSE);
    		IndexingServiceXL service = mib ? ((MIBIndexingContextXL) xl).getIndexingService() : ((IndexingContextXL) xl).getIndexingService();
    		// The session is started before the consumer so every push it makes falls inside it.
    		// stopPushSession is reached only when the consumer returns without throwing.
    		service.startPushSession(ctx);
    		try (DataSetConsumerImpl builder = new DataSetConsumerImpl(service.getService(ctx), xl, type)) {
    			result = builder.startUpConsumer();
    		} catch (Exception e) {
	    		Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while processing data sets of type:{} for tenant:{}; latticeType:{}; vault:{}", type.toString(), xl.getTenant(), xl.getLatticeType().toString(), vault, e);
	    		throw new MatrixException(e);
	    	}
    		service.stopPushSession(ctx);

    		return result;
    	} catch(Exception ex) {
    		throw new MatrixException(ex);
    	}
    }
    
    /**
     * Indexes the partitions of a dataset for one vault, lattice type and partition type. The
     * partitionId "*" means all partitions, read from the in-memory priority queue or, when there
     * is none, from the dataset in type-priority order. Any other value indexes that single
     * partition. A listener task records success and error partitions and is poisoned and awaited
     * in the finally block. Results are merged across partitions.
     */
    public IndexingResult run(ProgressMonitor progress, String dataSetId, String partitionId, CrawlDataSet.PartitionType type, String creds, LatticeTypeProcessor lType, String vault, String startDate, String whereStr) throws MatrixException, InterruptedException {
    	
    	CrawlerConfig crawlerconfig = config.getCrawlerConfig();
    	Future<?> fut = null;
    	String tenant = null;
    	List<String> ids = new ArrayList<>();
    	PartitionListenerTask handler = null;
    	boolean mib = "MIB_ALL_VAULTS".equals(vault);
        try (IndexingContext xl = mib ? 
        		new MIBIndexingContextXL(ctx, vault, lType.getLatticeType(), true, false, false, 1) : 
        		IndexingContextXLFactory.make(ctx, config, vault, lType.getLatticeType(), dataSetId, 1, false)) {
        	
        	// MIB vaults load data through ContentDataLoaderFactory. Other vaults use
        	// JDLDataLoaderFactory built from the context's types and date formatter.
        	DataLoader.Factory jdlLoader = mib ? new ContentDataLoaderFactory(crawlerconfig.getIndexDurationWarning()) :
        		new JDLDataLoaderFactory(((IndexingContextXL) xl).getTypesPerIndexedType(), crawlerconfig.getIndexDurationWarning(), ((IndexingContextXL) xl).getMatrixDateFormatter());
        	
        	tenant = xl.getTenant();
    		// One index time is taken for the whole run and passed to every partition's commit, so
    		// they all record the same time.
    		String currentIndexTime = IndexTimeStamp.getCurrentIndexingTime();
    		if(Log.BLOGGER.isDebugEnabled()) {
    		    Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Starting full/partial indexation crawler for partition type:{}; partitions:{}", type, partitionId);
    		}
    		
    	    	IndexingResult result = new IndexingResult("", 0, Boolean.FALSE);

        	// Build handler
        	SXIThreadPoolExecutor executor = SXIThreadPoolExecutor.getExecutor(tenant, SXIThreadPoolExecutor.setNumberOfThreads(SXIThreadPoolExecutor.ExecutorType.SXI_PARTITION_LISTENER, 1 ,tenant), SXIThreadPoolExecutor.setThreadPoolQueueSize(SXIThreadPoolExecutor.ExecutorType.SXI_PARTITION_LISTENER, 1000 ,tenant), SXIThreadPoolExecutor.ExecutorType.SXI_PARTITION_LISTENER);
        	handler = new PartitionListenerTask(tenant);//single listener thread
        	// The handler is started before any partition is processed, so the partition listeners
        	// can hand their outcomes to it while crawling.
        	fut = executor.submit(handler);
        	PartitionPrioritizer prioritizer = new PartitionPrioritizer(xl.getContext(), mib);

    		IndexingServiceXL indexingService = mib ? ((MIBIndexingContextXL)xl).getIndexingService() : ((IndexingContextXL)xl).getIndexingService();
    		// The handler is registered with the service before the push session opens and before
    		// any partition is indexed.
    		indexingService.buildSuccessErrorPartition(xl.getContext(), handler);
    		indexingService.startPushSession(xl.getContext());
		    
    		if("*".equals(partitionId)) {
				PriorityBlockingQueue<PartitionPrioritizer.PartitionPriorityBean> pQueue = prioritizer.getPartitionPriorityQueue();
				// A null queue means the prioritizer holds none, so the partition ids are read
				// from the dataset on disk instead.
				if(pQueue != null) {
					if(Log.BLOGGER.isDebugEnabled()) {
				    	Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Reading all partition ids from partition priority queue for tenant: {}; vault: {}; latticeType: {}", xl.getTenant(), xl.getVault(), xl.getLatticeType());
					}

	        		// read from the priority queue maintained in memory
	        		while(true) {
	        			long startIndexTime = System.currentTimeMillis();
						if(Log.BLOGGER.isDebugEnabled()) {
							Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Number of partition priority bean in priority queue: {}, dataSetId: {}", pQueue.size(), dataSetId);
						}
	        			//If no element is available on priority queue, put the thread in waiting state.
	        			PartitionPrioritizer.PartitionPriorityBean pBean = pQueue.take();

						if(Log.OLOGGER.isTraceEnabled()) {
							Log.BLOGGER.info(Log.getTenantMarker(tenant), "Processing partition priority bean: {}; tenant: {}; time-taken(in ms):{}", pBean.toString(), xl.getTenant(), (System.currentTimeMillis()-startIndexTime));
						}

	        			String partId = pBean.getPartitionId();
	    	        	// The check runs before each partition. When it fires, the result is
	    	        	// marked stopped and the remaining partitions are not processed.
	    	        	if(progress.checkForInterruption(vault, false)) {
						Log.BLOGGER.warn(Log.getTenantMarker(tenant), "While processing partition:{}, status of checkpoint:{} changed to {}. Stopping crawler for all remaining partitions of vault:{}, latticeType:{}", pBean.getPartitionId(), startDate, IndexStats.printStatus(4), vault, lType.getLatticeType().toString());
	    	        		result.setStopped(true);
	    	        		break;
	    	        	}
	    				// A bean for another vault, lattice type or partition type has already
	    				// been removed from the queue. It is logged and dropped, not put back.
	    				if (xl.getVault().equalsIgnoreCase(pBean.getVaultName()) && xl.getLatticeType().equals(pBean.getLatticeType()) && type.getId().equals(pBean.getPartitionType())) {

	    					// A poison on the priority queue means all partitions of this vault and lattice type have been read.
	    					if("POISON".equals(pBean.getPartitionId()) ) {

	    						if(Log.BLOGGER.isDebugEnabled()) {
									Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Found poison for tenant:{}; vault:{} and lattice type: {}", xl.getTenant(), pBean.getVaultName(), pBean.getLatticeType().toString());
								}
	    						// if poison is obtained, then break the while loop.
	    						break;    					
	    					}
	    					
							// Each partition gets a fresh CrawlDataSet handle for the same root
							// path and dataset id.
							IndexingResult subResult = runPartitionIndexing(xl,
									new CrawlDataSet(Paths.get(crawlerconfig.getDataSetRootPath()), dataSetId), partId,
									type, handler, creds, jdlLoader, progress, startDate, whereStr, currentIndexTime);
							// The merge ORs the error flags, keeps the later GMT date as
							// lastIndexed, and sums the counts. Partitions with 10 and 5 objects
							// give 15.
							result.setErrorsFound(result.isErrorsFound() || subResult.isErrorsFound());
							result.setLastIndexed(IndexingUtils.latestGMTDate(xl.getContext(), result.getLastIndexed(), subResult.getLastIndexed()));
							result.setNumberOfObjects(result.getNumberOfObjects() + subResult.getNumberOfObjects());
							if(Log.OLOGGER.isDebugEnabled()) {
								Log.BLOGGER.info(Log.getTenantMarker(tenant), "Crawler_Stats:::::Total time(in ms) spent in processing partition:{} for creating dov/iov + dataloads + guarantee commit in consobox: {}", partId, (System.currentTimeMillis()-startIndexTime));
							}
	    				} else {
	    					Log.OLOGGER.error(Log.getTenantMarker(tenant), "Currently processing vault: '{}'; latticeType: {}; partitionType: {}, but found partitionPriorityBean with vault: '{}', latticeType: {}; partitionType: {}. Skipping partition priority bean:{}", xl.getVault(), xl.getLatticeType(), type.getId(), pBean.getVaultName(), pBean.getLatticeType(), pBean.getPartitionType(), pBean.toString());
	    				}
	    			}
				} else {
			    	if(Log.BLOGGER.isDebugEnabled()) {
					Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Reading all partition ids from dataset for tenant: {}; vault: {}; latticeType: {}", xl.getTenant(), xl.getVault(), xl.getLatticeType());
			    	}
			    	// Only partitions of the requested type are read from the dataset.
			    	EnumSet<CrawlDataSet.PartitionType> set  = EnumSet.of(type);
			    	// MIB vaults get an empty priority list. Otherwise, the configured
			    	// business-object or relationship type priority orders the partition ids
			    	// through the comparator.
			    	ArrayList priority = mib ? new ArrayList<>() :
				    		DataSetTask.buildBORelTypePriorityList(xl.getContext(), lType.isBO(), 
					   lType.isBO() ? crawlerconfig.getBOTypePriority(): 
						   crawlerconfig.getRelTypePriority());
			    	Set<String> pids = null;
			    	CrawlDataSet cDataSet = null;
					try {
						cDataSet = new CrawlDataSet(Paths.get(crawlerconfig.getDataSetRootPath()), dataSetId);
						pids = cDataSet.readPartitionIds(set, new DataSetTask.CustomPartitionHeaderComparator(priority));
					} catch (NoSuchDataSetException e) {
						Log.BLOGGER.warn(Log.getTenantMarker(tenant), "DataSet:{} does not exist in rootPath:{}", dataSetId, config.getCrawlerConfig().getDataSetRootPath());
					}
					if(pids != null && !pids.isEmpty()) {
						ids.addAll(pids);
					}
			    Iterator<String> itr = null;
			    // cDataSet is non-null whenever ids is non-empty, so runPartitionIndexing below
			    // never receives a null dataset.
			    if(!ids.isEmpty()) {
				itr = ids.iterator();
			    } else {
				if(Log.BLOGGER.isDebugEnabled()) {
					Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Dataset with partitionType:'{}' for tenant:'{}'; vault:'{}'; latticeType:'{}' has no partition ids to process.", set.stream().map(e->e.toString()).collect(Collectors.joining(",")), xl.getTenant(), xl.getVault(), xl.getLatticeType());
				}
			    }
			    
				while(null != itr && itr.hasNext()) {
					long startIndexTime = System.currentTimeMillis();
					String id = itr.next();
					if(Log.BLOGGER.isDebugEnabled()) {
						Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Processing partition id: {}; dataSet:{}; tenant:{}", id, dataSetId, xl.getTenant());
					}
		        	if(progress.checkForInterruption(vault, false)) {
					Log.BLOGGER.warn(Log.getTenantMarker(tenant), "While processing partition:{}, status of checkpoint:{} changed to {}. Stopping crawler for all remaining partitions of vault:{}, latticeType:{}", partitionId, startDate, IndexStats.printStatus(4), vault, lType.getLatticeType().toString());
		        		if(result != null) {
		        			result.setStopped(true);
		        		}
		        		break;
		        	}
                
		        	IndexingResult subResult = runPartitionIndexing( xl, cDataSet, id, type, handler, creds, jdlLoader, progress, startDate, whereStr, currentIndexTime);
		        	result.setErrorsFound(result.isErrorsFound() || subResult.isErrorsFound());
		        	result.setLastIndexed(IndexingUtils.latestGMTDate(xl.getContext(), result.getLastIndexed(), subResult.getLastIndexed()));
		        	result.setNumberOfObjects(result.getNumberOfObjects() + subResult.getNumberOfObjects());
					if(Log.OLOGGER.isDebugEnabled()) {
						Log.BLOGGER.info(Log.getTenantMarker(tenant), "Crawler_Stats:::::Total time(in ms) spent in processing partition:{} for creating dov/iov + dataloads + guarantee commit in consobox: {}", id, (System.currentTimeMillis()-startIndexTime));
					}
		       	}
		}
    		} else {
    			if(Log.BLOGGER.isDebugEnabled()) {
            		Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Reading partition id:{} from partition priority queue for tenant: {}; vault: {}; latticeType: {}", partitionId, xl.getTenant(), xl.getVault(), xl.getLatticeType());
    			}
    			long startIndexTime = System.currentTimeMillis();
    			// The single-partition path checks for interruption once. If it fires, the
    			// partition is skipped and the result is marked stopped.
    			if(progress.checkForInterruption(vault, false)) {
				Log.BLOGGER.warn(Log.getTenantMarker(tenant), "While processing partition:{}, status of checkpoint:{} changed to {}. Stopping crawler for all remaining partitions of vault:{}, latticeType:{}", partitionId, startDate, IndexStats.printStatus(4), vault, lType.getLatticeType().toString());
        		if(result != null) {
        			result.setStopped(true);
        		}
    			} else {
					IndexingResult subResult = runPartitionIndexing(
							xl,
							new CrawlDataSet(Paths.get(crawlerconfig.getDataSetRootPath()), dataSetId), partitionId,
							type, handler, creds, jdlLoader, progress, startDate, whereStr, currentIndexTime);
					result.setErrorsFound(result.isErrorsFound() || subResult.isErrorsFound());
					result.setLastIndexed(IndexingUtils.latestGMTDate(xl.getContext(), result.getLastIndexed(),
							subResult.getLastIndexed()));
					result.setNumberOfObjects((result.getNumberOfObjects() + subResult.getNumberOfObjects()));
    			}
				if(Log.OLOGGER.isDebugEnabled()) {
					Log.BLOGGER.info(Log.getTenantMarker(tenant), "Crawler_Stats:::::Total time(in ms) spent in processing partition:{} for creating dov/iov + dataloads + guarantee commit in consobox: {}", partitionId, (System.currentTimeMillis()-startIndexTime));
				}
    		}
    		// The push session is stopped only when the run completes without an exception. On an
    		// exception, control goes straight to the catch and finally blocks.
    		indexingService.stopPushSession(xl.getContext());
		if(Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Completed full/partial indexation crawler for tenant:{}; partition type:{}; partitions:{}", xl.getTenant(), type, partitionId);
		}
		return result;
    	} catch(Exception ex) {
    		throw new MatrixException(ex);
    	} finally {
    		// The handler is poisoned so its thread finishes, then its future is awaited. This way
    		// the success and error partitions are written before the method returns, whatever the
    		// outcome.
    		if(handler != null) {
    			try {
    				handler.poison();
    				try {
    					if ( fut != null)
    						fut.get();
    				} catch ( InterruptedException ie ) {
    					Thread.currentThread().interrupt();
    				}
    			} catch ( ExecutionException ee ) {
    				// A failure of the listener task is only logged. It does not change the
    				// returned result or replace an exception already in flight.
    				Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error writing success/error partitions for dataSet:{}; partitions:{}", dataSetId, ids.stream().collect(Collectors.joining(",")), ee);
    			}
    		}
    	}
    }
    
    /**
     * Indexes one partition through a partition-based record iterator, then enqueues the commit of
     * its outcome. When the factory returns no iterator, an empty no-error result comes back and
     * nothing is committed. When runIndexing returns null, no commit is made and null is returned.
     * The commit runs asynchronously, so the method can return before the partition's status is
     * written.
     */
    @SuppressWarnings("resource")
	public IndexingResult runPartitionIndexing(IndexingContext xl, CrawlDataSet dataSet, String partId, CrawlDataSet.PartitionType type, PartitionListenerTask handler, String creds, DataLoader.Factory jdlLoader, ProgressMonitor progress, String startDate, String whereStr, String currentIndexTime) throws Exception {
    	
		IndexingResult result = new IndexingResult("", 0, Boolean.FALSE);

		var listener = new PartitionListener(handler, xl.getTenant(), dataSet, partId, type);
		// The committer logs with this action's tenant field, while its executor is requested for
		// the context's tenant.
		var committer = new PartitionCommitter(tenant , xl, listener);
		IRecordIterator partitionIterator = xl.isMIB() ? 
			    RecordIteratorFactory.makeMIBPartitionBasedIterator(this.config.getCrawlerConfig(), xl, jdlLoader, listener, type):
				RecordIteratorFactory.makePartitionBasedIterator(this.config.getCrawlerConfig(), xl, jdlLoader, listener, type);
    	if (partitionIterator != null ) {
			result = xl.runIndexing(whereStr, startDate, partitionIterator, progress, listener);
			if (null != result) {
				IndexingServiceXL servc = xl.isMIB() ? ((MIBIndexingContextXL)xl).getIndexingService() : ((IndexingContextXL)xl).getIndexingService();
				boolean isAtleastOneCVHostDown = servc.isAtleastOneCVHostDown(xl.getContext());
				if (Log.BLOGGER.isDebugEnabled()) {
					Log.BLOGGER.debug(Log.getTenantMarker(tenant), "DataSetId: {}; partitionId: {}; partitionType: {}; isAtleastOneCVHostDown:{}", dataSet.getId(), partId, type, isAtleastOneCVHostDown);
				}
				// && binds tighter than ||, so the flag is the existing errors OR (full index AND
				// a host down). An incremental run with a host down gives false || (false && true)
				// = false, so it is not marked as an error.
				result.setErrorsFound(result.isErrorsFound() || xl.isFullIndex && isAtleastOneCVHostDown);
				if (isAtleastOneCVHostDown) {
					Log.BLOGGER.warn(Log.getTenantMarker(tenant), "one of the CV host is down {}", xl.isFullIndex ? "marking partition as error partition as at least one CV host is down during baseline indexing" : "skipping error marking in Result since it is not Baseline indexing, data have to be re-crawled once CV host is restored" );
				}
				// The commit is handed to the committer's executor, which decides from the result
				// whether to confirm the documents or mark the partition failed.
				committer.commitPartition(type, creds, currentIndexTime, result);					
			} else {
				Log.BLOGGER.warn(Log.getTenantMarker(tenant), "There may not be a success/error partition for partitionId:{}, dataSetId:{}, partitionType:{} as the indexing result is null!",partId,dataSet.getId(),type);
			}
    	}
		return result;
    }
    
    /**
     * For each lattice type in typesList, builds a partial, resuming context and runs a
     * DataSetConsumerImpl for each partition type, collecting one result per consumer run. types
     * must not be null; an empty string selects all of the vault's indexed types. An unknown vault
     * returns an empty list.
     */
    public List<IndexingResult> update(String vault, String types, EnumSet<LatticeType> typesList, LatticeTypeProcessor lType, EnumSet<CrawlDataSet.PartitionType> partitionList) throws MatrixException, InterruptedException {
    	IndexedVault indexedVault = findVault(vault);
    	
    	if(indexedVault == null) {
    		return Collections.emptyList();
    	}
    	List<IndexingResult> results = new ArrayList<IndexingResult>();;
	    for (LatticeType aType : typesList) {
		    	try {
		LatticeObjectIndexedType[] filterTypes = null;
		
		if (!types.isEmpty()) {
			filterTypes = aType.equals(LatticeType.BUSINESSOBJECT) ? DataModelConfig.validateTypes(indexedVault, types) : DataModelConfig.validateRels(indexedVault, types);
		} else {
		    filterTypes = aType.equals(LatticeType.BUSINESSOBJECT) ? indexedVault.indexedBusinessObjectTypes() : indexedVault.indexedRelationshipTypes();
		}
		
        try (IndexingContextXL xl  = IndexingContextXLFactory.make(ctx, config, vault, aType, filterTypes, false, true, true, config.getCrawlerConfig().getConcurrentCrawlersCount(), true)) {
        	// A lattice type whose context has no indexed types adds no result.
        	if(xl.getLatticeIndexedTypes().length > 0) {
        		for(CrawlDataSet.PartitionType type: partitionList) {
        			if(Log.BLOGGER.isDebugEnabled()) {
						Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Starting update searchindex crawler for partition type:{}", type.getId());
        			}
        			try (DataSetConsumerImpl builder = new DataSetConsumerImpl(indexingService.getService(ctx), xl, type)) {
						results.add(builder.startUpConsumer());
        			} catch (Exception e) {
		    			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while processing data sets for tenant:{}; latticeType:{}; vault:{}", xl.getTenant(), xl.getLatticeType().toString(), vault, e);
		    			throw new MatrixException(e); 
        			}
        		}
        	}
        }
	    	} catch(MatrixException exc) {
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Update command failed for lattice type: {}",aType.toString(), exc);
			// A failure for one lattice type is rethrown as a RuntimeException, so the remaining
			// lattice types are not processed and the results so far are lost.
			throw new RuntimeException(exc);
	    	}
	    }
	    return results;	    
    }
   
    /**
     * Indexes a batch of ids: it keeps the well-formed ids, groups their physical ids by vault
     * with one query, and indexes each vault through the private run. Only the result for the
     * vault equal to xl's vault is returned. Other vaults are indexed too, but their results are
     * only logged. Returns null when no vault's result matches, or an error result when a vault's
     * indexing throws.
     */
    public IndexingResult run(PushAPI pushApi, IndexingContextXL xl, String[] oids, boolean testDateAndFile, boolean isBO, DataLoader.Factory jdlLoader, boolean interruptImmediate) throws MatrixException, InterruptedException {

		// false only triggers a warning. Processing continues exactly as for true.
		if(!testDateAndFile) {
			Log.BLOGGER.warn(Log.getTenantMarker(tenant), "IndexingActionXL: !file option is not supported!!!");
			System.out.println("IndexingActionXL: !file option is not supported!!!");
		}

		//Filter only IDs
		Map<String, List<String>> vaultToIds = new HashMap<>();
		List<String> oids4Processing = new ArrayList<>();
		for (String object : oids) {
			// Keeps ids of 32 uppercase hex characters or four dot-separated groups of one to five
			// digits. Lowercase hex and any other form are dropped without a message.
			if(object.matches("[A-F0-9]{32}") || object.matches("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}")) {
				oids4Processing.add(object);
			}
		}
		if(oids4Processing.isEmpty()) { // nothing to do
			return new IndexingResult(null, 0, false);
		}

		// Group the ids by vault
		long beforeCommand = System.currentTimeMillis();
		// The frame context exists only for the vault lookup and is closed afterwards. The custom
		// data is set on it before either query runs.
		try (Context frameCtx = ctx.getFrameContext("QueryParamsIterator")) {
			frameCtx.setCustomData("MX_MIB_SCOPE_ALL","true");
			if(isBO) {
				StringList selects = new StringList();
				selects.add("exists");
				selects.add("vault");
				selects.add("physicalid");

				if(Log.BLOGGER.isDebugEnabled()) {
		    		Log.BLOGGER.debug(Log.getTenantMarker(tenant), "indexing retrieve id and vault start");
				}
				
				// The expression holds placeholders $1..$n, and the ids are bound as where
				// parameters in the same order. buildWhereExpr needs a non-empty list, which the
				// check above guarantees.
				try (QueryIterator queryItr = QueryParams.getParams().setWhereExpression(buildWhereExpr(oids4Processing))
						.setWhereParams(StringList.asList(oids4Processing)).setQueryScope(QueryParamsBase.QueryScope.ALL)
						.setSelectStatements(selects).exec(frameCtx)) {
					queryItr.forEach(obj->{
						// Only business objects whose "exists" select is "true" are kept. The
						// relationship query has no such check.
						if("true".equalsIgnoreCase(obj.getSelectData("exists"))) {
							// The vault name is trimmed before it is used as a key. Physical ids
							// keep their query order within each vault's list.
							String vaultName = obj.getSelectData("vault").trim();
							if(vaultToIds.containsKey(vaultName)) {
								vaultToIds.get(vaultName).add(obj.getSelectData("physicalid"));
							} else {
				List<String> list = new ArrayList<>();
				list.add(obj.getSelectData("physicalid"));
				vaultToIds.put(vaultName, list);
			    }
			}
				});
				}
				if(Log.BLOGGER.isDebugEnabled()) {
					Log.BLOGGER.debug(Log.getTenantMarker(tenant), "indexing retrieve id and vault end");
				}	
			} else {
				StringList selects = new StringList();
				selects.add("vault");
				selects.add("physicalid");

		    	Log.BLOGGER.info(Log.getTenantMarker(tenant), "On tenant:{}, indexing retrieve rel id and vault start for physicalids:{}",xl.getTenant(), oids4Processing.stream().collect(Collectors.joining(",")));
				
				try (RelationshipQueryIterator rit = RelationshipQueryParams
						.getParams()
						.setWhereExpression(buildWhereExpr(oids4Processing))
						.setWhereParams(StringList.asList(oids4Processing))
						.setQueryScope(QueryParamsBase.QueryScope.ALL)
						.setSelectStatements(selects)
						.exec(frameCtx)) {
					
					rit.forEach(rels->{
							String vaultName = rels.getSelectData("vault").trim();

							if(vaultToIds.containsKey(vaultName)) {
								vaultToIds.get(vaultName).add(rels.getSelectData("physicalid"));
							} else {
								List<String> list = new ArrayList<>();
								Log.BLOGGER.info(Log.getTenantMarker(tenant), "On tenant:{}, found first connection with physicalid:{}; for vault:{}",xl.getTenant(), rels.getSelectData("physicalid"), vaultName);
								list.add(rels.getSelectData("physicalid"));
								vaultToIds.put(vaultName, list);
							}
					});
				}

				if(Log.BLOGGER.isDebugEnabled()) {
					Log.BLOGGER.debug(Log.getTenantMarker(tenant), "On tenant: {}, indexing retrieve rel id and vault end",xl.getTenant());
				}
			}
		}  catch (Exception ex) {
				Log.BLOGGER.error(Log.getTenantMarker(tenant), "Error when checking if physicalid exists in vault for events with physicalids:{}",  oids4Processing.stream().collect(Collectors.joining(",")), ex);
				throw new MatrixException(ex);
		}

		// The timing statistic is always added to the monitor, but it is logged only when debug is
		// enabled on OLOGGER.
		String logmsg = FTSUsageMonitor.createOrganizeIdByVaultLogEntry(oids4Processing.size(), (System.currentTimeMillis()-beforeCommand));
		if(Log.OLOGGER.isDebugEnabled()) {
			Log.BLOGGER.info(Log.getTenantMarker(tenant), logmsg);
		}
		FTSUsageMonitor.addMonitoringStats(logmsg);

		// No id matched an existing object, so an empty no-error result is returned without
		// indexing.
		if(vaultToIds.isEmpty()) { // nothing to do
			return new IndexingResult(null, 0, false);
		}

		IndexingResult result = null;
		for(String vaultId: vaultToIds.keySet()){
			String vault = vaultId.toString();
	String []vaultOids = vaultToIds.get(vault).toArray(new String[0]);
	// we need a unique instance of interruption per vault id (task)
	try(Context context = xl.context.getFrameContext("PROGRESSMONITOR")) {
	    ProgressMonitor progress = null;
	    if(interruptImmediate) {
		// With interruptImmediate, the monitor is tied to the vault's frame context and xl's
		// indexing service. Otherwise a NullProgressMonitor is used.
		progress = new IndexingProgressMonitor(context, new LatticeTypeProcessor(isBO), xl.getIndexingService());
	    } else {
		progress = new NullProgressMonitor();
	    }

		try {
		    IndexingResult res = run(progress, pushApi, xl, vault, vaultOids, testDateAndFile, isBO, jdlLoader);
		    // The private run returns null when the vault has no configuration. Such a vault is
		    // only logged and leaves result unchanged.
		    if(Objects.isNull(res)) {
		    	Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Please check the vault status on tenant: {}. Processing vault:{}, but found vaultid:{} that may not correspond with this vault. Indexing result:{}; isBO:{} for oids:{}", xl.getTenant(), xl.getVault(), vault, "null", isBO, String.join(",", vaultOids));
		    }  else if(vault.equals(xl.getVault())) {
			    		result = res;
			    	} else {
			    		Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Please check the vault status on tenant: {}. Processing vault:{}, but found vaultid:{} that may not correspond with this vault. Indexing result:{}; isBO:{} for oids:{}", xl.getTenant(), xl.getVault(), vault, res.toString(), isBO, String.join(",", vaultOids));
			    	}
			} catch (Exception e) {
				Log.OLOGGER.error(Log.getTenantMarker(tenant), "Exception during incremental indexation!", e);
				// The first exception replaces any earlier result with an error result and stops
				// processing the remaining vaults.
				result = new IndexingResult(null, 0, true);
				break;
			}
	    }
	}
		return result;
	}

    /**
     * Indexes one vault's ids in chunks of the crawler's EM chunk size and merges the chunk
     * results. It returns null when the vault is not configured. Callers pass at least one id,
     * because each vault list in the public run holds one or more entries.
     */
    private IndexingResult run(ProgressMonitor progress, PushAPI pushApi, IndexingContextXL xl, String vault, String[] oids, boolean testDateAndFile, boolean isBO, DataLoader.Factory jdlLoader) throws MatrixException, InterruptedException {
		IndexedVault indexedVault = findVault(vault);

		// When MIB is active, the names "__system__" and "MIB_ALL_VAULTS" use the first configured
		// indexed vault instead of a vault looked up by name.
		if(config.isMIBActive(xl.getContext()) && ("__system__".equals(vault) || "MIB_ALL_VAULTS".equals(vault))) {
			IndexedVault[] iVaults = this.config.getDataModelConfig().indexedVaults();
			if(iVaults != null && iVaults.length > 0) {
				indexedVault = this.config.getDataModelConfig().indexedVaults()[0];
			}
		}
		int begin = 0; 
		if(indexedVault == null) {
			return null;
		}
		
		List<IndexingResult> results = new ArrayList<IndexingResult>();
		IndexingResult result = null;
		// The chunk size is capped at the number of ids. With a chunk size of 100, 250 ids run as
		// 100, 100, then 50 after the loop. With 30 ids, the size becomes 30, giving one chunk in
		// the loop and nothing left over.
		int splitSize = oids.length > this.config.getCrawlerConfig().getEMChunkSize() ? this.config.getCrawlerConfig().getEMChunkSize() : oids.length;
		List<String> oids4Processing = new ArrayList<>();
		// One stop date, the current time converted to GMT, is shared by every chunk of this
		// vault.
		String stopDate = IndexingUtils.now(ctx);
		stopDate = IndexingUtils.mxNormalToGMT(ctx, stopDate);

		for (String one : oids) {
			oids4Processing.add(one);
			// The post-increment compares before counting. With a split size of 3, the third id
			// sees begin == 2, its chunk is indexed, and the counter and list are reset.
			if (begin++ == splitSize - 1) {
				// Each chunk uses an event-monitor iterator over the current ids, excluding the
				// business-object or relationship types skipped by crawling. No partition listener
				// is passed.
				results.add(xl.runIndexing(stopDate, vault, RecordIteratorFactory.makeEventMonitorBasedIterator(this.config.getCrawlerConfig(), xl, jdlLoader,  oids4Processing, isBO ? xl.getBOTypesExcludedFromCrawl() : xl.getRelTypesExcludedFromCrawl()), progress, null));
				begin = 0;
				oids4Processing.clear();
			}
		}

		if (!oids4Processing.isEmpty()) {
			//index the remaining ids
			results.add(xl.runIndexing(stopDate, vault,  RecordIteratorFactory.makeEventMonitorBasedIterator(this.config.getCrawlerConfig(), xl, jdlLoader,  oids4Processing, isBO ? xl.getBOTypesExcludedFromCrawl() : xl.getRelTypesExcludedFromCrawl()), progress, null));
		}

		int numberOfObjects = 0;
		boolean hasErrors = false;
		for(IndexingResult indexRes : results){
		    numberOfObjects+=indexRes.getNumberOfObjects();
		    hasErrors = (hasErrors || indexRes.isErrorsFound());
		}
		// lastIndexed comes from the last chunk run, the counts are summed, and the error flags
		// are ORed.
		result = new IndexingResult(results.get(results.size() -1).getLastIndexed(), numberOfObjects, hasErrors);
		return result;
    }

    private final IndexedVault findVault(String vault) throws MatrixException {
        // Returns null for an unknown vault after logging a warning, and callers test for that
        // null.
        final IndexedVault result = IndexingUtils.findVault(ctx, config.getDataModelConfig(), vault);
        if ( result == null ) {
	    	Log.BLOGGER.warn(Log.getTenantMarker(tenant), "Warning: vault '{}' not found in searchindex XML configuration", vault);
        }
        return result;
    }

    /**
     * Records the outcome of one crawled partition after its indexing. It confirms the pushed
     * documents or marks the partition failed, then writes the partition status to disk. The work
     * runs on an executor requested per tenant with one thread and a queue of 1000, not on the
     * crawling thread.
     */
    public static class PartitionCommitter {

		private final IndexingContext xl;
        private final PartitionListener listener;
        private final SXIThreadPoolExecutor partitionCommitter;
        /**
         * Used only for the log markers of the committing tasks.
         */
        private String tenant;
        private static final String CONST_PARTITION_COMMITTER_CONTEXT = "PartitionCommitter" ;

        public PartitionCommitter(String tenant, IndexingContext xl, PartitionListener listener) throws MatrixException {
        	this.tenant = tenant;
			this.xl = xl;
			this.listener = listener;
			this.partitionCommitter = SXIThreadPoolExecutor.getExecutor(this.xl.getTenant(), 1, 1000, SXIThreadPoolExecutor.ExecutorType.SXI_PARTITION_COMMITTER);
		}

		/**
		 * Captures the frame context, vault, service, checkpoint property, dataset id and
		 * partition id on the calling thread, then submits the commit. A partition with errors is
		 * marked failed. Without errors, the documents are confirmed only if at least one object
		 * was indexed, all posts completed and none failed. Anything else marks it failed,
		 * including zero objects. The status is written to disk in every branch.
		 */
		public void commitPartition(CrawlDataSet.PartitionType type, String creds, String currentIndexTime, IndexingResult result) {
			try {
			    // The frame context opened here is closed by the submitted task's finally block
			    // once the commit has finished.
			    Context frameContext = xl.getContext().getFrameContext(CONST_PARTITION_COMMITTER_CONTEXT);
            	String vault = xl.getVault();
            	IndexingServiceXL servc = xl.isMIB() ? ((MIBIndexingContextXL)xl).getIndexingService() : ((IndexingContextXL)xl).getIndexingService();
            	// Business objects are checkpointed under "vaultchk_" and relationships under
            	// "rel_vaultchk_", chosen by comparing the lattice type's string forms.
            	String timeStampProp = LatticeType.BUSINESSOBJECT.toString().equals(this.xl.getLatticeType().toString()) ? "vaultchk_" : "rel_vaultchk_";
            	String id = this.listener.getDataSet().getId();
            	String partitionId = this.listener.getPartitionId();
				partitionCommitter.submit(new Runnable(){
					public void run(){
	            		try {
		            		// if no errors during pushes, commit all docs
		                    if (!result.isErrorsFound() ) {
		                    	//Wait until all CV posts of this partition are done
		            			if(result.getNumberOfObjects() > 0 && servc.waitForAllPostsToBeDone(frameContext)) {
		            				if(!servc.isPostFailed(frameContext)) {
		            					// Commit success indexing results into searchindex database
		            					servc.confirmCVDocsCommit(frameContext, IndexingUtils.computeCheckpointPrefix(frameContext)+creds, timeStampProp, vault, currentIndexTime, false);
			            			} else {
		            					Log.OLOGGER.error(Log.getTenantMarker(tenant), "At least one CV post has failed while processing dataSetId: {}; partitionId: {}; partitionType: {}; parentProcessName: {}; Marking this partition as failed. Please review to crawler logs for specific details!",id, partitionId, type, creds);
		            					listener.markAllAsFailed();
		            				}
		            			} else {
	            					Log.OLOGGER.error(Log.getTenantMarker(tenant), "Could not confirm that all CV posts were completed for dataSetId: {}; partitionId: {}; partitionType: {}; parentProcessName: {}; objectCount:{}Marking this partition as failed. Please review to crawler logs for specific details!",id, partitionId, type, creds, Integer.valueOf(result.getNumberOfObjects()));
	            					listener.markAllAsFailed();
		            			}
		                    } else {
								Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error during crawling of partition:{}; dataset:{}; errors:{}; Marking this partition as failed.", partitionId, id, result.isErrorsFound());
	                    		listener.markAllAsFailed();
	            			}
	            			//Finally, in any case, regardless of what happens during the crawling of this task, commit partition status to disk
	                    	listener.commitPartitionToDisk();
	            		} catch(Exception e) {
    						Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while creating success/error partition after crawling dataSet: {}, partition: {}; Marking this partition as failed!", id, partitionId, e);
	            			//Finally, in any case, regardless of what happens during the crawling of this task, commit partition status to disk
	            			try {
	                    		listener.markAllAsFailed();
	                    		listener.commitPartitionToDisk();
	            			} catch(MatrixException error) {
	            				Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while marking the partition:{}; dataset:{} as a failed.", partitionId, id, error);
	            			}
	            		} finally {
	        		    	if ( frameContext != null ) {
					        frameContext.close();
	        		    	}
	        		    }
	            	}
				});
			} catch(Exception ex) {
				String id = listener.getDataSet().getId();
				String partitionId = listener.getPartitionId();
				partitionCommitter.submit(new Runnable(){
					public void run(){
						Log.OLOGGER.error(Log.getTenantMarker(tenant), "Could not confirm that crawling was successfully completed for dataSetId: {}; partitionId: {}; partitionType: {}; parentProcessName: {}; Marking this partition as failed. Please review to crawler logs for specific details!",id, partitionId, type, creds, ex);
						try {
	            			//Finally, in any case, regardless of what happens during the crawling of this task, commit partition status to disk
	                    		listener.markAllAsFailed();
	                    		listener.commitPartitionToDisk();
	            			} catch(MatrixException error) {
	            				Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while marking the partition:{}; dataset:{} as failed.", partitionId, id, error);
	            			}
	            		}
	            	});
				}
			
		}
		
    }

    /**
     * Crawls and pushes ACLs from a start date. An empty string is passed for genesis; otherwise
     * the override start date from vaultInfo is used if set, or else the checkpoint query for the
     * prefixed "accesschk_" property. A new helper is built each call with this service's PushAPI
     * and is not stored in aclHelper.
     */
    public IndexingResult runAclIndexing(SXICrawlVaultInfo vaultInfo, boolean isgenesis, LatticeTypeProcessor latticeType) throws MatrixException {
    	String PREFIX_CHECKPOINT = IndexingUtils.computeCheckpointPrefix(this.ctx);
    	String timeStampProp = PREFIX_CHECKPOINT + "accesschk_";
    	String startDate = isgenesis ? "" : vaultInfo.isOverrideStartDate() ? vaultInfo.getStartDate() : vaultInfo.getCheckPointQuery(timeStampProp);
    	
    	IndexingResult indexingResult = null;
    	PushAPI papi = this.indexingService.getService(this.ctx);
    	IndexingAclHelper h = new IndexingAclHelper(this.ctx, tenant, this.config, this.indexingService, papi);
		indexingResult = h.CrawlAndPushAcls(startDate);
		return indexingResult;
    }
    
    //
    //Used by the consumer to push the ACLs of the updated ids; the returned result carries the error flag
    //
    IndexingResult processUpdates(IndexingContextXL xl, String[] oids) {
    	IndexingResult results = new IndexingResult(null, 0, false);
    	// An empty array returns a no-error result without creating the helper.
    	if(oids.length == 0) { // nothing to do
    		return results;
    	}
    	try {
    		if(Objects.isNull(this.aclHelper)) {
    			this.aclHelper = new IndexingAclHelper(this.ctx, tenant, this.config, this.indexingService);
    		}
    	
    	} catch ( MatrixException e ) {
    		Log.OLOGGER.error(Log.getTenantMarker(this.tenant), "Process indexing updates interrupted!", e);
			if ( results != null ) {
	    		results.setErrorsFound(true);
	    	}
			return results;
    	}
    	results = this.aclHelper.CrawlAndPushAcls(List.of(oids), true);
    	if(this.aclHelper.errorsFound())
    		results.setErrorsFound(true);
    	return results;
        
    }
    /**
     * Builds a MATCHLIST expression with one positional placeholder per id. Three ids give
     * "physicalid MATCHLIST '$1,$2,$3' ','", and the actual ids are bound separately as where
     * parameters.
     */
    private String buildWhereExpr (List<String> ids){        		
		String joined = "";
		for (int i=1; i <= ids.size(); i++) {
			joined = joined + ",$" + i;
		}
		// Drops the leading comma. An empty list would make substring(1) throw, so callers must
		// pass at least one id.
		joined = joined.substring(1);
		return "physicalid MATCHLIST" + " '" + joined.trim() + "'" + " ','";
	}

}
