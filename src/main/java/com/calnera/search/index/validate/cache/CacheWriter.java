/*
 * Gathers distinct non-empty strings in a sorted set and writes them out as a numbered cache file
 * whenever their encoded size would reach the limit. File numbers come from the counter shared by
 * every writer of one CacheBuilder. A file is a run of 4096-byte pages that each hold whole
 * entries, stored as a 4-byte length plus UTF-8 bytes and padded with zeros.
 */
package com.calnera.search.index.validate.cache;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicInteger;

final class CacheWriter implements ICacheWriter {
	CacheWriter(final File parentDir, final String baseCacheFileName, final int maxCacheFileSize,
			final AtomicInteger cacheFileCounter) {
		this.parentDir = parentDir;
		this.baseCacheFileName = baseCacheFileName;
		this.maxCacheFileSize = maxCacheFileSize;
		this.cacheFileCounter = cacheFileCounter;
	}

	@Override
	public boolean add(final String entry) throws IOException {
		// Rejecting empty entries keeps a length of zero free to mark the end of a page's data.
		if ((entry == null) || (entry.length() == 0)) {
			throw new IllegalArgumentException("entry can't be null or empty");
		}
		
		// Repeats are caught only within the current set. An entry dumped earlier can be added
		// again and land in a second file, where the reader's merge drops it.
		if (!this.entries.add(entry)) {//the entry has already been added
			return false;
		}
		
		final int entrySize = entry.getBytes(StandardCharsets.UTF_8).length;
		
		// For example, with a limit of 100, a size of 90 and a 6-byte entry, 90+4+6 = 100 reaches
		// the limit: the other entries are dumped and the size restarts at 10.
		if ((this.curSize + 4 + entrySize) >= this.maxCacheFileSize) {//current cache file is full, dump its content to disk
			this.entries.remove(entry);//the entry goes into the next cache file
			dumpToFile();
			this.entries.clear();
			this.entries.add(entry);
			this.curSize = 4 + entrySize;//need to count the size of the entry's length
		} else {//4 bytes for the entry's length
			this.curSize += 4 + entrySize;
		}
		
		return true;
	}
	
	int getCurrentSize() {
		return this.curSize;
	}
	
	/**
	 * The live set, which CacheBuilder.sort reads when no file was dumped.
	 */
	Iterable<String> getIterable() {
		return this.entries;
	}
	
	void dumpIfNecessary() throws IOException {
		if (this.entries.size() > 0) {
			dumpToFile();
			this.entries.clear();
			this.curSize = 0;
		}
	}
	
	private void dumpToFile() throws IOException {
		final int fileNumber = this.cacheFileCounter.incrementAndGet();
		
		try (WritableByteChannel channel = Files.newByteChannel(this.parentDir.toPath().resolve(this.baseCacheFileName + "." + String.valueOf(fileNumber)), StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
			this.buffer.clear();
			
			for (String entry : this.entries) {
				final byte[] entryBytes = entry.getBytes(StandardCharsets.UTF_8);
				
				// Entries are never split across pages. Two 2000-byte entries fill 4008 bytes, so
				// a third starts the next page after 88 bytes of padding.
				if (this.buffer.remaining() < 4 + entryBytes.length) {
					writeByteBufferToChannel(this.buffer, channel);
				}
				
				this.buffer.putInt(entryBytes.length);
				this.buffer.put(entryBytes);
			}
			
			if (this.buffer.position() > 0) {//have something remaining in the buffer
				writeByteBufferToChannel(this.buffer, channel);
			}
		}
	}
	
	private static void writeByteBufferToChannel(final ByteBuffer buffer, final WritableByteChannel channel) throws IOException {
		//put zeros into remaining space
		if (buffer.remaining() >= 4) {
			// A zero length ends the page's data; with fewer than 4 bytes left only zero bytes
			// fit, and the reader then loads the next page anyway.
			buffer.putInt(0);
		}
		
		buffer.put(new byte[buffer.remaining()]);
		buffer.flip();
		
		if (buffer.remaining() != CacheBuilder.PAGE_SIZE) {
			throw new IllegalStateException("unexpected buffer remaining size: '" + buffer.remaining() + "'");
		}
		
		int nWrittenBytes = 0;
		
		// write may take only part of the buffer, so it repeats until the whole page is written.
		while (buffer.remaining() > 0) {
			nWrittenBytes += channel.write(buffer);
		}
		
		if (nWrittenBytes != CacheBuilder.PAGE_SIZE) {
			throw new IllegalStateException("unexpected number of written bytes: '" + nWrittenBytes + "'");
		}
		
		buffer.clear();
	}
	
	private final File parentDir;
	private final String baseCacheFileName;
	private final int maxCacheFileSize;
	private int curSize = 0;
	private final SortedSet<String> entries = new ConcurrentSkipListSet<String>();
	private final ByteBuffer buffer = ByteBuffer.allocateDirect(CacheBuilder.PAGE_SIZE);
	private final AtomicInteger cacheFileCounter;
}
