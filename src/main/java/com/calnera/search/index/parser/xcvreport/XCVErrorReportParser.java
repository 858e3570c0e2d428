/*
 * Turns report XML text into a Report object through one shared instance that is built when the
 * class loads. The constructor creates the JAXB context once. If that fails, isInit stays false
 * and every parse call returns null. Each parse call builds a new stream reader with external
 * entities turned off. It logs any failure and returns null rather than throwing. RepSum links
 * operation names to convert actions.
 */
package com.calnera.search.index.parser.xcvreport;

import com.lanvebex.derived_object.logger.FCSSide;
import com.lanvebex.derived_object.messaging.AnswerMessageWrapper;
import com.calnera.search.index.parser.xcvreport.autogen.Report;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

public final class XCVErrorReportParser {

	public static enum RepSum {
		DerOperNavrep(AnswerMessageWrapper.ConvertActions.NAVREP),
		DerOperOctree(AnswerMessageWrapper.ConvertActions.OCTREE),
		DerOperThumbnails(AnswerMessageWrapper.ConvertActions.TWODTHB),
		/**
		 * This constant has no convert action, so code that reads correspondingConvertAction must
		 * handle null.
		 */
		DerOperDimensions(null);

		public final AnswerMessageWrapper.ConvertActions correspondingConvertAction;

		private RepSum(AnswerMessageWrapper.ConvertActions correspondingConvertAction) {
			this.correspondingConvertAction = correspondingConvertAction;
		}
	}

	private JAXBContext jc;
	private boolean isInit;
	public static XCVErrorReportParser instance = new XCVErrorReportParser();

	private XCVErrorReportParser() {
		isInit = false;
		try {
			jc = JAXBContext.newInstance(Report.class);
			isInit = true;
		} catch (JAXBException e) {
			FCSSide.log.logger.error("Failed to create jaxb context : ", e);
		}
	}

	/**
	 * Returns null when the context was never created or the XML fails to parse.
	 */
	public Report parse(String xml) {
		if (!isInit)
			return null;
		Report report = null;
		try {
			// external entities are not resolved
			XMLInputFactory xif = XMLInputFactory.newFactory();
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			// A new unmarshaller is made on each call because JAXB unmarshallers are not
			// thread-safe, while the shared context is.
			report = (Report) jc.createUnmarshaller().unmarshal(xif.createXMLStreamReader(new StringReader(xml)));
		} catch (JAXBException | XMLStreamException e) {
			FCSSide.log.logger.error("Parsing of xml {} failed : ", xml, e);
		}
		return report;
	}

}
