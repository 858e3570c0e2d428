package com.calnera.search.indexing.push;

import com.exalead.papi.helper.Document;
import com.exalead.papi.helper.Meta;
import com.exalead.papi.helper.PushAPI;
import com.exalead.papi.helper.PushAPIException;
import com.calnera.search.Log;
import com.calnera.search.connection.CVClientsCreator;
import com.calnera.search.index.config.Connection;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

/**
 * A Push API pusher is a background task which will interact with the Consolidation.
 * This task iterate over provided {@link IPushAPIOrder instances}: for each, the
 * {@link #visit corresponding visit method} is invoked and will perform 
 * specific action depending on the {@link IPushAPIOrder instance}. Available 
 * actions are:
 * <ul>
 * <li>Add or replace document</li>
 * <li>Update document</li>
 * <li>Flush</li>
 * </ul>
 * This task is also equipped with a poison pill that will make the pusher
 * stop consuming orders.
 *
 */
public class PushAPIPusher implements Callable<Long>, IPushAPIOrderVisitor<Void, Integer> {
	
	/** Empty String[][] */
	private static final String[][] EMPTY_STRING_ARRAY_OF_ARRAYS = new String[0][];
	/** Empty String[] */
	private static final String[] EMPTY_STRING_ARRAY = new String[0];
    /** Empty Document[] */
    private static final Document[] EMPTY_DOCUMENT_ARRAY = new Document[0];
    /** Poison pill to stop consumer which are waiting for instances */
    private static final PushAPIOrderPoison IDS_QUEUE_POISON = new PushAPIOrderPoison();

    /** Shared queue to which the pusher must poll {@link IPushAPIOrder Push API order instances} */
    private final BlockingQueue<IPushAPIOrder> sharedOrderQueue;
    /** The PushAPI for synchronizing */
    private final PushAPI pushAPI;
    /** Worker prefix name */
    private final String namePrefix;
    /** Tenant name */
    private String tenant;
    
    /**
     * Create an instance of {@link PushAPIPusher} related to the given 
     * parameters.
     * @param tenant Tenant name
     * @param workerIndex Worker thread index
     * @param connection A {@link Connection Search connection configuration}
     * @param sharedOrderQueue A shared queue to which the pusher must poll {@link IPushAPIOrder Push API order instances}
     * @throws Exception if a {@link PushAPI Push API client} cannot be created
     */
    public PushAPIPusher(String tenant, int workerIndex, Connection connection, BlockingQueue<IPushAPIOrder> sharedOrderQueue) throws Exception {
        this.tenant = tenant;
        this.sharedOrderQueue = sharedOrderQueue;
        // For worker index 2 the thread name becomes "PushAPIPusher-2#"; it is applied when call
        // starts.
        this.namePrefix = "PushAPIPusher-" + workerIndex + "#";
        // Each pusher owns its own PushAPI client, so a bad URL fails the job's construction.
        this.pushAPI = createPushAPI(connection);
    }
    
    /**
     * Invoke {@link PushAPI#synchronize()}.
     * @see PushAPIJob.RunningPushAPIJob#end()
     * @throws PushAPIException if anything goes wrong executing {@link PushAPI#synchronize()}
     */
    BigInteger unsafeSynchronize() throws PushAPIException {
    	// Called by end only after every pusher task has finished, so the client is no longer in
    	// use by its consumer loop.
    	return pushAPI.synchronize();
    }
    
    /**
     * Poison this {@link PushAPIPusher pusher}.
     * @throws InterruptedException if the {@link PushAPIPusher poisoned pusher} is interrupted while waiting for a space to become available in the {@link PushAPIPusher#sharedOrderQueue shared order queue}
     */
    public void terminate() throws InterruptedException {
        // The same single poison instance serves every pusher. This blocks while the shared queue
        // is full.
        sharedOrderQueue.put(IDS_QUEUE_POISON);
    }

    @Override
    public Long call() throws Exception {
        // Sum of documents handled across all orders; flush orders add 0.
        long result = 0l;
        final Thread currentThread = Thread.currentThread();
        try {
            setDefaultWorkerName(currentThread);
            // Also exits when the thread is interrupted, e.g. by shutdownNow in close.
            while (!currentThread.isInterrupted()) {
                // Blocks until an order arrives; an interrupt while waiting goes to the
                // InterruptedException branch.
                final IPushAPIOrder order = sharedOrderQueue.take();
                // Checked before accept because the poison's accept throws; only the shared
                // instance matches.
                if (IDS_QUEUE_POISON.equals(order))
                    break;
                else result += order.accept(this, null);
            }
        } catch (final InterruptedException e) {
            // An interrupt ends the task normally with the count so far; the flag is restored for
            // the executor.
            currentThread.interrupt();
        } catch (Exception e) {
        	// Logged here, then rethrown so end receives it as an ExecutionException from
        	// Future.get.
        	Log.OLOGGER.error(Log.getTenantMarker(tenant), e.getMessage(), e);
            throw e;
        }
        return result;
    }
    
    @Override
    public Integer visit(final AddOrReplaceDocumentsPushAPIOrder order, final Void param) throws Exception {
        int result = 0;
        // This loop only logs; the documents are sent in one batch below.
        for (Document document : order.getDocuments()) {
            if (Log.BLOGGER.isDebugEnabled()) 
                Log.BLOGGER.info(Log.getTenantMarker(tenant), "Adding Document uri:{}", document.getUri());
        }
        final List<Document> documentsToPush = order.getDocuments();
        // The whole order goes in one call; an empty list sends an empty array.
        pushAPI.addDocumentList(documentsToPush.toArray(EMPTY_DOCUMENT_ARRAY));
        result += documentsToPush.size();
        return result;
    }
    
    @Override
    public Integer visit(final UpdateDocumentsPushAPIOrder order, final Void param) throws Exception {
        int result = 0;
        
        final List<Document> documentsToPush = new ArrayList<Document>();
        final List<String[]> metaNames = new ArrayList<String[]>();
        for (Document document : order.getDocuments()) {
            if (Log.BLOGGER.isDebugEnabled()) 
                Log.BLOGGER.info(Log.getTenantMarker(tenant), "Updating Document uri:{}", document.getUri());
            documentsToPush.add(document);
            // Entry i lists the names of every meta on document i, in order, so each update covers
            // exactly the metas the document carries.
            metaNames.add(
                document.getMetaContainer().getList().stream().map(Meta::getName).collect(Collectors.toList())
                        .toArray(EMPTY_STRING_ARRAY)
            );
        }
        pushAPI.updateDocumentList(
            documentsToPush.toArray(EMPTY_DOCUMENT_ARRAY), 
                 metaNames.toArray(EMPTY_STRING_ARRAY_OF_ARRAYS)
        );
        // The count is the number of documents, summed by call.
        result += documentsToPush.size();
        return result;
    }
    
    @Override
    public Integer visit(final FlushPushAPIOrder order, final Void param) throws Exception {
        // Flush does no work in the pusher and counts 0.
        return 0;
    }
    
    /**
     * Set the default thread name.
     * @param thread current thread
     */
    private void setDefaultWorkerName(final Thread thread) {
        thread.setName(namePrefix);
    }
    
    /**
     * Create a {@link PushAPI Push API client} using the given arguments.
     * @param connection A {@link Connection search connection configuration}
     * @return push API client
     * @throws Exception if anything goes wrong. See cause
     */
    private static final PushAPI createPushAPI(Connection connection) throws Exception {
        PushAPI pushAPI = null;
        String url = connection.getConsolidationUrl();
        final String[] parts = url.split(":");
        if (parts == null || parts.length != 2) {
            throw new Exception("Invalid Consolidation URL '" + url + "'");
        }
        // A non-numeric port throws NumberFormatException here. HTTPS and timeout come from the
        // connection.
        pushAPI = CVClientsCreator.newInstance("")
                .makePAPIClient(
                        parts[0], Integer.valueOf(parts[1].replaceAll("/","")), "default", 
                        connection.isHttps(), connection.getTimeout()
                );
        return pushAPI;
    }
    
    /* ******************************************************************************************
	 * 
	 * Inner class
	 *
	 ********************************************************************************************/
	
    /**
     * An order without impact on the target index, eg. poison pill.
     */
    private final static class PushAPIOrderPoison implements IPushAPIOrder {
        
        @Override
        public <P, R> R accept(final IPushAPIOrderVisitor<P, R> visitor, final P param) throws Exception {
            // Never visited: call breaks on the poison before accept.
            throw new IllegalStateException();
        }
    }
}
