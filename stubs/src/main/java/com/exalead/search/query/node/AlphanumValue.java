/* Stand-in for the CloudView query-processing framework (com.exalead.search.query.node): an alphanumeric value to look
 * up in an index field. */
package com.exalead.search.query.node;

public class AlphanumValue extends Node {

    public String value;
    private String field;
    private int mode;
    private IndexOptions options;

    public AlphanumValue() {
    }

    public AlphanumValue(String field) {
        this.field = field;
    }

    public AlphanumValue(String field, int mode) {
        this.field = field;
        this.mode = mode;
    }

    public AlphanumValue(String field, String value) {
        this.field = field;
        this.value = value;
    }

    public AlphanumValue(String field, String value, IndexOptions options) {
        this.field = field;
        this.value = value;
        this.options = options;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return field == null ? "\"" + value + "\"" : field + ":\"" + value + "\"";
    }
}
