/* Stand-in for the CloudView push API (com.exalead.papi.helper): one meta (name, value) of a pushed document. */
package com.exalead.papi.helper;

public class Meta {

    private final String name;
    private final String value;

    public Meta(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
