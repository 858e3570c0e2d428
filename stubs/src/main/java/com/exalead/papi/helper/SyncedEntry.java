/* Stand-in for the CloudView push API (com.exalead.papi.helper): one document known to the engine under a root (URI and stamp). */
package com.exalead.papi.helper;

public class SyncedEntry {

    private final String uri;
    private final String stamp;

    public SyncedEntry(String uri, String stamp) {
        this.uri = uri;
        this.stamp = stamp;
    }

    public String getUri() {
        return uri;
    }

    public String getStamp() {
        return stamp;
    }
}
