/*
 * Wraps an SLF4J logger and, when Logback is the bound backend, attaches to it a size-based
 * rolling file appender for a given directory and file name. The non-script path falls back to the
 * JVM temp directory if the file is not writable. reloadLog replaces the appender for the same
 * file name with one in a new directory. The perfo methods time each thread's consecutive calls
 * and add the gap to a per-step total when a step repeats; every thousandth call prints a summary.
 * Only the file-based constructors set up the number format and the step totals that perfo relies
 * on.
 */
package com.calnera.search.log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.util.FileSize;
import ch.qos.logback.core.util.StatusPrinter;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.NOPLoggerFactory;

/**
 * This class encapsulates a slf4j logger implementation. (only the one
 * built-in in logback is allowed so far). It can switch to another log file
 * if necessary.
 */
@SuppressWarnings("javadoc")
public class Log {

	/**
	 * load and reloadLog cast this to the Logback classic Logger, and they do so only after
	 * isLogback() returns true.
	 */
	public Logger logger;

	/**
	 * Suffixed with '_' plus the file name, so each log file gets its own appender name, which
	 * reloadLog looks up to detach.
	 */
	private static final String DEFAULT_APPENDER_NAME = "DerivedObjectsLogOctree_DefaultAppender";

	/**
	 * Loaded by name in isLogback to test the active logger factory.
	 */
	private static final String LOGBACK_CONTEXT = "ch.qos.logback.classic.LoggerContext";

	public Log(Class<?> clazz) {
		// The NOP factory's logger discards every event; no file or appender is set up.
		logger = new NOPLoggerFactory().getLogger(clazz.getSimpleName());
	}

	public Log(String logFileName, String location, Class<?> clazz, boolean quiet) {
		// Two fraction digits at most, shared by the millisecond timings and the summary
		// percentages.
		df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		this.logger = LoggerFactory.getLogger(clazz);
		// Runs after the logger is assigned because load casts this.logger.
		load(logFileName, location, quiet);
		// Seeds every step with 0 so perfo's get(ps)+timeLapse and perfoSummary's unboxing always
		// find a value.
		for(PerfoSteps ps : PerfoSteps.values())
			this.cumulatedTimePerStep.put(ps, 0l);

	}

	public Log(String logFileName, String location, Class<?> clazz, boolean quiet, boolean calledByScript) {
		// Only checked when assertions are enabled; the constructor's effect is to take the script
		// path in load.
		assert calledByScript == true;
		df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		this.logger = LoggerFactory.getLogger(clazz);
		// Script path: an unwritable file gives no temp-directory fallback, so no appender is
		// attached.
		loadFromScript(logFileName, location, quiet);
		for(PerfoSteps ps : PerfoSteps.values())
			this.cumulatedTimePerStep.put(ps, 0l);
	}

	/**
	 * Make sure the file chosen for the logging can be written to, creating it
	 * if it does not exist yet.
	 * 
	 * @param filePath
	 *            Path to the log file.
	 * @return true if the file exists (or could be created) and is writable.
	 */
	private boolean isLogFileWritable(String filePath) {
		try {

			File logfile = new File(filePath);

			// A missing file is created first; creation failure gives false, and an existing file
			// passes only if it is writable.
			if (!logfile.exists() && !logfile.createNewFile())
				return false;
			else if (logfile.canWrite())
				return true;
			else
				return false;
		} catch (SecurityException | IOException e) {

			// Any I/O or security failure counts as not writable.
			return false;
		}
	}

	private void load(String logFileName, String location, boolean quiet) {
		load(logFileName, location, quiet, false, false);
	}

	private void loadFromScript(String logFileName, String location, boolean quiet) {
		load(logFileName, location, quiet, true, false);
	}

	public synchronized void reloadLog(String logFileName, String location) {

		// Joined with the platform separator, whereas load joins with "/".
		String fullLogFilePath = location + java.io.File.separator + logFileName;

		// If the new file is unwritable, the current appender and level are left untouched.
		if (!isLogFileWritable(fullLogFilePath))
			return;

		if (isLogback()) {

			LoggerContext ctx = ((ch.qos.logback.classic.Logger) this.logger).getLoggerContext();
			// Same name load gave this file name, so the appender added earlier for it is found
			// here.
			String contextSpecificDefaultAppender = DEFAULT_APPENDER_NAME + '_' + logFileName;
			boolean reset = false;

			for (Iterator<Appender<ILoggingEvent>> it = ((ch.qos.logback.classic.Logger) logger).iteratorForAppenders(); it != null
					&& it.hasNext();) {

				Appender<ILoggingEvent> appender = it.next();

				if (appender != null && appender.getName() != null
						&& appender.getName().equals(contextSpecificDefaultAppender)) {
					reset = true;
					break;
				}

			}

			// Detaching first keeps only one appender under this name on the logger.
			if (reset)
				((ch.qos.logback.classic.Logger) this.logger).detachAppender(contextSpecificDefaultAppender);

			RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<>();
			appender.setContext(ctx);
			appender.setName(contextSpecificDefaultAppender);
			appender.setFile(fullLogFilePath);

			FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
			rollingPolicy.setContext(ctx);
			// Archives are numbered 1 to 9, e.g. name.log.1.log.zip, and Logback zips them because
			// of the .zip suffix.
			rollingPolicy.setFileNamePattern(location + java.io.File.separator + logFileName + ".%i.log.zip");
			rollingPolicy.setMinIndex(1);
			rollingPolicy.setMaxIndex(9);
			rollingPolicy.setParent(appender);
			rollingPolicy.start();

			SizeBasedTriggeringPolicy<ILoggingEvent> triggeringPolicy = new SizeBasedTriggeringPolicy<>();
			// The active file rolls once it exceeds 100 MB.
			triggeringPolicy.setMaxFileSize(FileSize.valueOf("100MB"));
			triggeringPolicy.start();

			PatternLayoutEncoder encoder = new PatternLayoutEncoder();
			encoder.setContext(ctx);
			encoder.setPattern("%d [%thread] %-5level - %msg%n");
			encoder.start();

			appender.setEncoder(encoder);
			appender.setRollingPolicy(rollingPolicy);
			appender.setTriggeringPolicy(triggeringPolicy);

			// Started only after the encoder and both policies are set, since the appender needs
			// them to write and roll.
			appender.start();

			((ch.qos.logback.classic.Logger) this.logger).addAppender(appender);
			((ch.qos.logback.classic.Logger) this.logger).setLevel(Level.INFO);
			((ch.qos.logback.classic.Logger) this.logger).setAdditive(false);

		}
	}

	private synchronized void load(String logFileName, String location, boolean quiet, boolean calledByScript,
			boolean recursiveCall) {

		// Plain "/" separator here, unlike reloadLog.
		String fullLogFilePath = location + "/" + logFileName;

		if (!isLogFileWritable(fullLogFilePath)) {

			// A recursive call is already using the temp directory, so a second failure leaves the
			// logger without a file appender.
			if (recursiveCall) {

				// Second call? No more logging !!
				return;
			}

			else if (!calledByScript) {

				// Default location not writable: fall back on the temp directory
				load(logFileName, getTMPfile(), quiet, calledByScript, true);
				return;
			}

			else {
				// Script callers get no fallback directory.
				return;
			}
		}

		if (isLogback()) {

			LoggerContext ctx = ((ch.qos.logback.classic.Logger) this.logger).getLoggerContext();

			RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<>();
			appender.setContext(ctx);
			// Matches the name reloadLog searches for when relocating this file.
			appender.setName(DEFAULT_APPENDER_NAME + '_' + logFileName);
			appender.setFile(fullLogFilePath);

			FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
			rollingPolicy.setContext(ctx);
			rollingPolicy.setFileNamePattern(location + File.separator + logFileName + ".%i.log.zip");
			rollingPolicy.setMinIndex(1);
			rollingPolicy.setMaxIndex(9);
			rollingPolicy.setParent(appender);
			rollingPolicy.start();

			SizeBasedTriggeringPolicy<ILoggingEvent> triggeringPolicy = new SizeBasedTriggeringPolicy<>();
			triggeringPolicy.setMaxFileSize(FileSize.valueOf("100MB"));
			triggeringPolicy.start();

			PatternLayoutEncoder encoder = new PatternLayoutEncoder();
			encoder.setContext(ctx);
			encoder.setPattern("%d [%thread] %-5level - %msg%n");
			encoder.start();

			appender.setEncoder(encoder);
			appender.setRollingPolicy(rollingPolicy);
			appender.setTriggeringPolicy(triggeringPolicy);

			appender.start();

			((ch.qos.logback.classic.Logger) this.logger).addAppender(appender);

			// Windows, the temp-directory fallback and a non-script caller give level OFF, so the
			// appender is attached but nothing is written; every other case logs at INFO.
			Level level = null;

			if (OSUtils.isWindows() && recursiveCall && !calledByScript)
				level = Level.OFF;
			else
				level = Level.INFO;

			((ch.qos.logback.classic.Logger) this.logger).setLevel(level);
			((ch.qos.logback.classic.Logger) this.logger).setAdditive(false);

			// print any status messages
			if (!quiet) {
				// Prints Logback's internal status messages for this context, such as appender
				// start errors.
				StatusPrinter.print(ctx);
			}
		}
	}

	/**
	 * 
	 * @return true if and only if the SLF4J logger factory in use is the
	 *         Logback implementation.
	 */
	public static final boolean isLogback() {
		Class<?> clazz;
		try {
			// Without Logback on the classpath the lookup throws and the method returns false.
			clazz = Class.forName(LOGBACK_CONTEXT);
		} catch (ClassNotFoundException ex) {
			return false;
		}
		// True only when the bound SLF4J factory is a Logback LoggerContext.
		return clazz.isInstance(LoggerFactory.getILoggerFactory());
	}

	/** To detect whether the current OS is Windows. */

	public static class OSUtils {
		/**
		 * Read once at class load and lower-cased; isWindows checks it for the substring "win".
		 */
		private static String CURRENT_OS = System.getProperty("os.name").toLowerCase();

		public static boolean isWindows() {
			return (CURRENT_OS.indexOf("win") >= 0);
		}

	} // End class OSUtils

	/////////////////////////////////////////////////////////
	// PERF LOG ///
	////////////////////////////////////////////////////////

	public enum PerfoSteps {
		/**
		 * Each constant's message is logged followed by " start" or " end".
		 */
		COMPLETEREPSWITHBDINFOS("CompleteRepsWithDBInfos"), GROUPEDSELECTQUERY(
				"DoAGroupedSelectQuery"), GROUPEDSELECTQUERYASM(
						"DoAGroupedSelectQueryAsm"), CREATETHBREPS(
								"CreateTHBReps"), CREATETHBREPSASM(
										"CreateTHBRepsAsm"), CREATEPLMDERIVEDOBJSANDBOPS(
												"CreatePLMDerivedObjsAndBopsForUpload"), TICKETS(
														"RetrieveTicketsOnAllLocations"), CALLREMOTEEXEC(
																"CallRemoteExec"), STATUSLISTUPDATEAFTERREMOTEEXEC(
																		"StatusListUpdateAfterRemoteExec"), CHECKINCONFIRMATION(
																				"CheckinConfirmation"), READAMW(
																						"ReadAnswerMessageWrapper"), LOGANDSDUPDATE(
																								"Log+SDUpdate"), REMOTEEXECINIT(
																										"RemoteExecInit"), CHECKOUT(
																												"Checkout"), WAITCONSUMER(
																														"WaitForConsumerTermination"), CHECKIN(
																																"Checkin"), PUSH_TO_CONSOBOX(
																																		"PushToConsobox"), CLEARBINARIESANDLOG(
																																				"ClearBinariesAndLog");

		public final String message;

		PerfoSteps(String message) {
			this.message = message;
		}

	}

	/**
	 * Thread id mapped to the System.nanoTime() of that thread's previous perfo call.
	 */
	private Map<Long, Long> timeOfLastPerfoCallPerThread = new ConcurrentHashMap<>();
	/**
	 * Thread id mapped to the step of its previous call, which decides between start and end.
	 */
	private Map<Long, PerfoSteps> lastPerfoStepPerThread = new ConcurrentHashMap<>();
	/**
	 * Nanoseconds accumulated per step, added only on an "end" call.
	 */
	private Map<PerfoSteps, Long> cumulatedTimePerStep = new ConcurrentHashMap<>();
	/**
	 * Counts perfo calls from all threads, which drives the periodic summary.
	 */
	private final AtomicLong perfocounter = new AtomicLong(0);
	private static final long PERFOSUMMARYEVERYNTHCALL = 1000;
	private DecimalFormat df;

	public void perfo(PerfoSteps ps, String rank) {
		// Passes an empty string in the rank slot and this method's rank argument in the ticket
		// slot.
		perfo(ps, "", rank);
	}

	public void perfo(PerfoSteps ps, String rank, String ticket) {
		// A thread's first call reports 0. Example: step A at t=10 ms, then A again at t=25 ms:
		// the lapse is 15 ms, the step matches, so " end" is logged and 15,000,000 ns are added to
		// A.
		long timeLapse;
		Long myThreadID = Thread.currentThread().getId();
		if (!this.timeOfLastPerfoCallPerThread.containsKey(myThreadID))
			timeLapse = 0;
		else
			timeLapse = System.nanoTime() - this.timeOfLastPerfoCallPerThread.get(myThreadID);
		this.timeOfLastPerfoCallPerThread.put(myThreadID, System.nanoTime());

		String suffix=" start";
		// Enum identity; a different or absent previous step logs " start" and adds nothing.
		if(ps == this.lastPerfoStepPerThread.get(myThreadID) ) {
			this.cumulatedTimePerStep.put(ps,this.cumulatedTimePerStep.get(ps)+timeLapse);
			suffix=" end";
		}
		
	    // The time is concatenated into the pattern, while the step text, rank and ticket fill the
	    // {} placeholders.
	    this.logger.info("[" + formatNanosInMillis(timeLapse) + "][PERFO][{}]{} {}", ps.message+suffix, rank, ticket);
		this.lastPerfoStepPerThread.put(myThreadID, ps);
		perfocounter.getAndIncrement();
		// Counts 1000, 2000 and so on trigger a summary.
		if (perfocounter.get() % PERFOSUMMARYEVERYNTHCALL == 0) {
			perfoSummary();
		}

	}
	
	
	/**
	 * Example: A at 30 ms and B at 10 ms give a total of 40 ms, so A logs 75 % and B 25 %; spent
	 * is printed in raw nanoseconds.
	 */
	public void perfoSummary() {
		this.logger.info("---------------- PERFO STEPS CUMULATED TIME:  ----------------");
		
		long totalTime=0;
		for(Long val : this.cumulatedTimePerStep.values())
			totalTime+=val;
		
		

		for (PerfoSteps ps : PerfoSteps.values()) {
			long spent= this.cumulatedTimePerStep.get(ps);
			// Steps at zero are skipped, so with all totals at zero nothing divides by the zero
			// total.
			if(spent!=0)
				this.logger.info("{} : {} time spent ({} % of total.)", ps , spent , df.format(100d*spent/totalTime));
		}
		
	}

	private String formatNanosInMillis(long time) {
		// DecimalFormat is not thread-safe and perfo is called from many threads.
		synchronized (df) {
			// Nanoseconds to milliseconds, e.g. 2,500,000 ns gives "2.5".
			return df.format(time * 0.000001);
		}

	} 

	
	

	public static final String getTMPfile() {
		// The temp directory is where load falls back when the requested location is unwritable.
		return System.getProperty("java.io.tmpdir");
	}

}
