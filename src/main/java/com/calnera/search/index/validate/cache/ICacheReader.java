/*
 * Reads cache entries in batches of BATCH_SIZE, which is 32 or the processor count if that is
 * larger.
 */
package com.calnera.search.index.validate.cache;

import java.io.IOException;
import java.util.List;

public interface ICacheReader {
	int BATCH_SIZE = Math.max(32, Runtime.getRuntime().availableProcessors());
	
	boolean hasData();
	
	void read(ICacheReadObserver observer) throws IOException;
	
	List<String> read() throws IOException;
}
