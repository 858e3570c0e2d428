/* Stand-in for the CloudView query-processing framework (com.exalead.search.query.node): a prefixed part of a query
 * (prefix:content) handed to the prefix handler of that prefix. */
package com.exalead.search.query.node;

import java.util.List;

public class PrefixNode extends Node {

    private final String prefix;
    private final List<Node> content;

    public PrefixNode(String prefix, List<Node> content) {
        this.prefix = prefix;
        this.content = content;
    }

    public List<Node> getContent() {
        return content;
    }

    @Override
    public String toString() {
        return prefix + ":" + content;
    }
}
