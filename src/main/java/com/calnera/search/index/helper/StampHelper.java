package com.calnera.search.index.helper;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Generates the stamps of the documents pushed to the index. A stamp tells the index server which version
 * of a document is the latest: stamps grow with time and two documents never get the same stamp in a
 * process.
 */
public final class StampHelper {

	private static final AtomicLong LAST_STAMP = new AtomicLong();

	private StampHelper() {
	}

	/** A stamp greater than all before: the current time in milliseconds, or the previous stamp plus one. */
	public static String generateDocumentStamp() {
		final long now = System.currentTimeMillis();
		// The atomic update keeps stamps unique across threads. If the clock stalls or steps back,
		// e.g. last 1000 and now 990, the stamp is 1001.
		return Long.toString(LAST_STAMP.updateAndGet(last -> Math.max(now, last + 1)));
	}
}
