/*
 * Sends conversion jobs in batches, and each job goes down one of two paths set by the
 * derived-object config. On the legacy path, the jobs' business objects are checked out at an FCS
 * location, and a remote class there is run with the checkout ticket and the packed per-job
 * parameters. On the new-octree path, a Rep task is built for each job and the tasks are
 * dispatched as one message. A batch that throws is split in half and both halves are requeued,
 * until a single failing job is recorded and logged once the queue drains.
 */
package com.calnera.search.index.helper;

import com.lanvebex.derived_object.communication.ISender;
import com.lanvebex.derived_object.messaging.IDerivedObjectTask;
import com.lanvebex.derived_object.messaging.MessageWrapper;
import com.calnera.fcs.mcs.Checkout;
import com.calnera.fcs.mcs.CheckoutOptions;
import com.calnera.fcs.mcs.Exec;
import com.calnera.search.Log;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.log.LogOctree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObjectProxy;
import matrix.db.JPO;
import matrix.db.TicketWrapper;
import matrix.util.JPOInvocationParams;
import matrix.util.MatrixException;

public final class IndexingFilesActionXL
{

	private static final String FCStoFSFclazz = "com.calnera.search.index.file.IndexingFilesXL";	
	private static final String submitJobToQueueMethod = "submitJobToQueue";	
	private static final String className = "IndexingFilesActionXL";	


	// ======================================================
	/**
	 * Send bops to FCS with the appropriate messages for the  conversions.
	 *
	 * @param ctx
	 *            user context
	 * @param crawlerConfig config
	 * @param location location
	 * @param relFileName location override
     * @param bops List of ConvertJobs for bops to be passed to FCS
	 */
	public static void submitBopsToFCS(matrix.db.Context ctx,
			CrawlerConfig crawlerConfig,
			String location,
			String relFileName,
			List<ConvertJob> bops
			)
	throws MatrixException {

		// Maps job id to the exception that made its single-job batch fail; a repeated id keeps
		// only the last exception.
		final Map<String, Exception> failures = new HashMap<>();
		
		// Will be processed as long as it contains stuff
		final LinkedList<ArrayList<ConvertJob>> workQueue = new LinkedList<>();
		workQueue.add(new ArrayList<ConvertJob>(bops));
		if (workQueue.isEmpty()) {
			return;
		}

		// Computed once for the whole call, because location and relFileName do not change between
		// batches.
		final String[] constructorArgsForRemoteExec = IndexingFilesActionXLUtils.getConstructorArgsForRemoteExec(ctx, location, relFileName, crawlerConfig);

		// Construct the parameters
		final HashMap<String, Object> paramMap = new HashMap<>();
		final ArrayList<BusinessObjectProxy> bopsToCheckout = new ArrayList<>();

		// Add configuration - connection info
		crawlerConfig.fcsSideConfig.putInMap(paramMap);

		CrawlerConfig.SXIDerivedObjectsConfig derObjConfig = crawlerConfig.derObjConfig;
		
		final List<IDerivedObjectTask.Rep> reps = new ArrayList<>();

		// Each iteration handles one batch and reuses the three collections, so they are cleared
		// first; the connection config is put back into paramMap because clear removed it.
		while(!workQueue.isEmpty()) {
			final ArrayList<ConvertJob> bopsList = workQueue.pop();
			bopsToCheckout.clear();
			reps.clear();
			paramMap.clear();
			crawlerConfig.fcsSideConfig.putInMap(paramMap);
			try {
				for (final ConvertJob job : bopsList) {				
					// The legacy path needs new octrees off, a non-tenant context and a job that
					// is not NewStackOnly; the new path below needs useNewOctrees, so a job takes
					// at most one path.
					if (! derObjConfig.useNewOctrees && !ctx.isTenant() && !(job instanceof ConvertJob.NewStackOnly)) {
						// Fill parameter for conversion
						final String key = job.key == null ? "" : job.key;
						Log.BLOGGER.info(Log.getTenantMarker(ctx), "[{}] Adding convert job to the legacy job sender jobkey : {}, phyID : {}", className, key, job.bop.getOID());
						LogOctree.log.logger.info("[{}] Adding convert job (convType:{}) to the legacy job sender jobkey : {}, phyID : {}", className, job.fcsParams.conversionType == null ? "" : job.fcsParams.conversionType, key, job.bop.getOID());
						// Keyed by job.key even when it is null; the "" substitution above applies
						// only to the log lines.
						paramMap.put(job.key, job.fcsParams);
						bopsToCheckout.add(job.bop);
					}
	
					
					if (derObjConfig.useNewOctrees) {
	
						if (job.spec == null) {
							// Any exception thrown here reaches the outer catch, which splits the
							// batch until the offending job is isolated.
							throw new Exception("Missing spec in the job !");
						}
	
						switch(job.spec.si.cif) {
						case CGR:
						case FILE:
						case CADFILE:
						case DRAWING:
						case VPM_POINT_CLOUD:
							final IDerivedObjectTask.Rep repTask;
							if (job.fcsParams==null) {
								repTask = new IDerivedObjectTask.Rep(job.id, job.spec);
							} else {
								// With FCS params, the Rep also carries the vault and collab space
								// of the configured server group.
								repTask = new IDerivedObjectTask.Rep(job.id, job.spec, job.fcsParams.getConfiguredServerGroup().getVault(), job.fcsParams.getConfiguredServerGroup().getCollabSpace());
							}
							reps.add(repTask);
							break;
						default:
							throw new Exception("Invalid conversion type in the job !");
						}
	
					}

				}
	
	
				// Retrieve pbos for this location
				if (!bopsToCheckout.isEmpty()) {
					
					LogOctree.log.logger.info("[{}] Checkout of {} bops  at fcs location : {}", 
							className, 
							bopsToCheckout.size(), 
							relFileName);
					
					// Lightweight, unzipped checkout from the server, with all objects at the same
					// location and the location overridden to relFileName.
					final CheckoutOptions cio = new CheckoutOptions(null);
					cio.zipOutput = false;
					cio.outFileName = "";
					cio.locationOverride = relFileName;
					cio.list = bopsToCheckout;
					cio.lightweight = true;
					cio.sameLocation = true;
					cio.bFromServer = true;
		
					final TicketWrapper ticket = Checkout.doIt(ctx, cio);
	
					// remote execution of the FCStoFS method
					JPOInvocationParams methodparams = null;
					// Remote argument layout: [0] is the ticket export string, [1] the tenant, and
					// [2] and [3] the two strings that JPO.packArgsRemote returns for paramMap.
					final String[] args = new String[4];
					int i = 0;
					// A null or empty export string skips the remote call and, through continue,
					// also skips the Rep dispatch below for this batch.
					if ((args[i++] = ticket.getExportString()) == null || args[i-1].length() == 0) {
						LogOctree.log.logger.info("[{}] FCS indexing null ticket", className);
						System.out.println("FCS indexing null ticket"); //$NON-NLS-1$
						continue;
					}
					args[i++] = Config.getTenant(ctx);
	
					final String[] fromfcs = JPO.packArgsRemote(new Object[] { paramMap });
					args[i++] = fromfcs[0];
					args[i++] = fromfcs[1];
	
	
					methodparams = new JPOInvocationParams(FCStoFSFclazz, constructorArgsForRemoteExec, submitJobToQueueMethod, args, null);
	
					// send the job to FCS and start the JPO there to let it get the pbos
					LogOctree.log.logger.info("[{}] invoking bops JPO (remote execution), remote class is {} and method is {}", className, FCStoFSFclazz, submitJobToQueueMethod);
					// Runs submitJobToQueue on the remote class, which is built from
					// constructorArgsForRemoteExec, at location and relFileName.
					Exec.doIt(ctx, null, location, relFileName, methodparams);
	
				}
	

				//submission of the reps to messaging queue
				try {
					if (!reps.isEmpty()) {
						// All Reps of the batch go in one ForReps message tagged with the tenant.
						ThreedQueueConfUtils.dispatchRepMessageBetweenTasklistAndMessagingQueue(
								new MessageWrapper.ForReps(reps, Config.getTenant(ctx)), ctx, Log.BLOGGER);
					}
				} catch (MessageWrapper.TooManyThingsInMessageException.TooManyCGRsInMessageException e) {
					// This handler and the two that only log leave the batch treated as done, so
					// it is not split.
					Log.BLOGGER.warn(Log.getTenantMarker(ctx), "Too many thumbnails tasks in list, aborting thumbnail message creation.");
				} catch (NoClassDefFoundError e) {
					Log.OLOGGER.error(Log.getTenantMarker(ctx), "Packaging issue prevents us from using messaging.");
				} catch (ISender.SenderException e) {
					Log.OLOGGER.error(Log.getTenantMarker(ctx), "Can't send message or build sender : ", e);
					// Rethrown, unlike the other caught cases.
					throw e;
				} catch (MatrixException e) {
					Log.OLOGGER.error(Log.getTenantMarker(ctx), "Got matrix exception : ", e);
				}
			} catch (Exception ex) {
				if (! derObjConfig.useNewOctrees && ! ctx.isTenant()) {
					LogOctree.log.logger.error("[{}] got an error : {}", className, ex);
				}

				// Split the failed batch in two halves and retry them; a single failing job is recorded
				final int firstHalfEnd = bopsList.size() / 2;
				// For example, a failing batch of 5 requeues jobs 0–1 and 2–4; a batch of 1 has
				// firstHalfEnd 0 and remainder 1, so its job goes into failures; an empty batch is
				// dropped.
				final int secondHalfStart = firstHalfEnd;
				final int remainder = bopsList.size() % 2;
				if (firstHalfEnd > 0) {
					workQueue.add(new ArrayList<>(bopsList.subList(0, firstHalfEnd)));
					workQueue.add(new ArrayList<>(bopsList.subList(secondHalfStart, bopsList.size())));
				} else if (remainder > 0) {
					ConvertJob remainingJob = bopsList.get(0);
					failures.put(remainingJob.id, ex);
				}
				// The transaction is aborted only when the context reports transaction type 3.
				if (ctx.getTransactionType() == 3) {
					ctx.abort();
				}
			} finally {
				// Starts a transaction if none is active, for example after the abort above, so
				// the next batch runs inside one.
				if (! ctx.isTransactionActive()) {
					ctx.start(false);
				}
			}
		}
		// Failures are logged once per job id, only after every batch has run or been split down
		// to single jobs.
		if (failures.size() > 0) {
			for (String id : failures.keySet()) {
				Exception ex = failures.get(id);
				Log.OLOGGER.error(Log.getTenantMarker(ctx), "OID with file indexing failure: {}", id, ex);
				LogOctree.log.logger.error("[{}] OID with file indexing failure, oid : {}, error : {}", className, id, ex);
			}
		}
	}
}
