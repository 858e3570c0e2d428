/* Stand-in for the CloudView push API (com.exalead.papi.helper): a named checkpoint and its value. */
package com.exalead.papi.helper;

public class CheckpointInfo {

    private final String name;
    private final String value;

    public CheckpointInfo(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
