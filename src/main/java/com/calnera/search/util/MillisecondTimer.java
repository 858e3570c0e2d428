package com.calnera.search.util;

/**
 * This class offers convenient methods to measure time with millisecond accuracy.</br>
 * </br>
 * Use this class to measure the elapsed time of a set of operations.</br>
 * Get the elapsed time in raw format, or convert the elapsed time to a floating point number in second.
 */
public class MillisecondTimer {

	/**
	 * elapsedTime stays 0 from construction or restart until stop() is called; the getters return
	 * the last stopped value.
	 */
	private long startTime, elapsedTime;
	private int fpPrecision;
	private String fpFormat;

	/**
	 * Constructs a timer by setting the time to now.</br>
	 * Uses a default number of digits (3) to represent the floating point number when getting the elapsed time in seconds.
	 */
	public MillisecondTimer() {
		restart();
		fpPrecision = 3;
		setFpFormat();
	}

	/**
	 * Constructs a timer by setting the time to now.</br>
	 * Uses the specified number of digits to represent the floating point number when getting the elapsed time in seconds.
	 */
	public MillisecondTimer(int fpPrecision) {
		restart();
		this.fpPrecision = fpPrecision;
		setFpFormat();
	}

	private void setFpFormat() {
		// Precision 3 gives "%.3f", so 1234 ms prints as "1.234".
		fpFormat = new StringBuilder().append("%.").append(fpPrecision).append("f").toString();
	}

	/**
	 * Starts the timer.
	 */
	public void restart() {
		startTime = System.currentTimeMillis();
		elapsedTime = 0L;
	}

	/**
	 * Stops the timer.
	 * @return The elapsed time in millisecond.
	 */
	public long stop() {
		// startTime is left unchanged, so each stop() measures from the last restart, not from the
		// previous stop.
		elapsedTime = System.currentTimeMillis() - startTime;
		return elapsedTime;
	}
	
	/**
	 * Stops the timer and reformats it to a string.
	 * @return The elapsed time in millisecond but in string format.
	 */
	public String stopStr() {
		return String.format("%d", stop());
	}

	/**
	 * Stops the timer.
	 * @return The elapsed time in second.
	 */
	public float stopSeconds() {
		// Milliseconds to seconds, e.g. 1500 ms gives 1.5.
		return stop() / (float) 1e3;
	}

	/**
	 * Stops the timer and reformats it to a string.
	 * @return The elapsed time in second but in string format.
	 */
	public String stopSecondsStr() {
		return String.format(fpFormat, stopSeconds());
	}

	/**
	 * Gets the elapsed time in millisecond.</br>
	 * If you haven't stopped your timer yet, you need to call the method stop() before this one.
	 * @return The elapsed time in millisecond.
	 */
	public long getElapsedTime() {
		return elapsedTime;
	}

	/**
	 * Gets the elapsed time in millisecond but in string format.</br>
	 * If you haven't stopped your timer yet, you need to call the method stop() before this one.
	 * @return The elapsed time in millisecond but in string format.
	 */
	public String getElapsedTimeStr() {
		return String.format("%d", getElapsedTime());
	}

	/**
	 * Gets the elapsed time in second.</br>
	 * If you haven't stopped your timer yet, you need to call the method stop() before this one.
	 * @return The elapsed time in second.
	 */
	public float getElapsedTimeSeconds() {
		// Converts the stored value only; the timer is not read again.
		return elapsedTime / (float) 1e3;
	}

	/**
	 * Gets the elapsed time in second but in string format.</br>
	 * If you haven't stopped your timer yet, you need to call the method stop() before this one.
	 * @return The elapsed time in second but in string format.
	 */
	public String getElapsedTimeSecondsStr() {
		return String.format(fpFormat, getElapsedTimeSeconds());
	}
}
