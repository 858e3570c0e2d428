/*
 * Takes entries one at a time; CacheWriter returns false for repeats.
 */
package com.calnera.search.index.validate.cache;

import java.io.IOException;

public interface ICacheWriter {
	boolean add(String entry) throws IOException;
}
