/*
 * Resolves the MX_ARCH value once and, on architectures other than win_b64, a logs directory. It
 * then creates DataSetMQLProcess instances that share them with the stored MQL config. The
 * constructor throws MatrixException unless the architecture is known and is either win_b64 or the
 * logs directory was created. initialize only forwards its arguments.
 */
package com.calnera.search.index.multimql;

import static com.calnera.search.Log.OLOGGER;
import static java.util.Objects.requireNonNull;

import com.calnera.search.Log;
import com.calnera.search.index.impl.IndexingContext;
import com.calnera.search.index.impl.IndexingUtils;

import java.io.File;

import matrix.db.Context;
import matrix.db.Environment;
import matrix.util.MatrixException;

public class DataSetMQLProcessInitializer implements IMQLProcessInitializer {
	
	private MQLConfig mqlConfig;
	private String mxArch;
	private File logsDir;
	
	/**
	 * Constructor to build a MQL Process Initializer instance
	 * 
	 * @param indexingContext - the indexing context
	 * @param mqlConfig - the MQL config object
	 * @throws MatrixException 
	 */
	public DataSetMQLProcessInitializer(IndexingContext indexingContext, MQLConfig mqlConfig) throws MatrixException {
		requireNonNull(indexingContext, "indexingContext");
		this.mqlConfig = requireNonNull(mqlConfig, "mqlConfig");
		//Read MX_ARCH from the environment
		try {
			// On a read failure the error is logged and mxArch stays null, which makes the check
			// below throw.
			this.mxArch = Environment.getValue(indexingContext.getContext(), "MX_ARCH");			
		} catch(MatrixException e) {
			OLOGGER.error(Log.getTenantMarker(indexingContext.getContext()), "Unable to read the environment variable: {}; setting default value: {}", new Object[] {"MX_ARCH", this.mxArch, e});
		}
		//If mxArch isn't win_b64, create the logs directory used as the value of MX_TRACE_FILE_PATH for mql processes
		if (!"win_b64".equals(this.mxArch)) {
			try {
				// This also runs when mxArch is null. A failure leaves logsDir null; unless the
				// architecture is win_b64, the check below then throws.
				this.logsDir = IndexingUtils.createDir(indexingContext.getContext(), "sxi", "concurrent_crawler_logs");
			} catch (Exception e) {
				OLOGGER.error(Log.getTenantMarker(indexingContext.getContext()), "Unable to create logs directory at <MX_TRACE_FILE_PATH>/sxi/concurrent_crawler_logs/<tenant>!", e);
			}
		}
		// The same condition is checked again in the DataSetMQLProcess constructor before any
		// process starts.
		if (this.mxArch != null && ("win_b64".equals(this.mxArch) || this.logsDir != null)) {
			//All is ok
		} else {
			String errorMessage = "Either mxArch is null or logsDir at <MX_TRACE_FILE_PATH>/sxi/concurrent_crawler_logs/<tenant> could not be created on a possible non-windows environment. MQL Process will not be created!";
			OLOGGER.error(Log.getTenantMarker(indexingContext.getContext()), errorMessage);
			//Launch exception
			throw new MatrixException("Either mxArch is null or logsDir at <MX_TRACE_FILE_PATH>/sxi/concurrent_crawler_logs/<tenant> could not be created on a possible non-windows environment");
		}
	}

	@Override
	public IMQLProcess initialize(Context initContext, IMQLProcessHelper dataSetMQLProcessHelper, int processId) throws Exception {
		// Each call starts a new external MQL process through the DataSetMQLProcess constructor.
		return new DataSetMQLProcess(initContext, this.mqlConfig, this.mxArch, this.logsDir, dataSetMQLProcessHelper, processId);
	}

}
