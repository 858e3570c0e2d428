package com.calnera.search.log;

import java.io.File;

public class LogOctreeFCS {

	// Logs go under the "logs" folder of the servlet container's base directory.
	private static final String MATRIX_DIR_PATH = System.getProperty("catalina.base");

	/**
	 * The log directory is "logs" under the servlet container's catalina.base.
	 */
	private static final String matrixLogPath = MATRIX_DIR_PATH + File.separator + "logs" + File.separator;

	private static final String logFileName = "logOctreeFCS.log";

	/**
	 * This is built at class load. If the path is not writable, Log falls back to the temp
	 * directory.
	 */
	public static Log log = new Log(logFileName, matrixLogPath, LogOctreeFCS.class, true);
}
