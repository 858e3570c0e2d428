/*
 * Runs the cache comparison on two fixed id lists. It fills one cache with database ids and one
 * with index ids, commits and sorts both, then walks the two sorted streams together like a merge.
 * Ids found only on the database side are reported as INDEX MISSING (or MISSING when the index
 * stream is already empty), and ids found only on the index side as DB MISSING. Every record read
 * is echoed to standard output. The walk relies on sort() returning ids in ascending
 * String.compareTo order.
 */
package com.calnera.search.index.validate;

import com.calnera.search.index.validate.cache.CacheBuilder;
import com.calnera.search.index.validate.cache.CacheReaderIterator;
import com.calnera.search.index.validate.cache.ICacheWriter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

public class Main {
	public static void main(String[] args) throws IOException {
		final Path dbCachePath = Files.createTempDirectory("db-cache");
		final Path indexCachePath = Files.createTempDirectory("index-cache");

		final CacheBuilder dbCacheBuilder = new CacheBuilder(dbCachePath.toFile());
		final ICacheWriter dbCacheWriter = dbCacheBuilder.createWriter();

		for (final String physicalId : getDBCachePhysicalIds()) {
			dbCacheWriter.add(physicalId);
		}
		dbCacheBuilder.commit();

		final CacheBuilder indexCacheBuilder = new CacheBuilder(indexCachePath.toFile());
		final ICacheWriter indexCacheWriter = indexCacheBuilder.createWriter();

		for (final String physicalId : getIndexCachePhysicalIds()) {
			indexCacheWriter.add(physicalId);
		}
		indexCacheBuilder.commit();

		final CacheReaderIterator dbReader = new CacheReaderIterator(dbCacheBuilder.sort());
		final CacheReaderIterator indexReader = new CacheReaderIterator(indexCacheBuilder.sort());

		// Index record read ahead but not yet matched against a DB record
		String indexPhysicalId = null;
		OUTER: while (dbReader.hasNext()) {
			final String databasePhysicalId = dbReader.next();
			System.out.println("  DB record: " + databasePhysicalId);

			// A held index id is compared first. A smaller DB id is missing from the index and the
			// index id stays held; an equal id is a match; a larger DB id means the held index id
			// has no DB counterpart, and reading of index ids resumes.
			if (indexPhysicalId != null) {
				int compareValue = databasePhysicalId.compareTo(indexPhysicalId);

				if (compareValue < 0) {
					System.err.println("INDEX MISSING " + databasePhysicalId);
					continue OUTER;
				} else if (compareValue == 0) {
					indexPhysicalId = null;
					continue OUTER;
				} else {
					System.err.println("DB MISSING " + indexPhysicalId);
					indexPhysicalId = null;
				}
			}

			if (!indexReader.hasNext()) {
				System.err.println("MISSING " + databasePhysicalId);
			} else {
				// Reads index ids until one is held that is greater than the DB id, or a match is
				// found. For DB id B and index ids !, B, the ! is reported as DB MISSING and then
				// B matches.
				INNER: while (indexPhysicalId == null && indexReader.hasNext()) {
					indexPhysicalId = indexReader.next();
					System.out.println("  INDEX record: " + indexPhysicalId);
					final int compareValue = databasePhysicalId.compareTo(indexPhysicalId);

					if (compareValue < 0) {
						System.err.println("INDEX MISSING " + databasePhysicalId);
						break INNER;
					} else if (compareValue == 0) {
						indexPhysicalId = null;
						break INNER;
					}
					System.err.println("DB MISSING " + indexPhysicalId);
					indexPhysicalId = null;
					// When the index runs out after a DB MISSING, no index id is left to match the
					// current DB id, so it is reported here.
					if (!indexReader.hasNext()) {
						System.err.println("INDEX MISSING " + databasePhysicalId);
					}
				}
			}
		}

		// Once the DB side is exhausted, a held index id and every index id still unread exist
		// only in the index.
		if (indexPhysicalId != null) {
			System.err.println("DB MISSING " + indexPhysicalId);
		}
		while (indexReader.hasNext()) {
			final String dbIndexPhysicalId = indexReader.next();
			System.err.println("DB MISSING " + dbIndexPhysicalId);
		}
	}

	private static final List<String> getDBCachePhysicalIds() {
		// Neither list is sorted, so their order in the walk comes only from the caches' sort().
		return Arrays.asList("b", "A", "AAA", "B", "C", "ff", "gg", "hh", "ii", "jj", "kk", "ll", "mm", "nn", "oo",
				"pp", "qq", "rr", "ss", "tt", "uu", "vv", "ww", "xx", "yy", "zz", "D", "E", "F", "G", "H", "#", "aa",
				"bb", "cc", "dd", "ee");
	}

	private static final List<String> getIndexCachePhysicalIds() {
		return Arrays.asList("aa", "bb", "cc", "dd", "ee", "ff", "gg", "hh", "ii", "jj", "kk", "ll", "mm", "nn", "oo",
				"pp", "qq", "rr", "ss", "tt", "uu", "vv", "ww", "xx", "yy", "zz", "!", "B", "D", "E", "!", "g");
	}
}
