package com.calnera.search.indexing.push;

/**
 * IPushAPIOrder order to send to a Push API pusher to switch and flush.
 */
public class FlushPushAPIOrder implements IPushAPIOrder {
    
    /**
     * Create an instance of {@link FlushPushAPIOrder} related with the given parameters.
     */
    public FlushPushAPIOrder() {
    }

    @Override
    public <P, R> R accept(final IPushAPIOrderVisitor<P, R> visitor, final P param) throws Exception {
        // Selects the flush overload; the pusher's flush visit returns 0, so it adds nothing to
        // the pusher's count.
        return visitor.visit(this, param);
    }
}
