package com.calnera.search.indexing.push;

import com.exalead.papi.helper.Document;

import java.util.List;

/**
 * IPushAPIOrder order to send to a Push API pusher that will update some
 * documents on the target index.
 */
public class UpdateDocumentsPushAPIOrder extends AbstractPushAPIOrderWithDocuments {

    /**
     * Create an instance of {@link UpdateDocumentsPushAPIOrder} related with the given parameters.
     * @param documents documents of the push order
     */
    public UpdateDocumentsPushAPIOrder(List<Document> documents) {
        super(documents);
    }

    @Override
    public <P, R> R accept(final IPushAPIOrderVisitor<P, R> visitor, final P param) throws Exception {
        // Double dispatch selecting the update overload; an accept in the base class would lose
        // this static type.
        return visitor.visit(this, param);
    }
}
