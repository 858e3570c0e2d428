/*
 * Records indexing progress as statistics through an IndexingServiceXL. The begin, set and end
 * calls each write an XML status string under the check-point name mapped by the
 * LatticeTypeProcessor, plus the raw end date under a separate vaultchk key. setOperationProgress
 * first reads the stored stats back and writes only if they still parse, reporting a cancel
 * otherwise. The XML counts objects or relationships depending on whether the processor handles
 * business objects.
 */
package com.calnera.search.index.helper;

import com.calnera.search.Log;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.impl.IndexStats;
import com.calnera.search.index.impl.IndexingServiceXL;
import com.calnera.search.index.impl.IndexingUtils;
import com.calnera.search.index.impl.LatticeTypeProcessor;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * This class encapsulates the changes to the indexing statistics, which represent the progress of an indexing
 * operation.
 */
public final class IndexingProgressMonitor implements ProgressMonitor {

    private final Context ctx;
    private final IndexingServiceXL indexingService;
    private final LatticeTypeProcessor ltProcessor;

    public IndexingProgressMonitor(final Context ctx) throws MatrixException {
        // Uses a LatticeTypeProcessor built with true and a service made for the context's tenant
        // and config instance.
        this(ctx, new LatticeTypeProcessor(true));
    }

    public IndexingProgressMonitor(final Context ctx, final LatticeTypeProcessor ltProcessor) throws MatrixException {
        this.ctx = ctx;
        this.indexingService = IndexingServiceXL.makeIndexingService(Config.getTenant(this.ctx), Config.getInstance(this.ctx));
        this.ltProcessor = ltProcessor;
    }

    public IndexingProgressMonitor(final Context ctx, final LatticeTypeProcessor ltProcessor, final IndexingServiceXL indexingService) throws MatrixException {
        this.ctx = ctx;
        this.indexingService = indexingService;
        this.ltProcessor = ltProcessor;
    }

    public void beginOperationProgress(final IndexingOperation op) throws MatrixException {
        // The start time is passed as both start and end, with count 0, an empty last index and
        // status code 6.
        updateStatus(op.isFullIndexP(), op.getVaultCheckPointName(), op.getStartDateTimeInMatrixFormat(), op.getStartDateTimeInMatrixFormat(), 0, "", 6);
    }

    @Override
    public boolean setOperationProgress(final IndexingOperation op, final String objectChkPoint, final int objectCount, final String lastIndexPos) throws MatrixException {
        boolean cancelRequised = false;
        
        //retrieve current status of Indexing at checkPoint level
        cancelRequised = checkForInterruption(op.getVaultCheckPointName(), false);
        
        if (!cancelRequised) {
            // The end value is the earlier of the object check-point, converted from its long form
            // to a stats date, and the operation start.
            updateStatus(op.isFullIndexP(), op.getVaultCheckPointName(), op.getStartDateTimeInMatrixFormat(), IndexingUtils.earliestDate(ctx, IndexingUtils.convertLongtoStatsDate(ctx, objectChkPoint), op.getStartDateTimeInMatrixFormat()), objectCount, lastIndexPos,
                     6);

        }

        // True tells the caller to stop; nothing was written in that case.
        return cancelRequised;
    }

    public void endOperationProgress(final IndexingOperation op, final String objectChkPoint, final int objectCount, final boolean isOperationFinished) throws MatrixException {
        updateStatus(op.isFullIndexP(), op.getVaultCheckPointName(), op.getStartDateTimeInMatrixFormat(), (IndexingUtils.earliestDate(ctx, IndexingUtils.convertLongtoStatsDate(ctx, objectChkPoint), op.getStartDateTimeInMatrixFormat())), objectCount, "",
                 (isOperationFinished) ? 4 : 3);

    }

    @Override
    public void setIndexingStats(final String vaultChkPoint, final String checkPointDate) throws MatrixException {
        // Both stats accessors map the given name through the LatticeTypeProcessor before calling
        // the service.
        this.indexingService.setIndexingStats(ctx, ltProcessor.getVaultCheckPointName(vaultChkPoint), checkPointDate);
    }

    @Override
    public String getIndexingStats(final String vaultChkPoint, final boolean isDynamicallyUpdatable) throws Exception {
        return this.indexingService.getConsoBoxStats(ctx, ltProcessor.getVaultCheckPointName(vaultChkPoint), isDynamicallyUpdatable);
    }

    public Map<String, String> enumerateIndexingStats(final boolean isDynamicallyUpdatable) throws Exception {
        return this.indexingService.enumerateIndexingStats(ctx, isDynamicallyUpdatable);
    }

    @Override
    public boolean checkForInterruption(final String vaultChkPoint, final boolean isDynamicallyUpdatable) throws MatrixException {
        boolean ret = false;
        try {
            final String chkPointVal = this.getIndexingStats(vaultChkPoint, isDynamicallyUpdatable);
            //if we are in resume and vaultCheclPoint don't exist anymore
            //ret value will stay at false
            if ((chkPointVal != null) && !chkPointVal.isEmpty()) {
                // Parsing serves only as a validity check; its result is discarded.
                IndexStats.parseIndexStats(ctx, chkPointVal, "");
            }
        } catch (final Exception e) {
           //the stats could not be read or parsed
            ret = true;
        }

        return ret;
    }

    /**
     * make status changes in the vaut check-point object.
     */
    private void updateStatus(final boolean mode, final String vault, final String start, final String end, final int objectCount, final String lastIndex, final int status) throws MatrixException {
        // if passing null pointer, it will be transformed to "null" string when printing the xml, so we convert it here
         final String currentDate = IndexingUtils.mxNormalToGMT(ctx, IndexingUtils.now(this.ctx));
        // The end attribute is the current GMT time, not the end argument, which is stored
        // separately at the end of this method.
        String statsChkVal = "";
        // A null start omits the start attribute, and a null or empty last index omits lastindex.
        final String startDate = (start == null) ? "" : "start=\"" + start + "\" ";
        // the end of the status is always the current date
        String endDate = "end=\"" + currentDate + "\"";
        final String lastIndexStr = (lastIndex == null || lastIndex.isEmpty()) ? "" : " lastindex=\"" + lastIndex + "\"";

        if (this.ltProcessor.isBO()) {
          
            // For example, a business-object count of 12 gives <STATISTICS><NUMBER_OF_OBJECTS
            // number="12" /> followed by the printed mode, with the printed status in both STATUS
            // and INDEXSTATUS.
            statsChkVal = "<STATISTICS><NUMBER_OF_OBJECTS number=\"" + Integer.valueOf(objectCount).toString() + "\" /><MODE type=\"" + IndexStats.printMode(mode) + "\" /><STATUS " + startDate + endDate + lastIndexStr + " >"
                    + IndexStats.printStatus(status) + "</STATUS><INDEXSTATUS>" + IndexStats.printStatus(status) + "</INDEXSTATUS></STATISTICS>";
        } else {
            // Same layout, with the count under NUMBER_OF_RELATIONSHIPS.
            statsChkVal = "<STATISTICS><NUMBER_OF_RELATIONSHIPS number=\"" + Integer.valueOf(objectCount).toString() + "\" /><MODE type=\"" + IndexStats.printMode(mode) + "\" /><STATUS " + startDate + endDate + lastIndexStr + " >"
                    + IndexStats.printStatus(status) + "</STATUS><INDEXSTATUS>" + IndexStats.printStatus(status) + "</INDEXSTATUS></STATISTICS>";

        }

        // Two writes follow: first the XML under the mapped check-point name, then the end date
        // under "vaultchk_" or "rel_vaultchk_" plus the raw vault name.
        this.indexingService.setIndexingStats(ctx, ltProcessor.getVaultCheckPointName(vault), statsChkVal);

        final String chkPointVal = end;
        this.indexingService.setIndexingStats(ctx, (this.ltProcessor.isBO() ? "vaultchk_" : "rel_vaultchk_") + vault, chkPointVal);
    }

    /**
     * Unlike updateStatus, this writes under vaultName as given, with no mapping, and takes the
     * mode, status and message text directly; isBo picks the object or relationship element.
     */
    public void updateIndexStats(final int numberOfIndexedObjects, final String vaultName, final String vop, final String lastIndex, final String startGMTDate, final String endGMTDate, final String ret,
            final String message, final boolean isBo) throws MatrixException {
        try {
        String statsChkVal = "";

        if (isBo) {
            // Each date and lastIndex is re-encoded by reading its UTF-8 bytes as ISO-8859-1, and
            // a null becomes an empty attribute instead of being omitted; ret and message go in
            // unchanged.
            statsChkVal = "<STATISTICS><NUMBER_OF_OBJECTS number=\"" + Integer.valueOf(numberOfIndexedObjects).toString() + "\" /><MODE type=\"" + vop + "\" /><STATUS start=\"" + ((startGMTDate!= null) ? new String(startGMTDate.getBytes("UTF8"), "ISO-8859-1") : "") + "\" end=\"" + ((endGMTDate!= null) ? new String(endGMTDate.getBytes("UTF8"), "ISO-8859-1") : "") + "\" lastindex=\"" + ((lastIndex!= null) ? new String(lastIndex.getBytes("UTF8"), "ISO-8859-1") : "") + "\">" + ret + "</STATUS><INDEXSTATUS>"
                    + message + "</INDEXSTATUS></STATISTICS>";
        } else {
        statsChkVal = "<STATISTICS><NUMBER_OF_RELATIONSHIPS number=\"" + Integer.valueOf(numberOfIndexedObjects).toString() + "\" /><MODE type=\"" + vop + "\" /><STATUS start=\"" + ((startGMTDate!= null) ? new String(startGMTDate.getBytes("UTF8"), "ISO-8859-1") : "") + "\" end=\"" + ((endGMTDate!= null) ? new String(endGMTDate.getBytes("UTF8"), "ISO-8859-1") : "") + "\" lastindex=\"" + ((lastIndex!= null) ? new String(lastIndex.getBytes("UTF8"), "ISO-8859-1") : "") + "\">" + ret + "</STATUS><INDEXSTATUS>"
                    + message + "</INDEXSTATUS></STATISTICS>";
        }

        this.indexingService.setIndexingStats(ctx, vaultName, statsChkVal);
        } catch (UnsupportedEncodingException e) {
          Log.OLOGGER.error(Log.getTenantMarker(ctx), "Error while modifying checkPoint \"{}\"; isBO: {}!", vaultName, Boolean.toString(isBo), e);
          // The encoding error is logged with the vault name and rethrown wrapped in a
          // MatrixException.
          throw new MatrixException(e);
        }
    }

}
