/*
 * Hands out one iterator's entries in lists of BATCH_SIZE. CacheBuilder passes a TreeSet, so the
 * values arrive sorted and distinct. Both read methods share the one iterator, so each entry is
 * delivered once.
 */
package com.calnera.search.index.validate.cache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

final class CacheReaderFromMemory implements ICacheReader {
	
	CacheReaderFromMemory(final Iterable<String> entries) {
		this.entriesIt = entries.iterator();
	}
	
	@Override
	public boolean hasData() {
		return this.entriesIt.hasNext();
	}
	
	@Override
	public void read(final ICacheReadObserver observer) throws IOException {
		List<String> curBatchOfEntries = new ArrayList<String>();
		
		while (this.entriesIt.hasNext()) {
			curBatchOfEntries.add(this.entriesIt.next());
			
			if (curBatchOfEntries.size() % ICacheReader.BATCH_SIZE != 0) {
				continue;
			}
			
			// Reached only when the list holds exactly BATCH_SIZE entries; a false answer leaves
			// the remaining entries unread.
			final boolean canRead = observer.notifyRead(curBatchOfEntries);
			curBatchOfEntries = new ArrayList<String>();
			
			if (!canRead) {
				break;
			}
		}
		
		//if last batch isn't empty, call the observer's method without checking the return value
		if (curBatchOfEntries.size() > 0) {
			observer.notifyRead(curBatchOfEntries);
		}
	}

	@Override
	public List<String> read() throws IOException {
		List<String> curBatchOfEntries = new ArrayList<String>();
		
		while (this.entriesIt.hasNext()) {
			curBatchOfEntries.add(this.entriesIt.next());
			
			if (curBatchOfEntries.size() % ICacheReader.BATCH_SIZE == 0) {
				return curBatchOfEntries;
			}
		}
		
		if (curBatchOfEntries.size() > 0) {
			return curBatchOfEntries;
		}
		
		// Thrown when the iterator was already exhausted when the call began.
		throw new NoSuchElementException();
	}
	
	private final Iterator<String> entriesIt;
}
