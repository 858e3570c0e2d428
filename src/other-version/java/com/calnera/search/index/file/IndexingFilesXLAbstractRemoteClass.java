/*
 * Unpacks JPO-packed constructor arguments (PAPI properties, convert properties, server shortlist,
 * FCS thread count), sets up the static PAPI and convert accessors and gathers the connection
 * keys. With null or empty args, connectionKeys stays an empty list and numOfFCSThreads stays 0.
 * Any exception during setup is only logged, leaving the fields as set so far.
 */
package com.calnera.search.index.file;

import java.util.ArrayList;
import java.util.List;

import matrix.db.JPO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class IndexingFilesXLAbstractRemoteClass {

	private static final Logger logger = LoggerFactory.getLogger( IndexingFilesXLAbstractRemoteClass.class );

	protected List<String> connectionKeys = new ArrayList<>();
	
	protected int numOfFCSThreads;
	 

	public IndexingFilesXLAbstractRemoteClass(String[] args) {
		try {
			if( args==null || args.length==0 ) return; // --> done to avoid calling JPO.unpackArgs if no arguments
			Object[] argsvals = (Object[]) JPO.unpackArgs( args );

			String papiProps = (String) argsvals[0];
			String convertProps = (String) argsvals[1];  
			List serversShortlist = (List)argsvals[2];
			// The cast unboxes an Integer; any other type throws ClassCastException, which is
			// caught below.
			numOfFCSThreads = (int)argsvals[3];
			new StaticPapiAccessor(serversShortlist);
			new StaticConvertAccessor(papiProps, convertProps);

			connectionKeys = StaticPapiAccessor.getAllConnectionKeys(serversShortlist, logger);

		}
		catch( Exception ex ) {
			logger.error("File indexing error, couldn't init IndexingFilesXLAbstractRemoteClass!" , ex);


		}
	}	


}
