package com.calnera.search.index.helper;

import java.util.Collections;
import java.util.Map;

import matrix.util.MatrixException;

/**
 * A progress monitor that records nothing and never reports an interruption.
 */
public final class NullProgressMonitor implements ProgressMonitor {

    /**
     * public constructor
     * 
     * @throws MatrixException
     */
    public NullProgressMonitor() throws MatrixException {
        // do nothing
    }

    /**
     * Never reports an interruption, so callers polling it never stop early.
     */
    @Override
    public boolean setOperationProgress(final IndexingOperation op, final String objectChkPoint, final int objectCount, final String lastIndexPos) throws MatrixException{
        // return false, we are never interrupt
        return false;
    }

    public void beginOperationProgress(final IndexingOperation op) throws MatrixException{
        // do nothing
    }

    public void endOperationProgress(final IndexingOperation op, final String objectChkPoint, final int objectCount, final boolean isOperationFinished) throws MatrixException{
        // do nothing
    }



    @Override
    public void setIndexingStats(final String vaultChkPoint, final String checkPointDate) {
        // return at once
    }

    @Override
    public String getIndexingStats(final String vaultChkPoint, final boolean isDynamicallyUpdatable) throws Exception {
        // Empty rather than null, since nothing is ever stored.
        return "";
    }

    @Override
    public boolean checkForInterruption(final String vaultChkPoint, final boolean isDynamicallyUpdatable) throws MatrixException {
        // always return false
        return false;
    }

    public Map<String, String> enumerateIndexingStats(final boolean isDynamicallyUpdatable) throws Exception {
        // An immutable empty map; adding to it throws.
        return Collections.emptyMap();
    }

}
