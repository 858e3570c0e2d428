/* Stand-in for the CloudView search API client (com.exalead.searchapi.xmlv10.client): one value of a hit meta. */
package com.exalead.searchapi.xmlv10.client;

import java.nio.charset.StandardCharsets;

public class MetaValue {

    private final String value;

    public MetaValue(String value) {
        this.value = value;
    }

    public byte[] getBytesValue() {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return value;
    }
}
