package com.calnera.search.index.multimql;

import java.util.Map;

/**
 * AutoCloseable, so a process can be released with try-with-resources.
 */
public interface IMQLProcess extends AutoCloseable {
	
	static final String MQL_OPTION_END_OF_COMMAND_CHARS = "-endOfCommandChars";
	static final String MQL_OPTION_SERVER_EXECUTION_MODE = "-p";
	static final String MQL_COMMAND_QUIT = "quit";
	static final String MQL_COMMAND_END = ";";
	static final String MQL_END_OF_COMMAND_CONST = "$%@supersecretendofcommandchars@%$";
	
	/**
	 * Executes the MQL Command and returns its output
	 * @param mqlCommand
	 * @return
	 * @throws Exception
	 */
	public abstract String executeCommand(String mqlCommand) throws Exception;	

	/**
	 * Returns the environment settings for the process
	 * @return
	 */
	public abstract Map<String, String> getEnvironment();
}
