/*
 * Maps the conversion type of an action to a converter instance, casting the action to the
 * parameter type that converter expects and passing the global settings read from the params map.
 */
package com.calnera.search.index.file.converter;

import com.lanvebex.derived_object.FCSParams;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConverterFactory {

	static final Logger logger = LoggerFactory.getLogger(ConverterFactory.class);


	public static AbsConverterToConsobox createInstance(HashMap<String, FCSParams> params, final FCSParams action, final String correctedFullPath,
			final boolean streamResults) throws Exception {
		// The global settings are read for every type, though the FILE branch does not use them.
		final FCSParams.GlobalConfigForFCSSide globalConfig = FCSParams.GlobalConfigForFCSSide.getFromMap(params);
		switch (action.conversionType) {

		case FILE:
			return new FileConverterSDC((FCSParams.ForDocuments)action, correctedFullPath, streamResults);

		case DEPRECATED_CGR:
			return new OctreeConverter((FCSParams.ForGeometries)action, globalConfig.octreeDepth, globalConfig.octreePrecision, correctedFullPath, streamResults);

		case CADFILE:
			return new XCVStructureLinksConverter(correctedFullPath, streamResults, globalConfig);

		case CGR:
			return new XCVConverter(correctedFullPath, streamResults, globalConfig, (FCSParams.ForGeometries)action);

		case ASM:
			return new XCVConverterAssembly(correctedFullPath, streamResults, globalConfig, (FCSParams.ForGeometries)action);

		// Any conversion type not listed above fails with a plain Exception.
		default:
			throw new Exception("Unknown ConversionType");
		}
	}

}
