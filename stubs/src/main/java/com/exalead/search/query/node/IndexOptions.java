/* Stand-in for the CloudView query-processing framework (com.exalead.search.query.node): index options of a query
 * value (the defaults; callers set none). */
package com.exalead.search.query.node;

public class IndexOptions {
}
