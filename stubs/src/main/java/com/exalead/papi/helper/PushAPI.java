/* Stand-in for the CloudView push API (com.exalead.papi.helper): the client interface of a push API connector. */
package com.exalead.papi.helper;

import java.math.BigInteger;

public abstract class PushAPI {

    public abstract void ping() throws PushAPIException;

    public abstract void startPushSession() throws PushAPIException;

    public abstract void stopPushSession(boolean clearProcessInfo) throws PushAPIException;

    public abstract void addDocument(Document document) throws PushAPIException;

    public abstract void addDocumentList(Document[] documents) throws PushAPIException;

    /** Partial update: the metas named in {@code metas} (all metas if null) are replaced by the document's. */
    public abstract void updateDocument(Document document, String[] metas) throws PushAPIException;

    public abstract void updateDocumentList(Document[] documents, String[][] metasList) throws PushAPIException;

    public abstract void deleteDocumentList(String[] uris) throws PushAPIException;

    public abstract void deleteDocumentList(int[] dids, int[] slices) throws PushAPIException;

    public abstract void deleteDocumentRootPath(String rootPath, boolean recursive, boolean removeProcessInfo)
            throws PushAPIException;

    public abstract void deleteDocumentsWithPrefix(String prefix, boolean removeProcessInfo) throws PushAPIException;

    public abstract boolean areDocumentsSearchable(BigInteger serial, boolean waitForAllReplicas, boolean ignoreDetached)
            throws PushAPIException;

    public abstract long countSyncedEntries(String root, EnumerationMode mode) throws PushAPIException;

    public abstract Iterable<SyncedEntry> enumerateSyncedEntries(String root, EnumerationMode mode)
            throws PushAPIException;

    public abstract void clearAllCheckpoints() throws PushAPIException;

    public abstract Iterable<CheckpointInfo> enumerateCheckpointInfo(boolean removeProcessInfo) throws PushAPIException;

    /** Value of the checkpoint, or null if it is not set. */
    public abstract String getCheckpoint(String name) throws PushAPIException;

    /** The checkpoint, or null if it is not set. */
    public abstract CheckpointInfo getCheckpoint(String name, boolean sync) throws PushAPIException;

    /** Sets the checkpoint; returns the serial of the change. */
    public abstract BigInteger setCheckpoint(String value, String name) throws PushAPIException;

    public abstract BigInteger setCheckpoint(String value, String name, boolean sync) throws PushAPIException;

    public abstract void sync() throws PushAPIException;

    /** Returns the serial of the last change. */
    public abstract BigInteger synchronize() throws PushAPIException;

    public abstract void triggerIndexingJob() throws PushAPIException;

    public abstract void triggerIndexingJobWhenIdle() throws PushAPIException;
}
