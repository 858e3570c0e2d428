/*
 * Launches an external MQL executable in server mode and exchanges commands with it over its stdin
 * and stdout pipes, one at a time. The constructor sets trace-file and debug-port environment
 * variables and starts the process. It then issues a global and a tenant context command, whose
 * failures are only logged. executeCommand logs and delegates to writeAndRead. That method appends
 * the command terminator and reads lines until one ends with the end-of-command marker or the
 * stream ends. close sends a POISON resume command and quit, waits for exit and always closes the
 * frame context. A nonzero exit code becomes a MatrixException.
 */
package com.calnera.search.index.multimql;

import static com.calnera.search.Log.BLOGGER;
import static com.calnera.search.Log.OLOGGER;
import static java.util.Objects.requireNonNull;

import com.calnera.search.Log;
import com.calnera.search.index.impl.DataSetMQLProcessHelper;
import com.calnera.search.index.impl.IndexingUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

public class DataSetMQLProcess implements IMQLProcess {
	
	private final Context frameContext;
	private final MQLConfig mqlConfig;
	private final File logsDir;
	private final String mxArch;
	private final ProcessBuilder processBuilder;
	private final Process process;
	/**
	 * Assigned once, right after the process starts in the constructor.
	 */
	private BufferedReader processReader;
	private BufferedWriter processWriter;
	private DataSetMQLProcessHelper dataSetMQLProcessHelper;
	
	public DataSetMQLProcess(Context initContext, MQLConfig mqlConfig, String mxArch, File logsDir, IMQLProcessHelper dataSetMQLProcessHelper, int processId) throws MatrixException {
		this.frameContext = initContext;
		this.mqlConfig = mqlConfig;
		this.mxArch = requireNonNull(mxArch, "mxArch");
		// The cast means the helper must be a DataSetMQLProcessHelper; any other IMQLProcessHelper
		// fails here with ClassCastException.
		this.dataSetMQLProcessHelper = (DataSetMQLProcessHelper)requireNonNull(dataSetMQLProcessHelper, "dataSetMQLProcessHelper");

		this.logsDir = logsDir;
		
		// Passes the marker constant as the end-of-command option; writeAndRead stops reading a
		// response at a line ending with that marker.
		this.processBuilder = new ProcessBuilder(this.mqlConfig.getMqlExecutable(), MQL_OPTION_SERVER_EXECUTION_MODE, MQL_OPTION_END_OF_COMMAND_CHARS, MQL_END_OF_COMMAND_CONST);
		// The process is started only on win_b64 or when a logs directory exists; otherwise the
		// constructor throws at the else branch.
		if (this.mxArch != null && ("win_b64".equals(this.mxArch) || logsDir != null)) {
			final Map<String, String> envMap = processBuilder.environment();
			if (envMap != null) {
				String partitionId = "";
				final String dataSetId = this.dataSetMQLProcessHelper.getDataSetId();
				// The partition id is the part of dataSetId before the first underscore, e.g.
				// "p3_x" gives "p3"; an id with no underscore is used whole.
				final String [] tokens = dataSetId.split("_");
				if (tokens != null && tokens.length>= 1) {
					partitionId = tokens[0];
				} 
				//On non-windows environments MX_TRACE_FILE_PATH sets the log file name from the indexing time, partition id, partition type and process number
				if (!"win_b64".equals(this.mxArch)) {
					// Example: processId 2 gives <logsDir>/<indexing time>_p3_<partition type>_2.
					envMap.put("MX_TRACE_FILE_PATH", this.logsDir.getAbsolutePath() + File.separator + IndexingUtils.getCurrentIndexingTime() + "_" + 
						partitionId + "_"  + this.dataSetMQLProcessHelper.getPartitionType().toString() + "_" +
						Integer.toString(processId));
				} else {
					//On win_b64 the MQL binary takes the log file name from MX_TRACE_FILE_NAME
					envMap.put("MX_TRACE_FILE_NAME", IndexingUtils.getCurrentIndexingTime() + "_" + 
							partitionId + "_"  + this.dataSetMQLProcessHelper.getPartitionType().toString() + "_" +
							Integer.toString(processId));
				}
			} 
			String javaDebug = envMap.get("MX_JAVA_DEBUG");
			BLOGGER.info(Log.getTenantMarker(initContext), "Found MX_JAVA_DEBUG:{}", javaDebug);
			if (javaDebug != null && !javaDebug.isEmpty() && Boolean.parseBoolean(javaDebug)) {
				String javaDebugPort = envMap.get("MX_JAVA_DEBUG_PORT");
				BLOGGER.info(Log.getTenantMarker(initContext), "Found MX_JAVA_DEBUG_PORT:{}", javaDebugPort);
				if (javaDebugPort != null && !javaDebugPort.isEmpty()) {
					// Offsets the debug port by processId + 1 so each process gets its own port:
					// base 8000 gives 8001 for process 0 and 8003 for process 2. This applies only
					// when MX_JAVA_DEBUG parses as true.
					int port = Integer.parseInt(javaDebugPort) + (processId + 1);
					envMap.put("MX_JAVA_DEBUG_PORT", Integer.toString(port));
					BLOGGER.info(Log.getTenantMarker(initContext), "Setting MX_JAVA_DEBUG_PORT:{}",  port);
				}

			}
			// Merging stderr into stdout puts error output into the response that writeAndRead
			// collects.
			this.processBuilder.redirectErrorStream(true);
			this.processBuilder.redirectOutput(ProcessBuilder.Redirect.PIPE);
			
			try {
				this.process = this.processBuilder.start();
				final OutputStream procOut = this.process.getOutputStream();
				this.processWriter = new BufferedWriter(new OutputStreamWriter(procOut));
				final InputStream procIn = this.process.getInputStream();
				this.processReader = new BufferedReader(new InputStreamReader(procIn));
			} catch (IOException e) {
				OLOGGER.error(Log.getTenantMarker(initContext), "Error while starting the process and/or initializing input/output streams that write commands to mql!", e);
				throw new MatrixException(e);
			}
			// First sets a global context from the configured user and password file.
			String contextSetupCommand = "set context user " + this.mqlConfig.getUserName() + " filename " + this.mqlConfig.getPasswordFile() + ";\n";
			try {
				// Failures of either context command are only logged; construction still succeeds
				// with the process running.
				executeCommand(contextSetupCommand);
			} catch (Exception e) {
				OLOGGER.error(Log.getTenantMarker(initContext), "Error while setting the global context:{}", contextSetupCommand, e);
			}
			
			
			//Set the tenant context
			String tenantContextCommand = "set context user " + this.mqlConfig.getUserName() + "@@" + ("__global__".equals(this.mqlConfig.getTenant())?"":this.mqlConfig.getTenant())
					+ " filename " + this.mqlConfig.getPasswordFile() + ";\n";
			// The tenant context user is "user@@tenant"; for the "__global__" tenant the suffix is
			// empty, giving "user@@".
			try {
				executeCommand(tenantContextCommand);
			} catch (Exception e) {
				OLOGGER.error(Log.getTenantMarker(initContext), "Error while setting the tenant context:{}", tenantContextCommand, e);
			}
		} else {
				String errorMessage = "Either mxArch is null or logsDir at <MX_TRACE_FILE_PATH>/sxi/concurrent_crawler_logs/<tenant> could not be created on a possible non-windows environment. MQL Process will not initialize!";
				OLOGGER.error(Log.getTenantMarker(initContext), errorMessage);
				throw new MatrixException(errorMessage);
		}
	}
	
    public String getMxArch() {
		return this.mxArch;
	}

	@Override
	public Map<String, String> getEnvironment() {
		return this.processBuilder.environment();
	}

	public Context getContext() {
		return this.frameContext;
	}
	
	@Override
	public String executeCommand(String command) throws Exception {
		String response = "";
		// The two branches differ only in which trace variable is shown in the log.
		if (!"win_b64".equals(this.mxArch)) {
			BLOGGER.info(Log.getTenantMarker(frameContext), "Using mql exec:{} to execute mql command: {}. MX_TRACE_FILE_PATH: '{}'", 
					new Object[] {this.mqlConfig.getMqlExecutable(), command, this.processBuilder.environment().get("MX_TRACE_FILE_PATH")});
		} else {
			BLOGGER.info(Log.getTenantMarker(frameContext), "Using mql exec:{} to execute mql command: {}. MX_TRACE_FILE_NAME: '{}'", 
					new Object[] {this.mqlConfig.getMqlExecutable(), command, this.processBuilder.environment().get("MX_TRACE_FILE_NAME")});
		}
		// Only the caller's command is passed on; writeAndRead adds the terminator.
		response = writeAndRead(command);		

		return response;
	}
	
	/**
	 * Writes the command to the MQL Process and reads its output until it reaches the end of command chars "$%@supersecretendofcommandchars@%$"
	 */
	private String writeAndRead(String command) throws IOException {
		// Accumulates every line read, each followed by a newline, including the line that carries
		// the marker.
		final StringBuilder sb = new StringBuilder();
		BLOGGER.info(Log.getTenantMarker(frameContext), "MQL_Process:InputCommand: {}", command);
		// Appends the ";" terminator and a newline, then flushes so the process receives the
		// command at once.
		this.processWriter.write(command + MQL_COMMAND_END + "\n");
		this.processWriter.flush();
		while(true) {
			// Polls every 100 ms while the process is alive and nothing is buffered. After the
			// process ends, readLine drains the remaining output until it returns null.
			if (this.processReader.ready() || !this.process.isAlive()) {
				String line = this.processReader.readLine();
				if (line == null) {
					//End of stream, return what has been read so far
					BLOGGER.info(Log.getTenantMarker(frameContext), "MQL_Process:Current line is null");
					break;
				} else {	
					BLOGGER.info(Log.getTenantMarker(frameContext), "MQL_Process:Current line: {}", line);
					sb.append(line).append("\n");
					//If end of command is found in line, break out, the response string builder contains the output command result
					if (line.endsWith(MQL_END_OF_COMMAND_CONST)) {
						break;
					}
				}
			} else {
				try {
					//Sleep for 100 millis for processReader to be ready
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Sends the poison and quit commands, and ends the MQL Process
	 */
	@Override
	public void close() throws MatrixException {
		
		// An interrupted waitFor leaves exitCode at -1, which triggers the MatrixException at the
		// end.
		int exitCode=-1;
		String errorMessage="";
		try {
			// The POISON resume command names the vault, data set, partition type and current
			// thread name; writeAndRead adds the terminator.
			this.writeAndRead("resume searchindex vault '" + this.dataSetMQLProcessHelper.getVault() + "' data '" + this.dataSetMQLProcessHelper.getDataSetId() + "' " + 
					this.dataSetMQLProcessHelper.getPartitionType() + " POISON " + Thread.currentThread().getName());
			this.writeAndRead(MQL_COMMAND_QUIT);
			try {
				exitCode = process.waitFor();
				if (exitCode != 0) {
					OLOGGER.error(Log.getTenantMarker(frameContext), "Exit Code: {} on thread:{}", exitCode, Thread.currentThread().getName());
					byte [] bytes = new byte[process.getErrorStream().available()];
					process.getErrorStream().read(bytes);
					errorMessage = new String(bytes);
					OLOGGER.error(Log.getTenantMarker(frameContext), "On thread:{}, error:{}", Thread.currentThread().getName(), errorMessage);
				} else {
					BLOGGER.info(Log.getTenantMarker(frameContext), "Exit Code: {} on thread: {}", exitCode,  Thread.currentThread().getName());
				}			
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// The streams are closed only after the process has been waited on.
			this.processWriter.close();
			this.processReader.close();
		} catch (IOException e) {
			OLOGGER.error(Log.getTenantMarker(frameContext), "Error while shutting down process on thread: {}", Thread.currentThread().getName(), e);
			// Re-throw as a MatrixException
			throw new MatrixException(e);
		} finally {
			// Runs whether shutdown succeeded or threw, so the frame context is closed in both
			// cases.
			this.frameContext.close();
		}
		// A nonzero exit is reported only after the streams and the context have been closed.
		if (exitCode != 0) {
			OLOGGER.error(Log.getTenantMarker(frameContext), "Exception in thread: '{}' while running mql command! Exit Code:{}; Error Message:'{}'", new Object[] {Thread.currentThread().getName(), exitCode, errorMessage});
			throw new MatrixException("Exception in thread: '"+Thread.currentThread().getName()+"' while running mql command! ExitCode: " + exitCode + "; Error Message:'" + errorMessage + "'");
		}
	}

}
