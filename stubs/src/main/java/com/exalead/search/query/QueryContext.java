/* Stand-in for the CloudView query-processing framework (com.exalead.search.query): the context of a query being
 * processed (only named as a parameter type). */
package com.exalead.search.query;

public class QueryContext {
}
