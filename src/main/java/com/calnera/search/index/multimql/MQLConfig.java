/*
 * Prepares what a separate MQL executable needs in order to log in for one tenant. The constructor
 * reads the tenant from the context, asks the server for the MQL executable path and records the
 * context user. It then replaces the tenant's password file in the given directory by running an
 * MQL add password command with the context's credentials. All work happens in the constructor, so
 * an instance exists only after the path lookup and the password file write have both succeeded;
 * the getters hand back the results.
 */
package com.calnera.search.index.multimql;

import com.calnera.search.Log;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.impl.IndexingUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

/**
 * MQL configurations placeholder
 * 
 */

public class MQLConfig {

	public static final String CONST_MATRIXHOME = "MATRIXHOME";

	/**
	 * Appended to the tenant id to name the password file; tenant "t1" gives "t1_pwd.txt".
	 */
	private static final String CONST_PWD_FILE_SUFFIX = "_pwd.txt";
	private final String userName;
	private final Path passwordFile;
	private String mqlExecutable;
	private String tenant;

	// Command used to get the MQL Executable
	private static final String CONST_MQL_EXECUTABLE_COMMAND = "print system executable";

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param passwordDir
	 * @throws MatrixException
	 */
	public MQLConfig(Context context, String passwordDir) throws MatrixException {
		tenant = Config.getTenant(context);
		// The file sits directly in passwordDir, one per tenant; passwordDir "/d" and tenant "t1"
		// give "/d/t1_pwd.txt".
		passwordFile = Paths.get(passwordDir).resolve(tenant + CONST_PWD_FILE_SUFFIX);
		try {
			// The returned text is used unchanged as the executable path; a null or empty reply is
			// treated as failure.
			String mqlPath = IndexingUtils.runCommand(context, true, CONST_MQL_EXECUTABLE_COMMAND);
			if (mqlPath == null || mqlPath.isEmpty()) {
				Log.OLOGGER.error(Log.getTenantMarker(tenant), "Failed to retrieve the path of mql using \"{}\"",
						CONST_MQL_EXECUTABLE_COMMAND);
				throw new MatrixException(
						"Failed to retrieve the path of mql using \"" + CONST_MQL_EXECUTABLE_COMMAND + "\"");
			}
			mqlExecutable = mqlPath;
		} catch (Exception e) {
			// Any failure during the lookup, including the empty-reply case just above, ends here
			// and is rethrown as a MatrixException without the cause attached.
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Failed to retrieve the path of mql using \"{}\"",
					CONST_MQL_EXECUTABLE_COMMAND, e);
			throw new MatrixException(
					"Failed to retrieve the path of mql using \"" + CONST_MQL_EXECUTABLE_COMMAND + "\"");
		}
		if (Log.BLOGGER.isDebugEnabled())
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "MQL script executable: {}", mqlExecutable);
		userName = context.getUser();
		if (Log.BLOGGER.isDebugEnabled())
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "MQL username: {}", userName);
		MQLCommand cmd = new MQLCommand();
		try {
			// Removes a file left over from an earlier run before it is written again; a failed
			// delete is only logged and construction continues.
			boolean deleted = Files.deleteIfExists(passwordFile);
			if (deleted) {
				if (Log.BLOGGER.isDebugEnabled())
					Log.BLOGGER.debug(Log.getTenantMarker(tenant), "Password file existing at {} was deleted.",
							passwordFile.toString());
			} else {
				if (Log.BLOGGER.isDebugEnabled())
					Log.BLOGGER.debug(Log.getTenantMarker(tenant),
							"Password file at {} may not have existed. No delete happened.", passwordFile.toString());
			}
		} catch (IOException e1) {
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while deleting the password file at {}",
					passwordFile.toString(), e1);
		}
		boolean success = false;
		try {
			// The $1..$3 placeholders are filled from the array in order: target file, context
			// user, context password.
			success = cmd.executeCommand(context, "add password filename $1 user $2 password $3",
					new String[] { passwordFile.toString(), context.getUser(), context.getPassword() });
		} catch (MatrixException e) {
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to save the password file: {}", passwordFile, e);
			throw e;
		}
		// executeCommand can report failure through a false return instead of an exception, so
		// both paths must end construction.
		if (!success) {

			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to save the password file: {}", cmd.getError());
			throw new MatrixException("Unable to save the password file: " + passwordFile);
		}
		if (Log.BLOGGER.isDebugEnabled())
			Log.BLOGGER.debug(Log.getTenantMarker(tenant), "MQL password file saved at {}", passwordFile);
	}

	/**
	 * Get tenant id.
	 * 
	 * @return tenant id
	 */
	public String getTenant() {
		return tenant;
	}

	/**
	 * Get user name
	 * 
	 * @return user name.
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * Get password file.
	 * 
	 * @return password file.
	 */
	public Path getPasswordFile() {
		return passwordFile;
	}

	/**
	 * Get MQL executable.
	 * 
	 * @return MQL executable.
	 */
	public String getMqlExecutable() {
		return mqlExecutable;
	}

}
