/*
 * Receives batches of entries; a false return makes both readers stop.
 */
package com.calnera.search.index.validate.cache;

import java.io.IOException;
import java.util.Collection;

public interface ICacheReadObserver {
	boolean notifyRead(Collection<String> entries) throws IOException;
}
