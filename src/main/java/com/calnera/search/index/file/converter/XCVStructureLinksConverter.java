/*
 * Sends a CATIA file to the remote converter and indexes the result as an xcvconvert document
 * linked to the business object with the same physical id. The raw zip is kept as a single XCVZIP
 * stream, either streamed or buffered depending on streamResults. When the zip is read through
 * handleZipInputStream, onXCVOut extracts link information from metadata.xml into a
 * DriveOutputInfo stream.
 */
package com.calnera.search.index.file.converter;

import com.lanvebex.derived_object.FCSParams;
import com.lanvebex.derived_object.logger.FCSSide;
import com.lanvebex.derived_object.messaging.AnswerMessageWrapper;
import com.exalead.cloudview.consolidationapi.PushAPITransformationHelpers;
import com.exalead.converter.http.HTTPRemoteConverter;
import com.exalead.papi.helper.Document;
import com.exalead.papi.helper.Part;
import com.calnera.search.index.file.StaticConvertAccessor;
import com.calnera.search.index.file.converter.drivefileintelligence.DriveOutputInfo;
import com.calnera.search.index.file.converter.drivefileintelligence.xml.Node;
import com.calnera.search.index.file.converter.drivefileintelligence.xml.Rel;
import com.calnera.search.index.helper.StampHelper;
import com.calnera.search.index.helper.StructureGraph;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

public class XCVStructureLinksConverter extends XCVAbstractConverter {

	public XCVStructureLinksConverter(String fullPath, boolean isAssembly, FCSParams.GlobalConfigForFCSSide globalConf)
			throws Exception {
		super(fullPath, isAssembly, globalConf);
	}

	@Override
	public ConverterAnswer getResult(ConverterAnswer.InStream stream) throws IOException {
		// Streaming wraps the converter's output without reading it; otherwise the whole result is
		// loaded into memory as a byte array.
		if (streamResults) {
			HTTPRemoteConverter.ContentStream xcvZip = StaticConvertAccessor.getConverter().processToStream(stream,
					new Object[] { "mime", "application/catia", "mode", "binary", "url", correctedFullPath });
			return new ConverterAnswer(new ConverterAnswer.StreamedContentStream(xcvZip, ConverterAnswer.Format.XCVZIP));
		} else {
			byte[] ba = StaticConvertAccessor.getConverter().processToBuffer(stream.getStream(),
					new Object[] { "mime", "application/catia", "mode", "binary", "url", correctedFullPath });
			return new ConverterAnswer(new ConverterAnswer.ByteArrayContentStream(ba, ConverterAnswer.Format.XCVZIP));
		}
	}

	@Override
	public Document createSuccessDocument(String physicalId, String tenant, ConverterAnswer.Stream stream) {
		// The document URI and the arc target use the same physical id and tenant and differ only
		// in document type, which ties this conversion to its business object.
		Document doc = new Document(
				_graphDesc.createURI(StructureGraph.DocumentType.XCV, physicalId, tenant));
		doc.setStamp(StampHelper.generateDocumentStamp());
		doc.addMeta("typecode", "4");
		doc.addMeta("tenant", tenant);
		final Part part = new Part("xcvconvert", stream);
		logger.info("Part created for physical id '{}' on tenant '{}','{}' bytes", physicalId, tenant,
				stream.getStreamLength());
		doc.addPart(part);
		PushAPITransformationHelpers.setManaged(doc);
		PushAPITransformationHelpers.setType(doc, "xcvconvertfile");
		PushAPITransformationHelpers.addArcFrom(doc, "xcvconvert",
				_graphDesc.createURI(StructureGraph.DocumentType.BO, physicalId, tenant));
		return doc;
	}

	@Override
	public int getNumberOfStreams() {
		return 0;
	}

	@Override
	public void onXCVOut(XCV_OUT_FORMAT format, byte[] content, ConverterAnswer answer, String phyid) {
		switch (format) {
		case METADATA:
			try {
				JAXBContext jc = JAXBContext.newInstance(Node.class);
				String nodeContent = new String(content);
				Unmarshaller u = jc.createUnmarshaller();
				// external entities are not resolved when reading the metadata
				XMLInputFactory xif = XMLInputFactory.newFactory();
				xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
				Node node = (Node) u.unmarshal(xif.createXMLStreamReader(new StringReader(nodeContent)));
				HashSet<String> filenames = new HashSet<>();
				HashSet<String> physicalIds = new HashSet<>();
				for (Rel r : node.getNrel()) {
					// Relations that point back at the node's own source location are skipped, so
					// only links to other files are collected; the sets drop duplicate names and
					// ids.
					if (r.getSourcePointed().equals(node.getSourceLocation())) {
						continue;
					}
					filenames.add(r.getOriginalPointed());
					physicalIds.add(r.getFsId());
				}

				// Filenames and physical ids are gathered in separate sets, so the pairing of each
				// name with its id is not kept.
				answer.streams.add(new ConverterAnswer.ObjectBidonStream(
						new DriveOutputInfo(node.getOriginalLocation(), filenames, physicalIds),
						ConverterAnswer.Format.XCADINFO));
			} catch (JAXBException | XMLStreamException e) {
				// On a parse failure no stream is added, and the XCAD action is marked not
				// processed instead.
				FCSSide.log.logger.error("Parsing of xml {} failed : ", new String(content), e);
				answer.actionStatus.put(AnswerMessageWrapper.ConvertActions.XCAD,
						AnswerMessageWrapper.ThumbnailRepStatus.E_XCV_NOT_PROCESSED);
			}
		break;
		}
	}
}
