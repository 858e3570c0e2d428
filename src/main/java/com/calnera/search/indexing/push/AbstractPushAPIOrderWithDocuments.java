package com.calnera.search.indexing.push;

import com.exalead.papi.helper.Document;

import java.util.List;

/**
 * Base implementation for push API orders with documents.  
 */
abstract class AbstractPushAPIOrderWithDocuments implements IPushAPIOrder {

    /** Documents of this push order */
    protected final List<Document> documents;

    /**
     * Create an instance of {@link AbstractPushAPIOrderWithDocuments} related with the given parameters.
     * @param documents documents of the push order
     */
    public AbstractPushAPIOrderWithDocuments(List<Document> documents) {
        // The list is stored as given, not copied, so later changes by the caller are seen by the
        // pusher that handles this order.
        this.documents = documents;
    }
        
    /**
     * Get documents of this push order.
     * @return A {@link List list} of {@link Document}
     */
    public List<Document> getDocuments() {
        return documents;
    }
}
