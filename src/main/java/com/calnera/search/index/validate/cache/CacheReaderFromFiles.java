/*
 * Merges the numbered cache files into one ascending stream of distinct strings. Each FileItem
 * reads one file page by page and keeps its current value. A priority queue ordered by those
 * values yields the item with the smallest one; that value is emitted, then the item is advanced
 * and queued again. Equal values from different files come out one after another, so comparing
 * with the previous value drops repeats. The queue is the only state, so both read methods consume
 * the same data once.
 */
package com.calnera.search.index.validate.cache;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;

final class CacheReaderFromFiles implements ICacheReader {
	
	/**
	 * Orders items by current value; an exhausted item (null) sorts before any value, so read
	 * polls it first and closes it.
	 */
	private static final class FileItemComparator implements Comparator<FileItem>, Serializable {
		private static final long serialVersionUID = 1L;

		@Override
		public int compare(final FileItem f1, final FileItem f2) {
			try {
				final String v1 = f1.getCurrentValue();
				final String v2 = f2.getCurrentValue();
				
				if (v1 == null) {
					return v2 == null ? 0 : -1;
				} else if (v2 == null) {
					return 1;
				} else {
					return v1.compareTo(v2);
				}
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Reads one file of length-prefixed UTF-8 entries; the constructor loads the first entry, so a
	 * new item already holds the file's first value.
	 */
	private static final class FileItem implements Closeable {
		FileItem(final FileInputStream fis) throws IOException {
			this.fis = fis;
			this.channel = fis.getChannel();
			advance();
		}
		
		@Override
		public void close() throws IOException {
			this.channel.close();
			this.fis.close();
		}

		void advance() throws IOException {
			this.curEntryValue = readNextValue();
		}
		
		String getCurrentValue() throws IOException {
			return this.curEntryValue;
		}
		
		@Override
		public String toString() {
			return this.curEntryValue;
		}
		
		/**
		 * Returns the next entry, or null at end of file. A length of 0 ends a page's data: a new
		 * direct buffer is all zeros, and CacheWriter pads each page with zeros, so both cases
		 * load the next page. Entries are never empty, so 0 is never a real length.
		 */
		String readNextValue() throws IOException {
			int entrySize = 0;
			
			//check if the size of the next entry can be read
			if (this.buffer.remaining() >= 4) {
				entrySize = this.buffer.getInt();
			}
			
			if (entrySize == 0 || this.buffer.remaining() < entrySize) {//data needs to be read from channel
				this.buffer.clear();
				
				// One read may return fewer bytes, so reading repeats until the page is full or
				// the file ends.
				while (this.channel.read(this.buffer) >= 0) {
					if (!this.buffer.hasRemaining()) {
						break;
					}
				}
				
				this.buffer.flip();
				
				if (this.buffer.remaining() < 4) {
					return null;//no more data
				} else {
					entrySize = this.buffer.getInt();
				}
			}
			
			this.nextEntryValueBuffer.clear();
			// The scratch array only grows; the new String copies the bytes out of it.
			if (this.nextEntryValueBuffer.capacity() < entrySize) {
				this.nextEntryValueBuffer = ByteBuffer.allocate(entrySize);
			}
			
			this.buffer.get(this.nextEntryValueBuffer.array(), 0, entrySize);
			return new String(this.nextEntryValueBuffer.array(), 0, entrySize, StandardCharsets.UTF_8);
		}
		
		private ByteBuffer nextEntryValueBuffer = ByteBuffer.allocate(CacheBuilder.PAGE_SIZE);
		
		private final ByteBuffer buffer = ByteBuffer.allocateDirect(CacheBuilder.PAGE_SIZE);//1 page
		
		private final FileInputStream fis;
		private final FileChannel channel;
		private String curEntryValue;//cached current entry value
	}
	
	CacheReaderFromFiles(final File parentDir, final String baseCacheFileName, final int cacheFileCount)
			throws IOException {
		// PriorityQueue rejects an initial capacity below 1, hence the floor for a count of 0.
		this.queue = new PriorityQueue<FileItem>(Math.max(1, cacheFileCount), new FileItemComparator());
		
		FileInputStream fis = null;
		
		for (int i = 1; i <= cacheFileCount; ++i) {
			// Names match CacheWriter's numbering, from baseCacheFileName.1 up to .N, N being the
			// shared counter's value.
			fis = new FileInputStream(new File(parentDir, baseCacheFileName + "." + String.valueOf(i)));
			this.queue.offer(new FileItem(fis));
		}
	}
	
	@Override
	public boolean hasData() {
		return !this.queue.isEmpty();
	}

	/**
	 * Sends distinct values in ascending order in lists of BATCH_SIZE. For example, files {a,c}
	 * and {a,b} give a, a (skipped), b, c.
	 */
	@Override
	public void read(final ICacheReadObserver observer) throws IOException {
		String entryValue = null, prevEntryValue = null;
		List<String> curBatchOfEntries = new ArrayList<String>();
		FileItem fileItem = null;
		
		while (!this.queue.isEmpty()) {
			fileItem = this.queue.poll();
			
			entryValue = fileItem.getCurrentValue();
			
			if (entryValue == null) {
				fileItem.close();
				continue;
			}
			
			if (!entryValue.equals(prevEntryValue)) {//haven't seen this value yet
				prevEntryValue = entryValue;
				curBatchOfEntries.add(entryValue);
				
				if (curBatchOfEntries.size() % ICacheReader.BATCH_SIZE == 0) {
					final boolean canRead = observer.notifyRead(curBatchOfEntries);
					
					curBatchOfEntries = new ArrayList<String>();
					
					// The batch was just replaced by an empty list, so after this stop the final
					// call below is skipped.
					if (!canRead) {
						break;
					}
				}
			}
			
			fileItem.advance();
			
			if (fileItem.getCurrentValue() != null) {
				this.queue.offer(fileItem);
			} else {
				fileItem.close();
			}
		}
		
		//if last batch isn't empty, call the observer's method without checking the return value
		if (curBatchOfEntries.size() > 0) {
			observer.notifyRead(curBatchOfEntries);
		}
	}

	/**
	 * Returns the next list of up to BATCH_SIZE distinct values, going on where the last call
	 * stopped.
	 */
	@Override
	public List<String> read() throws IOException {
		String entryValue = null, prevEntryValue = null;
		List<String> curBatchOfEntries = new ArrayList<String>();
		FileItem fileItem = null;
		
		while (!this.queue.isEmpty()) {
			fileItem = this.queue.poll();
			
			entryValue = fileItem.getCurrentValue();
			
			if (entryValue == null) {
				fileItem.close();
				continue;
			}
			
			if (!entryValue.equals(prevEntryValue)) {//haven't seen this value yet
				if (curBatchOfEntries.size() == ICacheReader.BATCH_SIZE) {//batch is full: all copies of its last value are read, keep this one for the next batch
					// The item goes back unadvanced, so its value opens the next batch.
					// prevEntryValue then restarts as null, but no copy of the last returned value
					// is still queued.
					this.queue.offer(fileItem);
					return curBatchOfEntries;
				}
				
				prevEntryValue = entryValue;
				curBatchOfEntries.add(entryValue);
			}
			
			fileItem.advance();
			
			if (fileItem.getCurrentValue() != null) {
				this.queue.offer(fileItem);
			} else {
				fileItem.close();
			}
		}
		
		if (curBatchOfEntries.size() > 0) {
			return curBatchOfEntries;
		}
		
		throw new NoSuchElementException();
	}
	
	private final PriorityQueue<FileItem> queue;
}
