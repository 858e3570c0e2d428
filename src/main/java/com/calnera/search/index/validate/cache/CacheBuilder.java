package com.calnera.search.index.validate.cache;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Collects unique string entries through one or more writers and returns them sorted: from memory
 * when they fit, otherwise from numbered cache files in parentDir.
 */
public final class CacheBuilder {
	
	/**
	 * 
	 * @param parentDir the directory where the cache files will be created
	 * @param baseCacheFileName cache files will be named like: [baseCacheFileName.NUMBER]
	 * @param maxCacheFileSize maximum size of the cache file that this instance will create
	 * @throws IOException
	 */
	public CacheBuilder(final File parentDir, final String baseCacheFileName, final int maxCacheFileSize) throws IOException {
		this.parentDir = parentDir;
		
		if (this.parentDir.exists() && !this.parentDir.isDirectory()) {
			throw new IOException("<" + parentDir.getAbsolutePath() + "> exists but is not a directory");
		} else if (!this.parentDir.exists()) {
			if (!this.parentDir.mkdirs()) {
				throw new IOException("Unable to create directory for <" + parentDir.getAbsolutePath() + ">");
			}
		}
		
		this.baseCacheFileName = baseCacheFileName;
		
		this.maxCacheFileSize = maxCacheFileSize;
	}
	
	public CacheBuilder(final File parentDir) throws IOException {
		this(parentDir, "cache.data", MAX_FILE_SIZE);
	}

	public CacheBuilder(final File parentDir, final int maxCacheFileSize) throws IOException {
		this(parentDir, "cache.data", maxCacheFileSize);
	}

	public CacheBuilder(final File parentDir, final String baseCacheFileName) throws IOException {
		this(parentDir, baseCacheFileName, MAX_FILE_SIZE);
	}
	
	public ICacheWriter createWriter() {
		// All writers share one counter, so file numbers stay unique across writers and the
		// counter ends equal to the number of files written.
		final CacheWriter writer = new CacheWriter(this.parentDir, this.baseCacheFileName, this.maxCacheFileSize, this.counter);
		this.writers.add(writer);
		return writer;
	}
	
	/**
	 * Resets numbering, forgets writers, then removes parentDir itself. Children sort after their
	 * parent, so reverse order deletes files before the directory that holds them.
	 */
	public void clear() throws IOException {
		this.counter.set(0);
		this.writers.clear();
		
		//delete everything from the parent directory and the parent directory itself
		Files.walk(this.parentDir.toPath())
			.sorted(Comparator.reverseOrder())
			.map(Path::toFile)
			.forEach(File::delete);
	}
	
	/**
	 * Dumps the in-memory entries to cache files when they can't all be sorted in memory.
	 * 
	 * @throws IOException
	 * @see CacheBuilder#sort()
	 */
	public void commit() throws IOException {
		if (this.counter.get() > 0) {//already have files, just need to dump what's in memory
			for (CacheWriter writer : this.writers) {
				writer.dumpIfNecessary();//if data to dump exists, it will be dumped in a separate file
			}
		} else {//determine the total size of the entries; dump only if they don't all fit in memory
			// Sizes include the 4-byte length prefix per entry, e.g. 100 entries of 20 bytes count
			// 2400.
			int totalSize = 0;
			for (CacheWriter writer : this.writers) {
				totalSize += writer.getCurrentSize();
			}
			if (totalSize > this.maxCacheFileSize) {//all entries can't be sorted in memory only, so just dump everything
				for (CacheWriter writer : this.writers) {
					writer.dumpIfNecessary();
				}
			}
		}
	}
	
	public ICacheReader sort() throws IOException {
		return sort(this.counter.get());
	}
	
	/**
	 * Files are read as baseCacheFileName.1 through .fileCount. With 0, entries from all writers
	 * are merged into one TreeSet, which also drops duplicates held by different writers.
	 */
	ICacheReader sort(final int fileCount) throws IOException {
		if (fileCount == 0) {//can all entries be sorted in memory?
			final SortedSet<String> entries = new TreeSet<String>();
			
			for (CacheWriter writer : this.writers) {
				if (writer != null) {
					for (String entry : writer.getIterable()) {
						entries.add(entry);
					}
				}
			}
			
			return new CacheReaderFromMemory(entries);
		} else {//all data is stored in the files, so need to perform external sorting
			return new CacheReaderFromFiles(this.parentDir, this.baseCacheFileName, fileCount);
		}
	}
	
	private final File parentDir;
	private final String baseCacheFileName;
	private final int maxCacheFileSize;
	private final List<CacheWriter> writers = new CopyOnWriteArrayList<CacheWriter>();
	private final AtomicInteger counter = new AtomicInteger(0);
	
	/**
	 * 10 * 1024 * 1024 = 10,485,760 bytes.
	 */
	private static final int MAX_FILE_SIZE = 10*1024*1024;
	/**
	 * Every page written to a cache file is exactly this many bytes.
	 */
	static final int PAGE_SIZE = 4096;
}
