package com.calnera.search.index.iterator.partition;

import com.ds.apollo.er.crawler.dataset.CrawlDataSet;
import com.exalead.cloudview.consolidationapi.PushAPITransformationHelpers;
import com.exalead.papi.helper.Document;
import com.exalead.papi.helper.Meta;
import com.exalead.papi.helper.MetaContainer;
import com.calnera.search.Log;
import com.calnera.search.index.iterator.LatticeObject;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

/**
 * Executes methods that need to be done in sync with regards to the Partitions.
 * 
 */
public class PartitionListener {
    // Constants for the meta name in CV (not MX) document
    public static final String ENO_PREFIX = "eno";
    public static final String ENO_SEPARATOR = ":";
    public static final String META_TYPE = "type";
    public static final String META_PHYSICALID = "physicalid";
    public static final String META_ID = "id";
    public static final String META_CONTENTID = "contentId";
    public static final String META_MXID = "mxid";
    // Constants for the branch names in CV (not MX) document
    public static final String ENO_BO_PREFIX = ENO_PREFIX + ENO_SEPARATOR + "bo";
    /**
     * Branches are matched with startsWith, so "eno:bo" also matches "eno:bocid..." and "eno:co"
     * also matches "eno:cocid...". Because of this, the cid prefixes must be tested first.
     */
    public static final String ENO_CONNECTION_PREFIX = ENO_PREFIX + ENO_SEPARATOR + "co";
    public static final String ENO_BOCID_PREFIX = ENO_PREFIX + ENO_SEPARATOR + "bocid";
    public static final String ENO_COCID_PREFIX = ENO_PREFIX + ENO_SEPARATOR + "cocid";
    public static final String ENO_MIBSECURITY_PREFIX = ENO_PREFIX + ENO_SEPARATOR + "mibsecurity";

    private final PartitionListenerTask partitionListenerTask;
    private final String tenant;
    private final CrawlDataSet dataSet;
    private final String partitionId;
    private final CrawlDataSet.PartitionType partitionType;

    /**
     * Every argument is required. A null argument fails at construction with its own name as the
     * message.
     */
    public PartitionListener(PartitionListenerTask partitionListenerTask, String tenant, CrawlDataSet dataSet, 
            String partitionId, CrawlDataSet.PartitionType partitionType) {
        this.partitionListenerTask = Objects.requireNonNull(partitionListenerTask, "partitionListenerTask");
        this.tenant = Objects.requireNonNull(tenant, "tenant");
        this.dataSet = Objects.requireNonNull(dataSet, "dataSet");
        this.partitionId = Objects.requireNonNull(partitionId, "partitionId");
        this.partitionType = Objects.requireNonNull(partitionType, "partitionType");
    }

    /**
     * Posts different event to the queue
     * @param eventType : the type of {@link PartitionListenerTask.PartitionEvent} to post
     * @throws MatrixException
     */
    public void submitPartitionEvent(PartitionListenerTask.PartitionEvent eventType)
            throws MatrixException {
        // The tenant and dataSet sent with the event always come from this listener.
        partitionListenerTask.processPartitionEvent(tenant, dataSet, eventType);
    }

    /**
     * Sets all the records in the list (which were selected but not sent yet) as error
     * @throws MatrixException
     */
    public void markAllAsFailed() throws MatrixException {
        // The failure covers only the records of this listener's partitionId.
        partitionListenerTask.markAllAsFailed(partitionId);
    }

    /**
     * Finalizes the partition if the event handler is successful
     * @throws MatrixException
     */
    public boolean commitPartitionToDisk() throws MatrixException {
        // The commit result comes straight from the task for this partitionId.
        return partitionListenerTask.commit(partitionId);
    }

    public CrawlDataSet getDataSet() {
        return dataSet;
    }

    public String getPartitionId() {
        return partitionId;
    }

    public CrawlDataSet.PartitionType getPartitionType() {
        return partitionType;
    }

    public String getTenant() {
        return tenant;
    }

    
    /**
     * Generate a LatticeObject list from a CV Documents.
     *
     * @param tenant
     *            The Document tenant name.
     * @param documents
     *            The CV documents.
     * @return The generated LatticeObject list.
     */
    public static List<LatticeObject> getRecordsFromCVDocs(
            final String tenant,
            final Document[] documents) {

        // Documents with an unhandled branch, or without a required id or type meta, are dropped.
        // The list can therefore be shorter than the array, or empty. A null array throws
        // NullPointerException.
        return Arrays.stream(documents)
                .map(PartitionListener::buildLatticeObjectFromCVDoc)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    /**
     * Generate an optional LatticeObject from an CV {@link Document}.
     * 
     * @param doc
     *            The CV document.
     * @return The optional LatticeObject.
     */
    @SuppressWarnings("null")
    private static Optional<LatticeObject> buildLatticeObjectFromCVDoc(final Document doc) {

        // A null branch matches none of the tests below and the document is skipped.
        final String branch = PushAPITransformationHelpers.getType(doc);
        final String objectType;
        String objectId = "";
        String relType = "";

        // The cid prefixes are tested before the bo and co prefixes, because "eno:bocid" and
        // "eno:cocid" also start with "eno:bo" and "eno:co".
        if (branch != null && (branch.startsWith(ENO_BOCID_PREFIX) || branch.startsWith(ENO_COCID_PREFIX))) {
            /**
             * bocid and cocid branches contain contentId instead of id.
             */
            final Meta meta = doc.getMetaContainer().getMeta(META_CONTENTID);
            if (meta != null) {
                objectId = meta.getValue();
                // Cid branches have no type meta, so relType and objectType are both set to the
                // fixed "SXI_ID".
                relType = "SXI_ID";
                objectType = "SXI_ID";
            } else {
                Log.OLOGGER.error(Log.getTenantMarker(), "cid is null for document uri: {}", doc.getUri());
                return Optional.empty();
            }
        } else if (branch != null
                && (branch.startsWith(ENO_BO_PREFIX) || branch.startsWith(ENO_CONNECTION_PREFIX)
                || branch.startsWith(ENO_MIBSECURITY_PREFIX))) {
            /**
             * others, except cocid, bocid
             */
            final MetaContainer metaContainer = doc.getMetaContainer();
            // The id meta is preferred. The mxid meta is read only when id is absent, and the
            // document is dropped if both are missing.
            Meta meta = metaContainer.getMeta(META_ID);
            if (meta != null) {
                objectId = meta.getValue();
            } else {
                meta = metaContainer.getMeta(META_MXID);
                if (meta != null) {
                    objectId = meta.getValue();
                } else {
                    Log.OLOGGER.error(Log.getTenantMarker(), "id is null for document uri: {}", doc.getUri());
                    return Optional.empty();
                }
            }
            // The type meta is required even when an id was found. Without it the document is
            // dropped.
            meta = metaContainer.getMeta(META_TYPE);
            if (meta != null) {
                relType = meta.getValue();
                objectType = "SXI_ID";
            } else {
                Log.OLOGGER.error(Log.getTenantMarker(), "Type is null for document uri: {}", doc.getUri());
                return Optional.empty();
            }
        } else {
            // other branches
            return Optional.empty();
        }

        return Optional.of(
                new LatticeObject(
                        objectId,
                        relType,
                        objectType));
    }

    /**
     * Extract a list of physicalIds from an array of uris.
     *
     * @param matrixBOListPartTypePrefix
     *            The marker at which the uri is cut back.
     * @param uris
     *            The uri array.
     * @return The physicalIds list.
     */
    public static List<String> getPhysicalIdsFromUris( final String matrixBOListPartTypePrefix,
            final String[] uris) {

        // Example: with marker "|p", the uri "s:t:ABC|p|z" is cut to "s:t:ABC" and then to "ABC".
        // A uri without the marker makes indexOf return -1, and substring then throws
        // StringIndexOutOfBoundsException. A uri with no ':' before the marker is kept whole up to
        // the marker.
        return Arrays.stream(uris)
                // Cut back URI from the marker on
                .map(uri -> uri.substring(0, uri.indexOf(matrixBOListPartTypePrefix)))
                // Cut front URI to retrieve physicalId
                .map(id -> id.substring(id.lastIndexOf(":") + 1))
                .collect(Collectors.toList());
    }
}
