/* Stand-in for the CloudView query-processing framework (com.exalead.search.query.prefix): rewrites the prefixed parts
 * of a query at each phase of its processing. */
package com.exalead.search.query.prefix;

import com.exalead.search.query.QueryContext;
import com.exalead.search.query.QueryProcessingException;
import com.exalead.search.query.node.Node;
import com.exalead.search.query.node.NodeVisitor;
import com.exalead.search.query.node.PrefixNode;

public interface PrefixHandler {

    /** Returns the node that replaces {@code target} (possibly {@code target} itself). */
    Node handlePrefix(Phase phase, PrefixNode target, NodeVisitor lastVisitor, QueryContext context)
            throws QueryProcessingException;

    /** Phases of query processing. */
    enum Phase {
        POST_PARSE
    }
}
