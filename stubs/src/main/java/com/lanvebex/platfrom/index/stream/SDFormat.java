/* Stand-in for the maker's platform (com.lanvebex.platfrom.index.stream): formats named in stream descriptors. */
package com.lanvebex.platfrom.index.stream;

public enum SDFormat {
    /** Authoring stream. */
    Authoring,
    /** Authoring stream that also serves visualization. */
    AuthoringVisu
}
