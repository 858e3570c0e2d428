/* Stand-in for the thumbnail builder client (com.lanvebex.thbbuilderclient.status): state of a derived object. */
package com.lanvebex.thbbuilderclient.status;

public enum ThumbnailRepStatus {
    /** Asked, not yet computed. */
    IN_WORK;

    /** The processing status written in the index metas: the constant's name. */
    public String toProcStatus() {
        return name();
    }
}
