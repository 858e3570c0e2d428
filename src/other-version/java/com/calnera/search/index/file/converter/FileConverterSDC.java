/*
 * Converts a file to an indexable document and builds the FILE documents that record whether
 * conversion succeeded, was skipped or failed. The constructor derives two names from the path and
 * keeps the format from the action. getResult sends the input to the shared converter, either as a
 * stream or as a whole buffer. The three document methods differ only in the status written to
 * mxfileinfo.
 */
package com.calnera.search.index.file.converter;

import com.lanvebex.derived_object.FCSParams;
import com.exalead.cloudview.consolidationapi.PushAPITransformationHelpers;
import com.exalead.converter.http.HTTPRemoteConverter;
import com.exalead.papi.helper.Document;
import com.exalead.papi.helper.Part;
import com.calnera.search.index.file.StaticConvertAccessor;
import com.calnera.search.index.helper.StampHelper;
import com.calnera.search.index.helper.StructureGraph;

import java.io.IOException;

import org.slf4j.LoggerFactory;

@SuppressWarnings(value = "deprecation")
public class FileConverterSDC extends AbsConverterToConsobox.AbsConverterToConsoboxWithFallback {

	private final String _filename, _fileformat, _partfile;

	public FileConverterSDC(FCSParams.ForDocuments params, String correctedFullPath, boolean streamResults) throws Exception {
		super(LoggerFactory.getLogger(FileConverterSDC.class), correctedFullPath, streamResults);
		/* File info */

		int idx = correctedFullPath.lastIndexOf('/');
		if (idx == -1) {
			idx = 0;
		}

		// With path a/b/model.v1.pdf, idx is 3 and file is /model.v1.pdf; the dot step makes it
		// /model.pdf, and the slash step yields _partfile model.pdf and _filename model.v1.pdf.
		// Without a slash, idx becomes 0 and the whole path is used.
		String file = correctedFullPath.substring(idx);
		String filename = file;
		// part file name keeps only the part before the first dot plus the last extension
		if (file.indexOf('.') != -1) {
			String ext = file.substring(file.lastIndexOf('.'));
			String base = file.substring(0, file.indexOf('.'));
			file = base + ext;
		}

		if (file.startsWith("/")) {
			file = file.substring(1);
			filename = filename.substring(1);
		}

		_filename = filename;
		_partfile = file;
		/* Conversion info */
		String format = params.format;
		if (format == null) {
			logger.warn("Fileformat is null (" + correctedFullPath + ")");
		}
		// A null format is logged and stored as an empty string, so the document id keeps its two
		// colons.
		_fileformat = (format == null) ? "" : format;
	}

	@SuppressWarnings({ "deprecation", "resource" })
	@Override
	public ConverterAnswer getResult(final ConverterAnswer.InStream source) throws IOException {
		// Streaming mode wraps the converter's stream unread, while buffered mode reads the whole
		// result into memory; both pass 60 * 1000 as the converter's time limit.
		if (streamResults) {
			final HTTPRemoteConverter.ContentStream stream = StaticConvertAccessor.getConverter().convertToNDocStream(source,
					correctedFullPath, 60 * 1000L);
			return new ConverterAnswer(
					new ConverterAnswer.StreamedContentStream(stream, ConverterAnswer.Format.DOCUMENT));
		} else {
			final byte[] data = StaticConvertAccessor.getConverter().convertToNDocBuffer(source.getStream(),
					correctedFullPath, 60 * 1000L);
			return new ConverterAnswer(new ConverterAnswer.ByteArrayContentStream(data, ConverterAnswer.Format.DOCUMENT));
		}
	}


	@Override
	public Document createSuccessDocument(final String objectid, final String tenant,
			final ConverterAnswer.Stream content) {
		final String originType = "ENDINDEX";
		return getDocumentWithConversionStatus(objectid, tenant, content, originType);
	}

	@Override
	public Document createUnconvertedDocument(final String objectid, final String tenant,
			final ConverterAnswer.Stream content) {
		return getDocumentWithConversionStatus(objectid, tenant, content, "UNCONVERTEDINDEX");
	}

	@Override
	public Document getErrorDocument(final String objectid, final String tenant,
			final ConverterAnswer.Stream content) {
		return getDocumentWithConversionStatus(objectid, tenant, content, "ERRORINDEX");
	}

	private Document getDocumentWithConversionStatus(final String objectid, final String tenant,
			final ConverterAnswer.Stream stream, final String conversionStatus) {

		/* Create document */
		String id = objectid + tenant;
		// For objectid o1, tenant t1, format pdf and filename a.pdf, the id is o1t1:pdf:a.pdf; the
		// tenant is already in the id, so an empty tenant goes to createURI.
		id += ":" + _fileformat + ":" + _filename;
		Document document = new Document(
				_graphDesc.createURI(StructureGraph.DocumentType.FILE, id, ""));
		document.setStamp(StampHelper.generateDocumentStamp());
		document.addMeta("tenant", tenant);

		document.addMeta("mxfileinfo", conversionStatus);

		/* add field */
		Part p = new Part(_partfile, stream);
		p.setFileName(_partfile);
		document.addPart(p);

		/* set node type */
		PushAPITransformationHelpers.setType(document, _graphDesc.createNodeType(StructureGraph.DocumentType.FILE));

		return document;
	}

}
