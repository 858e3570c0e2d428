/*
 * Assembly variant of XCVConverter: it requests the assembly argument block and expects exactly
 * one stream from the returned zip, whatever actions were asked for.
 */
package com.calnera.search.index.file.converter;

import com.lanvebex.derived_object.FCSParams;
import com.exalead.converter.http.HTTPRemoteConverter;
import com.calnera.search.index.file.StaticConvertAccessor;

import java.io.IOException;

public class XCVConverterAssembly extends XCVConverter {

	public XCVConverterAssembly(String fullPath, boolean isAssembly, FCSParams.GlobalConfigForFCSSide globalConf,
			FCSParams.ForGeometries params) throws Exception {
		super(fullPath, isAssembly, globalConf, params);
	}

	@Override
	public ConverterAnswer getResult(ConverterAnswer.InStream stream) throws IOException {
		// true is passed here regardless of the isAssembly constructor argument.
		final HTTPRemoteConverter.ContentStream xcvZip = StaticConvertAccessor.getConverter().processToStream(stream,
				XCVArgsComputer.computeXCVArgs(correctedFullPath, globalConf, params, true));
		return handleZipInputStream(xcvZip, stream.phyid);
	}

	@Override
	public int getNumberOfStreams() {
		return 1;
	}
}
