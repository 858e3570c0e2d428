/* Stand-in for the derived-object services (com.lanvebex.derived_object.logger): the log of the FCS side. */
package com.lanvebex.derived_object.logger;

import org.slf4j.LoggerFactory;

public final class FCSSide {

    /** Log of the file-conversion work done on the FCS side (slf4j logger "FCSSide"). */
    public static final Log log = new Log(LoggerFactory.getLogger("FCSSide"));

    private FCSSide() {
    }
}
