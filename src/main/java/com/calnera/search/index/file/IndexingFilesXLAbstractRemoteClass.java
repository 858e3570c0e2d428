/*
 * Base class that unpacks a packed argument array into the FCS thread count and the HA and
 * multi-BG flags, then creates the shared PAPI and convert accessors. Null or empty args, or any
 * exception while unpacking, leave the fields at their defaults or at whatever was set before the
 * failure.
 */
package com.calnera.search.index.file;

import com.calnera.search.Log;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.JPO;

public abstract class IndexingFilesXLAbstractRemoteClass {

	
	protected int numOfFCSThreads;
	protected boolean isHA;
	protected boolean isMultiBG;
	
	
	/**
	 * Unpacks the indexing configuration and initializes the PAPI and convert accessors.
	 */
	public IndexingFilesXLAbstractRemoteClass(String[] args) {
		try {
	    	if (args == null || args.length == 0) {
				return;
	    	} else {
				// Expected order: port string, convert host, first config map, second config map,
				// Integer thread count.
				Object[] listArgs = (Object[]) JPO.unpackArgs(args);
				String firstPort = (String) listArgs[0];
				String convertHost = (String) listArgs[1];
				Map config = (Map) listArgs[2];
				Map config2 = (Map) listArgs[3];
				numOfFCSThreads = (Integer) listArgs[4];
				
				//	check if this server is HA
				if (config != null && !config.isEmpty()) {
					// More than one config entry means multi-BG and skips the HA check. With
					// exactly one entry, isHA is set when any server list holds two or more names,
					// e.g. an entry whose value is [[a, b]].
					if (config.size() > 1) {
						isMultiBG = true;
					} else {
						Set<List<String>> serversSet = (Set<List<String>>) config.values().stream().flatMap(v -> ((Collection) v).stream()).collect(Collectors.toSet());
						Iterator<List<String>> iterator = serversSet.iterator();
						loop: 
						while(iterator.hasNext()) {
							List<String> servers = iterator.next();
							if (servers != null && servers.size() > 1) {
								isHA = true;
								break loop;
							}
						}
					}
				}

				// initialize the PAPI and convert accessors
				new StaticPapiAccessor(config, config2);
				new StaticConvertAccessor(firstPort, convertHost);
	    	}

			
		} catch (Exception e) {
			Log.OLOGGER.error(Log.getTenantMarker(), "File indexing error, couldn't init IndexingFilesXLAbstractRemoteClass!", e);
		}
	}

}
