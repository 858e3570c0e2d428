/* Stand-in for the CloudView query-processing framework (com.exalead.search.query.util): helpers that read query
 * nodes. */
package com.exalead.search.query.util;

import com.exalead.search.query.QueryProcessingException;
import com.exalead.search.query.node.AlphanumValue;
import com.exalead.search.query.node.Node;

import java.util.List;

public final class NodeInspector {

    private NodeInspector() {
    }

    /** One value holding the values of the given nodes, concatenated in order. */
    public static AlphanumValue concatenatedContent(List<Node> content) throws QueryProcessingException {
        StringBuilder text = new StringBuilder();
        for (Node node : content) {
            if (!(node instanceof AlphanumValue)) {
                throw new QueryProcessingException("cannot concatenate a " + node.getClass().getSimpleName()
                        + " node: only values are concatenated");
            }
            String value = ((AlphanumValue) node).getValue();
            text.append(value == null ? "" : value);
        }
        return new AlphanumValue(null, text.toString());
    }
}
