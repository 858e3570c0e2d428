package com.calnera.search.indexing.push;

/**
 * A visitor of {@link IPushAPIOrder}.
 */
public interface IPushAPIOrderVisitor<P, R> {
    /**
     * Visit an {@link AddOrReplaceDocumentsPushAPIOrder push order}.
     * @param order An {@link AddOrReplaceDocumentsPushAPIOrder push order}
     * @param param additional parameters
     * @return result of the call
     * @throws Exception if anything goes wrong
     */
    public R visit(final AddOrReplaceDocumentsPushAPIOrder order, final P param) throws Exception;
    
    /**
     * Visit an {@link UpdateDocumentsPushAPIOrder push order}.
     * @param order An {@link UpdateDocumentsPushAPIOrder push order}
     * @param param additional parameters
     * @return result of the call
     * @throws Exception if anything goes wrong
     */
    public R visit(final UpdateDocumentsPushAPIOrder order, final P param) throws Exception;

    /**
     * Visit an {@link FlushPushAPIOrder push order}.
     * @param order An {@link FlushPushAPIOrder push order}
     * @param param additional parameters
     * @return result of the call
     * @throws Exception if anything goes wrong
     */
    public R visit(final FlushPushAPIOrder order, final P param) throws Exception;
}
