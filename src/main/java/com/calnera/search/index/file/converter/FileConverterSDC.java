/*
 * Converts a file into the document format through the shared converter, either as a live stream
 * or as a full byte buffer, and builds the documents pushed for it. Success, unconverted and error
 * documents come from one builder that differs only in the status written to the mxfileinfo meta.
 * The constructor derives two names from the path: a part name whose stem is cut at the first dot,
 * and the full last segment used in the part ID.
 */
package com.calnera.search.index.file.converter;

import com.exalead.cloudview.consolidationapi.PushAPITransformationHelpers;
import com.exalead.converter.http.HTTPRemoteConverter;
import com.exalead.papi.helper.Document;
import com.exalead.papi.helper.Part;
import com.calnera.search.Log;
import com.calnera.search.index.file.StaticConvertAccessor;
import com.calnera.search.index.helper.StampHelper;
import com.calnera.search.index.helper.StructureGraph;

import java.io.IOException;

public class FileConverterSDC extends AbsConverterToConsobox.AbsConverterToConsoboxWithFallback {
	public FileConverterSDC(final String format, final String correctedFullPath, final boolean streamResults)
			throws Exception {
		super(correctedFullPath, streamResults);
		// Worked case: "/a/b/report.v2.pdf" gives the segment "/report.v2.pdf"; the stem before
		// the first dot plus the last extension gives "/report.pdf"; the leading slash is then
		// dropped from both. A path with no slash keeps idx at 0, so the whole path is taken.
		int idx = correctedFullPath.lastIndexOf('/');
		if (idx == -1)
			idx = 0;
		String filename = correctedFullPath.substring(idx);

		String partfile = filename;
		if (filename.indexOf('.') != -1) {
			final String ext = filename.substring(filename.lastIndexOf('.'));
			filename = filename.substring(0, filename.indexOf('.')) + ext;
		}

		if (filename.startsWith("/")) {
			filename = filename.substring(1);
			partfile = partfile.substring(1);
		}

		// For the example, _filename becomes "report.v2.pdf" (used in the part ID) and _partfile
		// becomes "report.pdf" (used as the part's name).
		this._filename = partfile;
		this._partfile = filename;

		if (format == null) {
			Log.BLOGGER.warn(Log.getTenantMarker(), "Fileformat is null (" + correctedFullPath + ")");
		}
		// A missing format becomes an empty string, so the part ID holds an empty field between
		// its colons instead of "null".
		this._fileformat = (format == null) ? "" : format;
	}

	/**
	 * Streamed mode returns the converter's live stream, which must be read before it is closed;
	 * buffered mode waits for the whole result and holds it in memory. Both are tagged DOCUMENT so
	 * getStream finds them by that code.
	 */
	public @Override ConverterAnswer getResult(final ConverterAnswer.InStream in) throws IOException {
		if (streamResults) {
			final HTTPRemoteConverter.ContentStream s = StaticConvertAccessor.getConverter().convertToNDocStream(in,
					correctedFullPath,
					60000);
			return new ConverterAnswer(new ConverterAnswer.StreamedContentStream(s, ConverterAnswer.Format.DOCUMENT));
		}

		final byte[] ndoc = StaticConvertAccessor.getConverter().convertToNDocBuffer(in.getStream(),
				correctedFullPath, 60000);
		return new ConverterAnswer(new ConverterAnswer.ByteArrayContentStream(ndoc, ConverterAnswer.Format.DOCUMENT));
	}

	// The metadata "mxfileinfo" conveys the status of indexing.

	public @Override Document createSuccessDocument(final String objectID, final String tenantId,
			final ConverterAnswer.Stream contentStream) {
		return getDocumentWithConversionStatus(objectID, tenantId, contentStream, "ENDINDEX");
	}

	public @Override Document createUnconvertedDocument(final String objectID, final String tenantId,
			final ConverterAnswer.Stream contentStream) {
		return getDocumentWithConversionStatus(objectID, tenantId, contentStream, "UNCONVERTEDINDEX");
	}

	public @Override Document getErrorDocument(final String objectID, final String tenantId,
			final ConverterAnswer.Stream contentStream) {
		// Overrides the null default, so error cases still produce a document, marked with the
		// error status.
		return getDocumentWithConversionStatus(objectID, tenantId, contentStream, "ERRORINDEX");
	}

	private Document getDocumentWithConversionStatus(final String objectID, final String tenantId,
			final ConverterAnswer.Stream contentStream, final String fileInfo) {
		// The object and tenant IDs are joined with no separator, e.g. "obj1", "t1", format "pdf"
		// and "report.v2.pdf" give "obj1t1:pdf:report.v2.pdf"; this ID is then turned into the
		// document URI.
		final String partID = objectID + tenantId + ":" + _fileformat + ":" + _filename;
		final Document doc = new Document(this._graphDesc.createURI(StructureGraph.DocumentType.FILE, partID, ""));
		doc.setStamp(StampHelper.generateDocumentStamp());
		doc.addMeta("tenant", tenantId);
		doc.addMeta("mxfileinfo", fileInfo);

		// The content is attached as a single part named after the shortened file name.
		final Part part = new Part(this._partfile, contentStream);
		part.setFileName(this._partfile);

		doc.addPart(part);
		PushAPITransformationHelpers.setType(doc, this._graphDesc.createNodeType(StructureGraph.DocumentType.FILE));
		return doc;
	}

	private final String _filename;
	private final String _partfile;
	private final String _fileformat;
}
