/* Stand-in for the CloudView search API client (com.exalead.searchapi.xmlv10.client): a meta of a hit (name, values). */
package com.exalead.searchapi.xmlv10.client;

import java.util.ArrayList;
import java.util.List;

public class Meta {

    private final String name;
    private final MetaType type;
    private final List<MetaValue> values;

    public Meta(String name, MetaType type, List<MetaValue> values) {
        this.name = name;
        this.type = type;
        this.values = values;
    }

    public String getName() {
        return name;
    }

    public MetaType getType() {
        return type;
    }

    /** First value, or null if the meta has none. */
    public MetaValue getValue() {
        return values.isEmpty() ? null : values.get(0);
    }

    public List<MetaValue> getValues() {
        return values;
    }

    /** First value as text, or null if the meta has none. */
    public String getStringValue() {
        return values.isEmpty() ? null : values.get(0).toString();
    }

    public List<String> getStringValues() {
        List<String> strings = new ArrayList<>();
        for (MetaValue value : values) {
            strings.add(value.toString());
        }
        return strings;
    }

    /** Kinds of meta values. */
    public enum MetaType {
        STRING,
        BINARY
    }
}
