/*
 * Builds a MainConfig from one XML configuration string. The data-model part and the crawler part
 * are each parsed from that same string by their own parser, both created for the context's
 * tenant. A hash of the raw string is stored beside them.
 */
package com.calnera.search.index.config.management;

import com.calnera.search.Log;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.parser.CrawlerConfigParser;
import com.calnera.search.index.config.parser.DataModelConfigParser;
import com.calnera.search.index.impl.IndexingUtils;

import matrix.db.Context;
import matrix.util.MatrixException;

public class MainConfigParser {
	public MainConfig parse(Context context, String xmlConfigString, boolean failOnIncorrectJAXBValues) throws MatrixException {
		if(Log.BLOGGER.isDebugEnabled())
			Log.BLOGGER.debug(Log.getTenantMarker(context),"Begin parsing and loading main config...");
		long startTime = System.currentTimeMillis();
		var dataModelConfig = new DataModelConfigParser(Config.getTenant(context)).parse(context, xmlConfigString, failOnIncorrectJAXBValues);
		var crawlerConfig = new CrawlerConfigParser(Config.getTenant(context)).parse(context, xmlConfigString, failOnIncorrectJAXBValues);
		var mainConfig =  new MainConfig(dataModelConfig, crawlerConfig, IndexingUtils.getHash(xmlConfigString));
		long endTime = System.currentTimeMillis();
		// Elapsed milliseconds are turned into seconds, so 1234 ms becomes 1.234 and prints as
		// "1.23".
		float tTime = (endTime-startTime)/1000F;
		if( Log.OLOGGER.isTraceEnabled())
			Log.BLOGGER.info(Log.getTenantMarker(context), "Time taken to parse main config in second : {}", String.format("%.2f", tTime));
		return mainConfig;
	}
}
