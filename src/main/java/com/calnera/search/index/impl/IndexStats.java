/*
 * Converts indexing statistics between their checkpoint XML form and an object with public fields,
 * and prints them for status reports. parseIndexStats builds an instance from the XML, filling
 * only the parts present and deriving the duration from the start and end dates, while
 * buildIndexStats writes the XML back with its values escaped. Modes and statuses are held as ints
 * and mapped to and from their printed names by printMode, printStatus and the private parsers, so
 * only those names read back to the same value.
 */
package com.calnera.search.index.impl;

import com.calnera.search.Log;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Marker;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Indexing statistics of a vault (or of the access lists), as kept in the indexing checkpoints:
 * <pre>
 * &lt;STATISTICS&gt;&lt;NUMBER_OF_OBJECTS number="N" /&gt;&lt;MODE type="full" /&gt;
 * &lt;STATUS start="..." end="..." lastindex="..."&gt;Complete&lt;/STATUS&gt;
 * &lt;INDEXSTATUS&gt;Complete&lt;/INDEXSTATUS&gt;&lt;/STATISTICS&gt;
 * </pre>
 * Relationship checkpoints carry <code>NUMBER_OF_RELATIONSHIPS</code> instead of
 * <code>NUMBER_OF_OBJECTS</code>. Dates are GMT dates in the indexer format (MM/dd/yyyy HH:mm:ss).
 * Modes: 1 partial, 2 full, 3 resume. Statuses: 3 complete, 4 stopped, 6 running, -1 unknown.
 */
public class IndexStats {

	/**
	 * The array index is the mode int, with 0 as the fallback for unrecognised text: printMode(2)
	 * gives "full" and parseMode("FULL") gives 2.
	 */
	private static final String[] MODES = { "unknown", "partial", "full", "resume" };

	/**
	 * The status codes are not contiguous; parseStatus recognises only complete, stopped and
	 * running, and anything else becomes this value.
	 */
	private static final int STATUS_UNKNOWN = -1;
	private static final int STATUS_COMPLETE = 3;
	private static final int STATUS_STOPPED = 4;
	private static final int STATUS_RUNNING = 6;

	private static final String STATS_DATE_FORMAT = "MM/dd/yyyy HH:mm:ss";

	public int mode;
	public String start = "";
	public String end = "";
	public long duration;
	public int crawlerStatus = STATUS_UNKNOWN;
	public int indexStatus = STATUS_UNKNOWN;
	public int number_of_objects;
	public int number_of_rels;
	/**
	 * Tells print whether to show the relationship count: set by the full constructor, and by
	 * parsing only when NUMBER_OF_RELATIONSHIPS is present, so a count of 0 still shows if the
	 * element was there.
	 */
	public boolean number_of_rels_set;
	public String last_indexed = "";
	public String lastSuccessfulIndex = "";

	/**
	 * Used by parseIndexStats so that absent elements keep the field defaults: empty dates,
	 * unknown statuses, mode 0 and zero counts.
	 */
	private IndexStats() {
	}

	/**
	 * Mode and status text is matched ignoring case, and unrecognised text becomes mode 0 or
	 * STATUS_UNKNOWN instead of failing; null dates become empty strings.
	 */
	public IndexStats(String lastIndexed, int numberOfObjects, int numberOfRels, String mode, String crawlerStatus,
			String start, long duration, String end, String indexStatus, String lastSuccessfulIndex) {
		this.last_indexed = nullToEmpty(lastIndexed);
		this.number_of_objects = numberOfObjects;
		this.number_of_rels = numberOfRels;
		this.number_of_rels_set = true;
		this.mode = parseMode(mode);
		this.crawlerStatus = parseStatus(crawlerStatus);
		this.start = nullToEmpty(start);
		this.duration = duration;
		this.end = nullToEmpty(end);
		this.indexStatus = parseStatus(indexStatus);
		this.lastSuccessfulIndex = nullToEmpty(lastSuccessfulIndex);
	}

	/** Reads the statistics kept in a checkpoint; without a last indexed date, the <code>lastindex</code> one is used. */
	public static IndexStats parseIndexStats(Context context, String stats, String lastIndexedDate)
			throws MatrixException {
		if (stats == null || stats.trim().isEmpty()) {
			throw new MatrixException("No indexing statistics to parse");
		}
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Secure processing, together with rejecting any DOCTYPE, stops the stored text from
			// declaring or loading entities; if the parser lacks the feature, setFeature throws
			// and the catch below reports it.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// DefaultHandler ignores recoverable errors and rethrows fatal ones, so malformed
			// input still ends in the catch below.
			builder.setErrorHandler(new DefaultHandler());
			Document document = builder.parse(new InputSource(new StringReader(stats.trim())));
			root = document.getDocumentElement();
		} catch (Exception e) {
			Log.OLOGGER.error(marker(context), "Unable to parse the indexing statistics: {}", stats, e);
			throw new MatrixException("Unable to parse the indexing statistics: " + e.getMessage());
		}
		// Only a STATISTICS root is accepted; well-formed XML of any other shape is an error
		// rather than empty statistics.
		if (!"STATISTICS".equals(root.getTagName())) {
			throw new MatrixException("Unexpected indexing statistics: " + stats);
		}

		IndexStats result = new IndexStats();
		// Each element is optional; firstChild searches every descendant, not only direct
		// children, and takes the first match.
		Element objects = firstChild(root, "NUMBER_OF_OBJECTS");
		if (objects != null) {
			result.number_of_objects = parseCount(objects.getAttribute("number"));
		}
		Element rels = firstChild(root, "NUMBER_OF_RELATIONSHIPS");
		if (rels != null) {
			result.number_of_rels = parseCount(rels.getAttribute("number"));
			result.number_of_rels_set = true;
		}
		Element modeElement = firstChild(root, "MODE");
		if (modeElement != null) {
			result.mode = parseMode(modeElement.getAttribute("type"));
		}
		Element status = firstChild(root, "STATUS");
		if (status != null) {
			result.start = status.getAttribute("start").trim();
			result.end = status.getAttribute("end").trim();
			result.lastSuccessfulIndex = status.getAttribute("lastindex").trim();
			// getTextContent includes the text of nested nodes, and parseStatus trims it, so "
			// complete " still maps to 3.
			result.crawlerStatus = parseStatus(status.getTextContent());
		}
		Element indexStatus = firstChild(root, "INDEXSTATUS");
		if (indexStatus != null) {
			result.indexStatus = parseStatus(indexStatus.getTextContent());
		}
		// A non-empty lastIndexedDate from the caller wins; otherwise the lastindex attribute of
		// the checkpoint is used, even when it is empty.
		result.last_indexed = lastIndexedDate == null || lastIndexedDate.isEmpty() ? result.lastSuccessfulIndex
				: lastIndexedDate;
		// Example: a start of 10:00:00 and an end of 10:01:30 on the same day give 90; a missing,
		// unparsable or reversed pair gives 0.
		result.duration = secondsBetween(result.start, result.end);
		return result;
	}

	/** Builds the <code>STATISTICS</code> XML kept in a checkpoint. */
	public static String buildIndexStats(int count, String checkpointName, String mode, String lastIndex,
			String start, String end, String crawlerStatus, String indexStatus, boolean isBO) {
		StringBuilder stats = new StringBuilder("<STATISTICS>");
		// isBO picks the count element, and parseIndexStats marks number_of_rels_set only for the
		// relationship form.
		stats.append(isBO ? "<NUMBER_OF_OBJECTS number=\"" : "<NUMBER_OF_RELATIONSHIPS number=\"").append(count)
				.append("\" />");
		// Mode and statuses are written as given, without checks; text other than the printed
		// names reads back as mode 0 or STATUS_UNKNOWN.
		stats.append("<MODE type=\"").append(escape(mode)).append("\" />");
		stats.append("<STATUS start=\"").append(escape(start)).append("\" end=\"").append(escape(end))
				.append("\" lastindex=\"").append(escape(lastIndex)).append("\">").append(escape(crawlerStatus))
				.append("</STATUS>");
		stats.append("<INDEXSTATUS>").append(escape(indexStatus)).append("</INDEXSTATUS>");
		stats.append("</STATISTICS>");
		if (Log.BLOGGER.isDebugEnabled()) {
			Log.BLOGGER.debug(Log.getTenantMarker(), "Indexing statistics of checkpoint {}: {}", checkpointName, stats);
		}
		return stats.toString();
	}

	public static String printMode(int mode) {
		// Out-of-range values, negative ones included, print as "unknown" instead of throwing.
		return mode > 0 && mode < MODES.length ? MODES[mode] : MODES[0];
	}

	public static String printMode(boolean fullIndex) {
		// true maps to mode 2 (full) and false to mode 1 (partial); resume is never produced here.
		return printMode(fullIndex ? 2 : 1);
	}

	public static String printStatus(int status) {
		switch (status) {
		case STATUS_COMPLETE:
			return "Complete";
		case STATUS_STOPPED:
			return "Stopped";
		case STATUS_RUNNING:
			return "Running";
		default:
			return "Unknown";
		}
	}

	/**
	 * Combines two printed statuses (for instance of the objects and of the relationships of a vault):
	 * a running operation wins over a stopped one, which wins over a complete one.
	 */
	public static String getLatestStatus(String status1, String status2) {
		// When one side is null or empty the other is returned unchanged, even if it is null too.
		if (status1 == null || status1.isEmpty()) {
			return status2;
		}
		if (status2 == null || status2.isEmpty()) {
			return status1;
		}
		// Example: "Stopped" ranks 2 and "Complete" ranks 1, so "Stopped" is returned; on equal
		// ranks, including two unrecognised texts, status1 is kept.
		return statusRank(parseStatus(status2)) > statusRank(parseStatus(status1)) ? status2 : status1;
	}

	/** Appends these statistics to a status report. */
	public void print(StringBuilder out, boolean isAcl, boolean verbose) {
		out.append("\n  mode: ").append(printMode(mode));
		out.append("\n  crawler status: ").append(printStatus(crawlerStatus));
		out.append("\n  index status: ").append(printStatus(indexStatus));
		out.append("\n  start: ").append(start);
		out.append("\n  end: ").append(end);
		// Access-list statistics use number_of_objects as the count of access lists and never
		// print relationships.
		if (isAcl) {
			out.append("\n  access lists: ").append(number_of_objects);
		} else {
			out.append("\n  objects: ").append(number_of_objects);
			if (number_of_rels_set) {
				out.append("\n  relationships: ").append(number_of_rels);
			}
		}
		if (verbose) {
			out.append("\n  duration: ").append(duration).append("s");
			out.append("\n  last indexed: ").append(last_indexed);
			out.append("\n  last successful index: ").append(lastSuccessfulIndex);
		}
	}

	private static int parseMode(String mode) {
		if (mode != null) {
			// The loop starts at 1, so the text "unknown" is never matched directly; it falls
			// through to 0 like any other unrecognised text.
			for (int i = 1; i < MODES.length; i++) {
				if (MODES[i].equalsIgnoreCase(mode.trim())) {
					return i;
				}
			}
		}
		return 0;
	}

	private static int parseStatus(String status) {
		if (status == null) {
			return STATUS_UNKNOWN;
		}
		// Matching against the printed names keeps parsing and printing in step; the text
		// "Unknown" falls through to STATUS_UNKNOWN.
		for (int candidate : new int[] { STATUS_COMPLETE, STATUS_STOPPED, STATUS_RUNNING }) {
			if (printStatus(candidate).equalsIgnoreCase(status.trim())) {
				return candidate;
			}
		}
		return STATUS_UNKNOWN;
	}

	/**
	 * Only the order of these ranks matters to getLatestStatus; an unrecognised status ranks
	 * lowest, so any recognised one beats it.
	 */
	private static int statusRank(int status) {
		switch (status) {
		case STATUS_RUNNING:
			return 3;
		case STATUS_STOPPED:
			return 2;
		case STATUS_COMPLETE:
			return 1;
		default:
			return 0;
		}
	}

	private static Element firstChild(Element root, String tagName) {
		NodeList nodes = root.getElementsByTagName(tagName);
		return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
	}

	/**
	 * A missing or blank count reads as 0, but a non-numeric one fails the whole parse with a
	 * MatrixException.
	 */
	private static int parseCount(String count) throws MatrixException {
		if (count == null || count.trim().isEmpty()) {
			return 0;
		}
		try {
			return Integer.parseInt(count.trim());
		} catch (NumberFormatException e) {
			throw new MatrixException("Invalid count in indexing statistics: " + count);
		}
	}

	private static long secondsBetween(String start, String end) {
		if (start.isEmpty() || end.isEmpty()) {
			return 0;
		}
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat(STATS_DATE_FORMAT);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			// Integer division of the milliseconds truncates toward zero, so 1999 ms counts as 1
			// second.
			long seconds = (format.parse(end).getTime() - format.parse(start).getTime()) / 1000;
			return Math.max(seconds, 0);
		} catch (ParseException e) {
			return 0;
		}
	}

	private static String nullToEmpty(String value) {
		return value == null ? "" : value;
	}

	/**
	 * Escapes the characters that would break an attribute value or element text; & is replaced
	 * first so the entities added after it are not escaped twice.
	 */
	private static String escape(String value) {
		if (value == null) {
			return "";
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Falls back to the marker without a tenant when parseIndexStats is called with a null
	 * context.
	 */
	private static Marker marker(Context context) {
		return context == null ? Log.getTenantMarker() : Log.getTenantMarker(context);
	}
}
