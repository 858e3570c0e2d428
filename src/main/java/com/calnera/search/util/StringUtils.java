package com.calnera.search.util;

/**
 * Contains utility methods for strings.
 */
public final class StringUtils {

	/**
	 * The length, in bytes, of a long.
	 */
	protected static final int LONG_BYTES = 8;

	/**
	 * Returns {@code true} if the specified {@code string} is {@code null} or only contains white spaces, {@code false} otherwise.
	 * @param string The string to check.
	 */
	public static boolean isBlank(String string) {
		return string == null || string.trim().isEmpty();
	}

	/**
	 * Concatenates an array of {@link String} with a specified separator.
	 * @throws NullPointerException If separator is null.
	 */
	public static String join(String separator, String... strings) {

		if (separator == null)
			throw new NullPointerException();

		if (strings == null || strings.length == 0)
			return "";

		// The capacity guess assumes every string is as long as the first. A null first element
		// throws NullPointerException here, while later nulls are appended as "null".
		StringBuilder b = new StringBuilder(strings.length * (strings[0].length() + separator.length()));

		// Starting with an empty separator puts it only between items: ("-", "a", "b") gives
		// "a-b".
		String currentSeparator = "";
		for (String s : strings) {
			b.append(currentSeparator).append(s);
			currentSeparator = separator;
		}

		return b.toString();
	}

	/**
	 * Converts a duration in nanoseconds to a string by displaying the {@link Long} value corresponding to each elapsed time interval.
	 * @param nanoseconds The value of your duration in nanoseconds.
	 * @return A {@link String} that contains every elapsed time intervals. (e.g {@code 3 min, 24.605s})
	 */
	public static String nanosecondsToString(long nanoseconds) {

		long ns = nanoseconds;

		// Negative durations also land here, e.g. "-5ns".
		if (ns < 1000L)
			return Long.toString(ns) + "ns";

		// e.g. 123456 ns gives "123.456us".
		if (ns < 1000000L)
			return String.format("%d.%03dus", ns / 1000L, ns % 1000L);

		// From here ns holds whole microseconds; smaller parts are dropped.
		ns /= 1000L;

		if (ns < 1000000L)
			return String.format("%d.%03dms", ns / 1000L, ns % 1000L);

		// ns now holds whole milliseconds.
		ns /= 1000L;

		// e.g. 24605 ms gives "24.605s".
		if (ns < 60000L)
			return String.format("%d.%03ds", ns / 1000L, ns % 1000L);

		// e.g. 204605 ms gives "3 min, 24.605s".
		if (ns < 3600000L)
			return String.format("%d min, %d.%03ds", ns / 60000L, ns % 60000L / 1000L, ns % 1000L);

		// ns now holds whole seconds, so hour-scale output shows no milliseconds.
		ns /= 1000L;

		if (ns < 86400L)
			return String.format("%dh, %d min, %ds", ns / 3600L, ns % 3600L / 60L, ns % 3600L % 60L);

		// ns now holds minutes, and a day is 1440 minutes.
		ns /= 60L;
		long days = ns / 1440L;
		ns %= 1440L;

		// The plural "s" appears only from 2 days on, so one day prints "1 day, ...".
		return String.format("%d day%s, %dh, %d min", days, days >= 2L ? "s" : "", ns / 60L, ns % 60L);
	}

	/**
	 * Converts a file size to a string in the largest fitting unit (B, KB, MB, GB, TB, PB or EB).
	 * @param bytes The value of your file size in Bytes.
	 * @return A {@link String} that contains the file size with its unit. (e.g {@code 9.223TB})
	 */
	public static String bytesToString(long bytes) {

		long b = bytes;

		// Units step by 1000, and negative sizes stay in bytes, e.g. "-5B".
		if (b < 1000L)
			return Long.toString(b) + "B";

		if (b < 1000000L)
			return String.format("%d.%03dKB", b / 1000L, b % 1000L);

		// Each division drops the lowest three digits, so the decimals are cut, not rounded:
		// 1234567 gives "1.234MB".
		b /= 1000L;

		if (b < 1000000L)
			return String.format("%d.%03dMB", b / 1000L, b % 1000L);

		b /= 1000L;

		if (b < 1000000L)
			return String.format("%d.%03dGB", b / 1000L, b % 1000L);

		b /= 1000L;

		if (b < 1000000L)
			return String.format("%d.%03dTB", b / 1000L, b % 1000L);

		b /= 1000L;

		if (b < 1000000L)
			return String.format("%d.%03dPB", b / 1000L, b % 1000L);

		b /= 1000L;

		return String.format("%d.%03dEB", b / 1000L, b % 1000L);
	}
	
	/**
	 * Returns whether the {@code string} param is {@code null} or empty.
	 * @param string The string to check.
	 * @return Whether it is {@code null} or empty.
	 */
	public static boolean isNullOrEmpty(String string) {
		return string == null || string.isEmpty();
	}

	private StringUtils() {

	}
}
