package com.calnera.search.log;

import com.lanvebex.derived_object.os.OS;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import matrix.db.Context;
import matrix.db.Environment;

/**
 * Class used to redirect the log mql to a specific log file in file_octree_logs different of matrixtrace.log.
 */

public class LogOctree {

	/**
	 * Not final, because initMQLLogOnWindows may fill it from the Context.
	 */
	private static String MX_TRACE_FILE_PATH = System.getenv("MX_TRACE_FILE_PATH");
	/**
	 * When the variable is unset, the path begins with "null". The directory is not created and
	 * Log normally falls back to the temp directory.
	 */
	private static String matrixLogPath = MX_TRACE_FILE_PATH + File.separator + "file_octree_logs" + File.separator;
	private static final String logFileName = "logOctreeMQL.log";
	public static Log log = null;
	static {
		if (MX_TRACE_FILE_PATH != null)
			new File(matrixLogPath).mkdirs();
		log = new Log(logFileName, matrixLogPath, LogOctree.class, true);
	}
	
	private static AtomicBoolean wasInitAttempted = new AtomicBoolean(false);

	public static boolean wasInitAttempted() {
		return wasInitAttempted.get();
	}

	private synchronized static void initMQLLogOnWindows(Context ctx) {

		// The flag is set before any work, so a failed attempt is never retried.
		if (ctx==null || wasInitAttempted.get())
			return;

		wasInitAttempted.compareAndSet(false, true);

		String mxTraceFilePathFromContext = "";
		try {
			// Any failure leaves the value empty, and the environment value, possibly null, is
			// kept.
			mxTraceFilePathFromContext = Environment.getValue(ctx, "MX_TRACE_FILE_PATH");
		} catch (Throwable e) {
			// Silent fail
		}

		if (MX_TRACE_FILE_PATH == null && mxTraceFilePathFromContext != null && !mxTraceFilePathFromContext.isEmpty())
			MX_TRACE_FILE_PATH = mxTraceFilePathFromContext;

		matrixLogPath = MX_TRACE_FILE_PATH + File.separator + "file_octree_logs" + File.separator;
		new File(matrixLogPath).mkdirs();

		// The reload sets INFO, which turns back on a log left OFF by the temp-directory fallback.
		log.reloadLog(logFileName, matrixLogPath);

		// The caller's stack is logged to record where initialisation came from.
		log.logger.info(OS.getStrFromStack(new Throwable().getStackTrace()));

	}

	/**
	 * @return true if and only if running on a Microsoft node.
	 *         (lower-case "win" found in the property value associated to key "os.name")
	 */
	private static boolean isWindowsOS() {

		String sysOs = null;

		try {
			sysOs = System.getProperty("os.name").toLowerCase();
		} catch (Throwable e) {
			// Silent-fail
		}

		return sysOs != null && (sysOs.indexOf("win") >= 0);
	}

	/**
	 * Method called to initialize the LogOctreeMQL on a Windows node before any
	 * application log.
	 * <ul>
	 * <li>If we are not running on a Microsoft OS, then this method only marks
	 * the initialization as attempted and returns.</li>
	 * <li>Otherwise, the log is redirected to "<tracefile_path>/file_octree_logs"
	 * where <code>tracefile_path</code> is the environment variable
	 * <code>MX_TRACE_FILE_PATH</code> or, if it is not set, the value associated
	 * to key <code>MX_TRACE_FILE_PATH</code> in the {@link Context} transmitted
	 * in arguments.</li>
	 * </ul>
	 * 
	 * @param ctx A pointer to an initialized {@link Context}.
	 */

	public static void redirectLogOctreeMQLWindows(Context ctx) {
		// This unsynchronised check skips the lock once initialisation has been attempted.
		if (wasInitAttempted.get() || ctx==null)
			return; // Everything was already done. Avoid the tax of calling the
					// Windows initialization several time

		if (!isWindowsOS()) { // Only do this operation in Windows OS.
			wasInitAttempted.compareAndSet(false, true);
			return;
		}

		initMQLLogOnWindows(ctx);

	}

}
