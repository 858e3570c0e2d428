/* Stand-in for the CloudView query-processing framework (com.exalead.search.query.node): a node of a parsed query. */
package com.exalead.search.query.node;

public abstract class Node {
}
