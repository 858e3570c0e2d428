package com.calnera.search.index.validate;

import com.calnera.search.index.docbuilder.helper.graph.SDCGraphDescriptorEscaped;
import com.calnera.search.Log;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.impl.IndexingServiceXL;
import com.calnera.search.index.impl.LatticeTypeProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import matrix.db.Context;

import org.slf4j.Marker;

/**
 * Deletes index documents for a list of IDs passed by the repair script. Each ID yields one URI of
 * the chosen document type, or four when the processor reports a business object.
 */
public class ValidateIndexDeletes {


    /**
     * This class is used to delete objects with given ID(s) from the
     * index by running a repair script
     *
     * @param context
     * @param args&lt;0&gt; flag handed to the lattice type processor to pick the document type of the IDs
     * @param args&lt;1&gt; IDs whose documents are to be deleted from the index
     */
    public void mxMain(Context context, String...args) {
        String tenant = "";
        try {
            tenant = Config.getTenant(context);
            // At least two arguments are needed: args[0] picks the document type and args[1] holds
            // the IDs. Zero or one argument means there is nothing to delete.
            if (args == null || args.length == 0 || args.length == 1) {
                String msg = "Validate searchindex repair script was executed on tenant: " + tenant + ". There are no objects to be deleted from the index.";
                printInfo(Log.getTenantMarker(context), msg);
                return;
            }
        } catch (Exception e) {
            String msg = "On tenant: " + tenant + ", processing deletes from index failed during validate searchindex repair script execution!";
            printError(Log.getTenantMarker(context), msg, e);
        }
        // IDs are separated by any run of whitespace. Trimming first avoids an empty leading
        // token, e.g. " a  b " gives [a, b].
        List<String> errIds = new ArrayList<String>(Arrays.asList(args[1].trim().split("\\s+")))
                .stream()
                .map(String::trim)
                .collect(Collectors.toList());
        if (errIds.isEmpty()) {
            String msg = "Validate searchindex repair script was executed on tenant: " + tenant + ". There are no objects to be deleted from the index.";
            printInfo(Log.getTenantMarker(context), msg);
        } else {
            // Boolean.parseBoolean yields true only for "true" in any case; any other flag value
            // gives false.
            deleteObjects(context, tenant, errIds, Boolean.parseBoolean(args[0]));
        }
    }

    /**
     * Deletes the index documents of the given IDs, in chunks of 200 URIs
     *
     * @param context
     * @param tenant
     * @param errorIds
     * @param isObj
     */
    public static void deleteObjects(Context context, String tenant, List<String> errorIds, boolean isObj) {
        LatticeTypeProcessor latticeProcessor = new LatticeTypeProcessor(isObj);
        try {
            IndexingServiceXL sis = IndexingServiceXL.makeIndexingService(tenant, Config.getInstance(context));
            SDCGraphDescriptorEscaped desc = new SDCGraphDescriptorEscaped();       
            List<String> deletionUris = new ArrayList<String>();
            errorIds.stream().forEach(errId -> {
                deletionUris.add(desc.createURI(latticeProcessor.getDocumentType(), errId, tenant));
                // Business objects also own octree, format and file documents, so four URIs are
                // queued per ID.
                if (latticeProcessor.isBO()) {
                    deletionUris.add(desc.createURI(StructureGraph.DocumentType.OCTREE, errId, tenant));
                    deletionUris.add(desc.createURI(StructureGraph.DocumentType.FORMAT, errId, tenant));
                    deletionUris.add(desc.createURI(StructureGraph.DocumentType.FILE, errId, tenant));
                }
            });
            // Fewer than 200 URIs go out in one call; larger sets are sent in chunks of at most
            // 200.
            if (deletionUris.size() < 200) {
                sis.deleteDoc(context, deletionUris.toArray(new String [] {}));
            } else {
                String [] deleteUrisArr = deletionUris.toArray(new String[]{});
                // Ceiling of size / 200: 450 URIs give 3 chunks of 200, 200 and 50, while 400 give
                // exactly 2.
                int deletionIteration = (deletionUris.size() % 200 == 0) ? (deleteUrisArr.length/200) : (deleteUrisArr.length/200 + 1) ;
                for (int i = 0; i < deletionIteration; i++) {
                    int startIndex = i*200;
                    // Only the last chunk can be shorter than 200.
                    int length = Math.min(200, deleteUrisArr.length - startIndex);
                    String [] todeletedUris = new String [length];
                    System.arraycopy(deleteUrisArr, startIndex, todeletedUris, 0, length);
                    sis.deleteDoc(context, todeletedUris);
                }
            }
            String msg = "During searchindex repair script execution, processing of deletes was completed successfully!";
            printInfo(Log.getTenantMarker(context), msg);
        } catch (Exception e) {
            // A failure in a later chunk leaves the earlier chunks already deleted, yet every ID
            // is listed in the error message.
            String err = errorIds.stream()
                    .map(String::trim)
                    .collect(Collectors.joining(","));
            String msg = "On tenant: " + tenant + ", processing deletes from index failed during searchindex repair script execution! Error IDs: {}" + err;
            printError(Log.getTenantMarker(context), msg, e);
        }
    }

    /**
     * This method prints and logs message provided as parameter
     *
     * @param marker marker of tenant whose crawler is running
     * @param message message to be printed and logged
     */
    private static void printInfo(Marker marker, String message) {
        // Messages go both to the log and to standard output, so they also appear on the console
        // of the script run.
        Log.BLOGGER.info(marker, message);
        System.out.println(message);
    }

    /**
     * This method prints and logs exception's error messages
     *
     * @param marker marker of tenant whose crawler is running
     * @param message message to be printed and logged
     */
    private static void printError(Marker marker, String message, Exception e) {
        Log.OLOGGER.error(marker, message, e);
        System.err.println(message + "; Exception: " + e);
    }
}
