/* Stand-in for the CloudView query-processing framework (com.exalead.search.query.node): a visitor of query nodes
 * (only named as a parameter type). */
package com.exalead.search.query.node;

public interface NodeVisitor {
}
