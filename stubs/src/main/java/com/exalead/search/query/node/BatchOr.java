/* Stand-in for the CloudView query-processing framework (com.exalead.search.query.node): matches any of a batch of
 * values. */
package com.exalead.search.query.node;

import java.util.ArrayList;
import java.util.List;

public class BatchOr extends Node {

    private final List<AlphanumValue> values;
    private final IndexOptions options;

    public BatchOr(List<? extends AlphanumValue> values, IndexOptions options) {
        this.values = new ArrayList<>(values);
        this.options = options;
    }

    public List<AlphanumValue> getValues() {
        return values;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("#batchor(");
        for (int i = 0; i < values.size(); i++) {
            text.append(i == 0 ? "" : " ").append(values.get(i));
        }
        return text.append(')').toString();
    }
}
