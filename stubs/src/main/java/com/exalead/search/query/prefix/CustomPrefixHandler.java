/* Stand-in for the CloudView query-processing framework (com.exalead.search.query.prefix): base of the prefix handlers
 * a plug-in adds, built from their component configuration. */
package com.exalead.search.query.prefix;

import com.exalead.mercury.component.config.CVComponentConfig;

public abstract class CustomPrefixHandler implements PrefixHandler {

    protected final CVComponentConfig config;

    protected CustomPrefixHandler(CVComponentConfig config) {
        this.config = config;
    }
}
