package com.calnera.search.index.validate.cache;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Flattens the reader's batches into single entries. A curValuePos of -1 means no batch is
 * buffered, so hasNext falls back to the reader.
 */
public class CacheReaderIterator implements Iterator<String> {
	
	public CacheReaderIterator(final ICacheReader cacheReader) {
		this.cacheReader = Objects.requireNonNull(cacheReader, "cacheReader");
	}
	
	@Override
	public boolean hasNext() {
		return this.curValuePos != -1 || this.cacheReader.hasData();
	}

	@Override
	public String next() {
		String nextValue = null;
		
		if (this.curValues != null) {//check the current batch of values
			if (this.curValuePos < this.curValues.size()) {
				nextValue = this.curValues.get(this.curValuePos++);
			}
		}
		
		if ((nextValue == null) && this.cacheReader.hasData()) {
			//need to read in the next batch of values via the cacheReader
			try {
				this.curValues = this.cacheReader.read();
			} catch (IOException e) {
				// Iterator.next cannot throw checked exceptions, so I/O failures are wrapped.
				throw new RuntimeException(e);
			}
			
			this.curValuePos = 0;
			nextValue = this.curValues.get(this.curValuePos++);
		}
		
		//see if the current batch has more values, reset the current batch if not
		if (this.curValues != null && this.curValuePos >= this.curValues.size()) {
			this.curValuePos = -1;
			this.curValues = null;
		}
		
		// Null means nothing was found; entries are never null because writers reject null.
		if (nextValue == null) {
			throw new NoSuchElementException();
		}
		
		return nextValue;
	}
	
	private final ICacheReader cacheReader;
	private List<String> curValues = null;
	private int curValuePos = -1;
}
