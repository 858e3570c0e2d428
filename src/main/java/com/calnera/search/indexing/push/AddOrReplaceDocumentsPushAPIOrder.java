package com.calnera.search.indexing.push;

import com.exalead.papi.helper.Document;

import java.util.List;

/**
 * IPushAPIOrder order to send to a Push API pusher that will add or replace
 * documents on the target index.
 */
public class AddOrReplaceDocumentsPushAPIOrder extends AbstractPushAPIOrderWithDocuments {
    
    /**
     * Create an instance of {@link AddOrReplaceDocumentsPushAPIOrder} related with the given parameters.
     * @param documents documents of the push order
     */
    public AddOrReplaceDocumentsPushAPIOrder(List<Document> documents) {
        super(documents);
    }

    @Override
    public <P, R> R accept(final IPushAPIOrderVisitor<P, R> visitor, final P param) throws Exception {
        // Double dispatch: the static type of this selects the add-or-replace overload, so each
        // order class must override accept itself.
        return visitor.visit(this, param);
    }
}
