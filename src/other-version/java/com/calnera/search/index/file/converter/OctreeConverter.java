/*
 * Converts geometry input to an octree through the shared converter and builds the OCTREE
 * documents for the result or for the raw input. The depth, precision and scale fixed at
 * construction are sent as converter options in getResult and as part directives in
 * createUnconvertedDocument, so raw input carries the same octree settings. Both document kinds go
 * through OctreeHelper and therefore share one URI per object and tenant.
 */
package com.calnera.search.index.file.converter;

import com.lanvebex.derived_object.FCSParams;
import com.exalead.converter.http.HTTPRemoteConverter;
import com.exalead.papi.helper.Document;
import com.exalead.papi.helper.Part;
import com.calnera.search.index.file.StaticConvertAccessor;

import java.io.IOException;

import org.slf4j.LoggerFactory;

/**
 *
 *	An instance of this class will create and return the Consobox representation of the octree conversion of a given content stream
 *
 */
public class OctreeConverter extends AbsConverterToConsobox.AbsConverterToConsoboxWithFallback {

	private final double _precision;
	private final int _depth, _scale;

	/**
	 * This shorter constructor always streams results.
	 */
	public OctreeConverter(FCSParams.ForGeometries data, final int maxdepth, final double precision,
			final String correctedFullPath) throws Exception {
		this(data, maxdepth, precision, correctedFullPath, true);
	}

	public OctreeConverter(FCSParams.ForGeometries data, final int maxdepth, final double precision,
			final String correctedFullPath, final boolean streamResults) throws Exception {
		super(LoggerFactory.getLogger(OctreeConverter.class), correctedFullPath, streamResults);
		/* Get parameters */
		if (data != null) {
			// _scale is the ordinal of the action's vScale, or 0 when no action is given.
			_scale = data.vScale.ordinal();
		} else {
			_scale = 0;
		}
		// A depth of 0 means unset and becomes 6; any other value, including a negative one, is
		// kept.
		if (maxdepth != 0) {
			_depth = maxdepth;
		} else {
			_depth = 6;
		}
		if (precision != 0) {
			_precision = precision;
		} else {
			_precision = 0;
		}
	}

	@Override
	public Document createSuccessDocument(final String objectid, final String tenant,
			final ConverterAnswer.Stream pContentStream) {
		return OctreeHelper.createSuccessDocument(_graphDesc, objectid, tenant, pContentStream);
	}


	@Override
	public Document createUnconvertedDocument(final String objectid, final String tenant,
			final ConverterAnswer.Stream pContentStream) {
		// The unconverted document keeps the input as a cgr part instead of octreebin, so it gets
		// no hash meta.
		Part part = new Part("cgr", pContentStream);
		part.setCertifiedMime("model/exalead-CGR-v1");
		part.addCustomDirective("plugin.octree.maxdepth", Integer.toString(_depth));
		part.addCustomDirective("plugin.octree.precision", Double.toString(_precision));
		part.addCustomDirective("plugin.octree.v_scale", Integer.toString(_scale));
		return OctreeHelper.createDocument(_graphDesc, objectid, tenant, part);
	}

	@Override
	public ConverterAnswer getResult(final ConverterAnswer.InStream source) throws IOException {
		// Streaming wraps the converter output unread, while the other branch buffers the whole
		// octree in memory; both pass the same mime, binary mode and octree options.
		if (streamResults) {
			final HTTPRemoteConverter.ContentStream stream = StaticConvertAccessor.getConverter().processToStream(source, new Object[] {
					"mime", "model/exalead-CGR-v1", "mode", "binary",
					"plugin.octree.maxdepth", _depth, "plugin.octree.precision", _precision,
					"plugin.octree.v_scale", _scale });
			return new ConverterAnswer(new ConverterAnswer.StreamedContentStream(stream, ConverterAnswer.Format.OCTREE));
		} else {
			final byte[] data = StaticConvertAccessor.getConverter().processToBuffer(source.getStream(), new Object[] {
					"mime", "model/exalead-CGR-v1", "mode", "binary",
					"plugin.octree.maxdepth", _depth, "plugin.octree.precision", _precision,
					"plugin.octree.v_scale", _scale });
			return new ConverterAnswer(new ConverterAnswer.ByteArrayContentStream(data, ConverterAnswer.Format.OCTREE));
		}
	}
}
