/*
 * Sends one group of conversion jobs for a location and host. The files of all the jobs' business
 * objects are checked out under one ticket, and the remote indexing class is invoked with that
 * ticket, the tenant and the packed per-job parameters. When new octrees are enabled,
 * representation messages are also dispatched. A pile that fails is split in halves and retried
 * until single jobs fail, and the OIDs of those jobs are logged at the end. After each pile, a
 * transaction is restarted if none is active.
 */
package com.calnera.search.index.helper;

import com.lanvebex.derived_object.FCSParams;
import com.lanvebex.derived_object.communication.ISender;
import com.lanvebex.derived_object.messaging.IDerivedObjectTask;
import com.lanvebex.derived_object.messaging.MessageWrapper;
import com.lanvebex.derived_object.messaging.exception.MessagingException;
import com.calnera.fcs.mcs.Checkout;
import com.calnera.fcs.mcs.Exec;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.CrawlerConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.JPO;
import matrix.db.TicketWrapper;
import matrix.util.JPOInvocationParams;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is an helper for the main process, it is only an action helper
 */
public final class IndexingFilesActionXL {
	private static final String FCStoFSFclazz         = "com.calnera.search.index.file.IndexingFilesXL";
    private static final String  submitJobToQueueMethod             = "submitJobToQueue";

    static final Logger               logger                                 = LoggerFactory
	                                                                                 .getLogger(IndexingFilesActionXL.class);
    public static void submitBopsToFCS(Context context, CrawlerConfig crawlerConfig, 
    		String location, String hName, List<ConvertJob> bops) throws MatrixException
    {
    	Map<String, Exception> failedBops = new HashMap<String,Exception>();

    	// Work queue of piles: pop takes from the head and add appends halves at the tail, so
    	// retries proceed breadth-first.
    	LinkedList<ArrayList<ConvertJob>> pilesToSendLeftToSend = new LinkedList<ArrayList<ConvertJob>>();
        pilesToSendLeftToSend.add(new ArrayList<ConvertJob>(bops));
        if(pilesToSendLeftToSend.isEmpty())
        	return;
        // The constructor arguments for the remote class are built once and reused for every pile.
        String[] args = IndexingFilesActionXLUtils.getConstructorArgsForRemoteExec(context, location, hName, crawlerConfig);
        // pre build some parameters set

        // holds the FCS side configuration as well as the conversion parameters of each job
        HashMap turnToFSParamsForFCS = new HashMap();
        ArrayList<BusinessObjectProxy> bopsForFCS = new ArrayList<BusinessObjectProxy>();
        // The params map holds the FCS-side configuration plus one entry per job key.
        crawlerConfig.fcsSideConfig.putInMap(turnToFSParamsForFCS);
        CrawlerConfig.SXIDerivedObjectsConfig derObjConfig = crawlerConfig.derObjConfig;
        List<IDerivedObjectTask.Rep> repsForMessage = new ArrayList<IDerivedObjectTask.Rep>();
        // The enabled actions are used only by DEPRECATED_CGR representations.
        final Set enabledConvertActions = IndexingFilesActionXLUtils.getEnabledConvertActionsForRepsForSXI(crawlerConfig.derObjConfig);

        while(!pilesToSendLeftToSend.isEmpty())
        {
        	ArrayList<ConvertJob> bopsToForward = pilesToSendLeftToSend.pop();
        	// Per-pile state is reset, and the side configuration is put back because clear() also
        	// removes it.
        	bopsForFCS.clear();
        	repsForMessage.clear();
        	turnToFSParamsForFCS.clear();
        	crawlerConfig.fcsSideConfig.putInMap(turnToFSParamsForFCS);
        	try {
                for (ConvertJob forInd : bopsToForward) {

                    // Jobs skip the checkout path only when new octrees are on and the context is
                    // a tenant; in that case they go only to messaging.
                    if(!derObjConfig.useNewOctrees || !context.isTenant()) {
                        turnToFSParamsForFCS.put(forInd.key, forInd.fcsParams);
                        bopsForFCS.add(forInd.bop);
                    }

                    // With new octrees every job also yields a Rep; FILE and CADFILE carry their
                    // params, and DEPRECATED_CGR carries the enabled actions and vScale.
                    if(derObjConfig.useNewOctrees) {
                        IDerivedObjectTask.Rep rep;
                        switch (forInd.fcsParams.conversionType) {
                            case FILE:
                                rep = new IDerivedObjectTask.Rep(forInd.bop.getOID(), forInd.fcsParams);
                                break;
                            case CADFILE:
                                rep = new IDerivedObjectTask.Rep(forInd.bop.getOID(), forInd.fcsParams);
                                break;
                            case DEPRECATED_CGR:
                                rep = new IDerivedObjectTask.Rep(forInd.bop.getOID(), enabledConvertActions, ((FCSParams.ForGeometries)(Object) forInd.fcsParams).vScale);
                                break;
                            default:
                                // The exception lands in the catch below, so the pile is split and
                                // retried like any other failure.
                                throw new Exception("Invalid conversion type in the job !");
                        }
                        repsForMessage.add(rep);
                    }
                }

                // All objects of the pile are checked out in one call, which produces one ticket
                // for the remote side.
                if(!bopsForFCS.isEmpty()) {
                    // check-out all the files in one job
                    TicketWrapper ticketWrapper = Checkout.doIt(context, false, "", null, hName, bopsForFCS,
                            true, true, true);

                    // serialize the parameters for the remote
                    String[] params = new String[4];
                    params[0] = ticketWrapper.getExportString();

                    // An empty ticket skips both the remote call and the messaging for this pile;
                    // continue still runs the finally block.
                    if (params[0] == null || params[0].length() == 0) {
                        System.out.println("FCS indexing null ticket");
                        continue;
                    }

                    // Parameter layout: [0] ticket export string, [1] tenant, and [2] and [3] the
                    // two strings packed from the params map.
                    params[1] = Config.getTenant(context);
                    String[] tmpStrs = JPO.packArgsRemote(new Object[]{turnToFSParamsForFCS});
                    params[2] = tmpStrs[0];
                    params[3] = tmpStrs[1];

                    // Call the file crawler on the remote machine
                    Exec.doIt(context, null, location, hName, new JPOInvocationParams(FCStoFSFclazz, args, submitJobToQueueMethod, params, null));
                }

                try {
                    // Too many thumbnails, a missing class or a MatrixException during dispatch
                    // are only logged, but messaging and sender errors are rethrown into the
                    // split-and-retry path.
                    if (!repsForMessage.isEmpty()) {
                        MessageWrapper.ForReps messageContent = new MessageWrapper.ForReps(repsForMessage, Config.getTenant(context));
                        ThreedQueueConfUtils.dispatchRepMessageBetweenTasklistAndMessagingQueue(messageContent, context, logger);
                    }
                } catch (MessageWrapper.TooManyThingsInMessageException.TooManyCGRsInMessageException e) {
                    logger.warn("Too many thumbnails tasks in list, aborting thumbnail message creation.");
                } catch (NoClassDefFoundError e) {
                    logger.error("Packaging issue prevents us from using messaging.");
                } catch (MessagingException | ISender.SenderException e) {
                    logger.error("Can't send message or build sender : ", e);
                    throw e;
                } catch (MatrixException e) {
                    logger.error("Got matrix exception : ", e);
                }

            } catch (Exception e) {
                // For 5 jobs, startIndex1st is 2, giving halves [0,2) and [2,5); for 1 job it is 0
                // and startIndex2nd is 1, so that job is recorded as failed.
                int startIndex1st = bopsToForward.size() / 2; // round floor
                int startIndex2nd = bopsToForward.size() / 2 + bopsToForward.size() % 2;

                if (startIndex1st > 0) {
                    // The whole pile is retried, so jobs in it that were already sent are sent
                    // again.
                    pilesToSendLeftToSend.add(new ArrayList<ConvertJob>(bopsToForward.subList(0, startIndex1st)));
                    pilesToSendLeftToSend.add(new ArrayList<ConvertJob>(bopsToForward.subList(startIndex1st, bopsToForward.size())));
                } else {
                    //We don't have enough elements to do this again so something is wrong.
                    if (startIndex2nd > 0) {
                        // Failures are keyed by OID, so a later failure for the same object
                        // replaces the earlier one.
                        failedBops.put(bopsToForward.get(0).bop.getOID(), e);
                    }
                }
                if (context.getTransactionType() == 3) {
                    context.abort(); // Failure!
                }
            } finally {
                // A transaction is restarted when none is active, including after the abort above,
                // so the next pile and the caller run inside one.
                if (!context.isTransactionActive()) {
                    context.start(false);
                }
            }
        }
        
        // Failed jobs are only logged here; nothing is thrown, so the caller returns normally.
        if(failedBops.size()>0)
        	for(String oidToCheck : failedBops.keySet())
        	{
        		Exception failure = failedBops.get(oidToCheck);
        		logger.error("OID with file indexing failure: {}", oidToCheck, failure);
        	}
    }
}
