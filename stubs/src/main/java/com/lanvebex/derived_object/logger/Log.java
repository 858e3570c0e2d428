/* Stand-in for the derived-object services (com.lanvebex.derived_object.logger): a named log of the FCS side. */
package com.lanvebex.derived_object.logger;

import org.slf4j.Logger;

public class Log {

    public final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }
}
