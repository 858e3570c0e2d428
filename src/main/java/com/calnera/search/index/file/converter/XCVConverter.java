/*
 * Converts a single representation through the remote converter and turns the returned zip into
 * navrep, octree and thumbnail streams. getResult builds the non-assembly arguments, and
 * handleZipInputStream calls back into onXCVOut for each recognised entry. Success documents are
 * built by OctreeHelper.
 */
package com.calnera.search.index.file.converter;

import com.lanvebex.derived_object.ENV_VARIABLES;
import com.lanvebex.derived_object.FCSParams;
import com.lanvebex.derived_object.logger.FCSSide;
import com.exalead.converter.http.HTTPRemoteConverter;
import com.exalead.papi.helper.Document;
import com.calnera.search.index.file.StaticConvertAccessor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class XCVConverter extends XCVAbstractConverter {

	protected final FCSParams.ForGeometries params;

	public XCVConverter(String fullPath, boolean isAssembly, FCSParams.GlobalConfigForFCSSide globalConf,
			FCSParams.ForGeometries params) {
		super(fullPath, isAssembly, globalConf);
		this.params = params;
	}

	@Override
	public Document createSuccessDocument(String physicalId, String tenant, ConverterAnswer.Stream stream) {
		return OctreeHelper.createSuccessDocument(_graphDesc, physicalId, tenant, stream);
	}

	@Override
	public int getNumberOfStreams() {
		// One stream is expected for each requested action, so handleZipInputStream flags the
		// answer whenever the number of streams found differs from the number of actions.
		return this.params.actions.size();
	}

	@Override
	public ConverterAnswer getResult(ConverterAnswer.InStream stream) throws IOException {
		final HTTPRemoteConverter.ContentStream xcvZip = StaticConvertAccessor.getConverter().processToStream(stream,
				XCVArgsComputer.computeXCVArgs(correctedFullPath, globalConf, params, false));
		return handleZipInputStream(xcvZip, stream.phyid);
	}

	@Override
	public void onXCVOut(XCV_OUT_FORMAT format, byte[] content, ConverterAnswer answer, String phyid) {
		// METADATA has no case, so metadata.xml entries add no stream here.
		switch (format) {
		case NAVREP:
			answer.streams.add(new ConverterAnswer.ByteArrayContentStream(content, ConverterAnswer.Format.NAVREP));
			break;
		case OCTREE:
			// Only the octree uses the WithHash stream variant.
			answer.streams.add(new ConverterAnswer.ByteArrayContentStream.WithHash(content, ConverterAnswer.Format.OCTREE));
			break;
		case THB:
			// Optionally dump the generated thumbnail into a configured directory
			if (ENV_VARIABLES.DIR_FOR_DUMPING_GENERATED_THUMBNAILS.isEnabled) {
				File dir = new File(ENV_VARIABLES.DIR_FOR_DUMPING_GENERATED_THUMBNAILS.value);
				dir.mkdirs();
				// The file is named after the physical id, so a later thumbnail for the same id
				// overwrites it; a write failure is only logged, and the thumbnail is still added
				// below.
				try (FileOutputStream fos = new FileOutputStream(dir + "/" + phyid + ".png")) {
					fos.write(content);
				} catch (IOException e) {
					FCSSide.log.logger.warn("Error while dumping thumbnail!: " + e.getMessage(), e);
				}
			}
			answer.streams.add(new ConverterAnswer.ByteArrayContentStream(content, ConverterAnswer.Format.THUMBNAIL));
			break;
		}
	}
}
