package com.calnera.search.indexing.push;

/**
 * A Push API order to send to a Push API pusher
 */
public interface IPushAPIOrder {
    
    /**
     * Take the given visitor and invoke the associated visit method.
     * @param <P> parameter type
     * @param <R> return type
     * @param visitor The visitor
     * @param param parameters to pass to the visitor
     * @return result of the visit
     * @throws Exception if anything goes wrong
     */
    public <P, R> R accept(final IPushAPIOrderVisitor<P, R> visitor, final P param) throws Exception;
}
