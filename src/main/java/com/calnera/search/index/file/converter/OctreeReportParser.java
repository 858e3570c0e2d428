/*
 * Reads an XML conversion report from a byte array into an OctreeReport holding sizes, a triangle
 * count, flags and error causes. The constructor prepares one DocumentBuilderFactory with external
 * entities, external DTD loading, XInclude and entity expansion turned off. parseReport builds a
 * fresh DocumentBuilder from that factory on each call, parses the bytes, and walks only the root
 * element's direct child elements, choosing what to do by tag name. Children are applied in
 * document order, so a later element can overwrite what an earlier one set. Any failure, malformed
 * XML included, yields null rather than an exception.
 */
package com.calnera.search.index.file.converter;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class OctreeReportParser {

	/**
	 * Stays null if the factory cannot be created, and then parseReport returns null on every
	 * call.
	 */
	private DocumentBuilderFactory dBuilderFacto = null;
	
	public OctreeReportParser() {
		try {
			dBuilderFacto = DocumentBuilderFactory.newInstance();
			// keep the parser from resolving external entities
			try {
				// The features are set in order inside one try, so if the parser rejects one, the
				// ones after it stay unset. The XInclude and entity-expansion settings below are
				// applied either way.
				dBuilderFacto.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
				dBuilderFacto.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dBuilderFacto.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dBuilderFacto.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (ParserConfigurationException e2) {
			}
			dBuilderFacto.setXIncludeAware(false);
			dBuilderFacto.setExpandEntityReferences(false);
		} catch (FactoryConfigurationError e1) {
		}
	}
	
	public static class OctreeReport {
		
		/**
		 * Error causes in document order. The add methods drop null causes, but a missing cause
		 * attribute arrives as an empty string and is kept.
		 */
		private List<String> convertRepErrors = new ArrayList<>();
		private List<String> catReadCgrErrors = new ArrayList<>();
		
		/**
		 * -1 marks a size or count that was never set or did not parse.
		 */
		private int cgrSize = -1;
		private int octreeSize = -1;
		private boolean hasTriangles = false;
		private boolean failedToOpenCGR = false;
		private boolean outOfScaleBBOX = false;
		private int numberOfTriangles = -1;
		private String phyid = "unset";
		
		
		public int getCgrSize() {
			return cgrSize;
		}
		
		public int getOctreeSize() {
			return octreeSize;
		}
		
		public boolean hasTriangles() {
			return hasTriangles;
		}
		
		public String getPhyid() {
			return phyid;
		}
		
		public int getNumberOfTriangles() {
			return numberOfTriangles;
		}
		
		/**
		 * Returns -1 for null or for anything Integer.parseInt rejects: "42" gives 42, while "",
		 * "12a" or "3000000000" (beyond int range) give -1.
		 */
		private int utilParseInt(String str) {
			int res = -1;
			if(str == null) {
				return res;
			} else {
				try {
					res = Integer.parseInt(str);
				} catch(Exception e) {
					res = -1;
				}
			}
			return res;
		}
		
		public void setCGROpeningFailed() {
			this.failedToOpenCGR = true;
		}
		
		public boolean failedToOpenCGR() {
			return this.failedToOpenCGR;
		}
		
		public void setOutOfScaleError() {
			this.outOfScaleBBOX =  true;
		}
		
		public boolean hasOutOfScaleError() {
			return this.outOfScaleBBOX;
		}
		
		public void setPhyid(String phyid) {
			this.phyid = phyid;
		}
		
		public void setCgrSize(String cgrSize) {
			this.cgrSize = utilParseInt(cgrSize);
		}
		
		public void setOctreeSize(String octreeSize) {
			this.octreeSize = utilParseInt(octreeSize);
		}
		
		public void setNumberOfTriangles(String str) {
			this.numberOfTriangles = utilParseInt(str);
		}
		
		public void setHasTriangles(boolean hasTriangles) {
			this.hasTriangles = hasTriangles;
		}
		
		public void addConvertRepError(String error) {
			if(error != null) {
				this.convertRepErrors.add(error);
			}
		}
		
		public void addCATReadCgrError(String error) {
			if(error != null) {
				this.catReadCgrErrors.add(error);
			}
		}
		
		/**
		 * True once either error list has an entry; the failedToOpenCGR and out-of-scale flags are
		 * not consulted.
		 */
		public boolean hasErrors() {
			return !this.convertRepErrors.isEmpty() || !this.catReadCgrErrors.isEmpty();
		}
		
		@Override
		public String toString() {
			StringBuilder s = null;
			boolean hasConvErrors = !this.convertRepErrors.isEmpty();
			boolean hasCatErrors = !this.catReadCgrErrors.isEmpty();
			if(hasConvErrors || hasCatErrors) {
				// Only the initial capacity differs; the builder still grows if the error lists
				// are long.
				s = new StringBuilder(256);
			} else {
				s = new StringBuilder(128);
			}

			s.append("phyid : ").append(String.valueOf(phyid))
			.append(" | cgrSize : ").append(cgrSize)
			.append(" | hasTriangles : ").append(hasTriangles)
			.append(" | numberOfTriangles : ").append(numberOfTriangles)
			.append(" | octreeSize : ").append(octreeSize); 
			
			if(hasConvErrors) {
				s.append(" | CONVERT_ERRORS : ").append(this.convertRepErrors.toString());
			}
			if(hasCatErrors) {
				s.append(" | CATReadCgrErrors : ").append(this.catReadCgrErrors.toString());
			}
			return s.toString();
		}
		
	}
	
	public OctreeReport parseReport(byte[] xmlFileContent, Logger errorLogger) {
		if(this.dBuilderFacto == null) {
			return null;
		}
		try {
	        DocumentBuilder dBuilder = this.dBuilderFacto.newDocumentBuilder();
	        // Errors and fatal errors are rethrown so parse aborts and the catch below returns
	        // null; warnings are ignored.
	        dBuilder.setErrorHandler(new ErrorHandler() {
				
				@Override
				public void warning(SAXParseException exception) throws SAXException {
					
				}
				
				@Override
				public void fatalError(SAXParseException exception) throws SAXException {
					throw exception;
				}
				
				@Override
				public void error(SAXParseException exception) throws SAXException {
					throw exception;
				}
			});
	        
	        Document doc = null;
            // A null array makes the stream constructor throw, which also ends in the catch and a
            // null result.
            try (ByteArrayInputStream bais = new ByteArrayInputStream(xmlFileContent)) {
                doc = dBuilder.parse(bais);
            }
            NodeList childNodes = doc.getDocumentElement().getChildNodes();
            
            OctreeReport report = new OctreeReport();
            
            Element elem = null;
            String nodeName = null;
            for(int i = 0 ; i < childNodes.getLength() ; ++i) {
            	
            	// Text, whitespace and comment nodes between elements are skipped, and nested
            	// elements are never visited.
            	if(!(childNodes.item(i) instanceof Element)) {
            		continue;
            	}
            	
            	elem = (Element)childNodes.item(i);
            	if(elem == null) continue;
            	nodeName = elem.getNodeName();
            	
            	if(nodeName == null || nodeName.isEmpty()) {
            		continue;
            	}
            	
            	switch(nodeName) {
             	case "INFO_ConvertRep" :
            		// DOM getAttribute returns an empty string for a missing attribute, so a
            		// missing count parses to -1 and leaves hasTriangles as it was, while a count
            		// of 5 sets it true.
            		report.setNumberOfTriangles(elem.getAttribute("NUMBER_OF_TRIANGLES"));
            		if(report.getNumberOfTriangles() > 0) {
            			report.setHasTriangles(true);
            		}
            		report.setOctreeSize(elem.getAttribute("OCTREE_DATA_SIZE"));
            		break;
            	case "INFO_CATReadCGR" :
            		report.setCgrSize(elem.getAttribute("CGR_INPUT_SIZE"));
            		break;
            	case "SUCCESS_CATReadCGR" :
            		break;
            	case "ERROR_CATReadCGR" :
            		String error_readcgr = elem.getAttribute("cause");
            		if(errorLogger != null) {
            			errorLogger.info("error_readcgr : {}", "" + error_readcgr);
            		}
            		report.setCGROpeningFailed();
            		report.addCATReadCgrError(error_readcgr);
            		break;
            	case "SUCCESS_ConvertRep" :
            		break;
            	case "ERROR_ConvertRep" :
            		String cause = elem.getAttribute("cause");
            		report.addConvertRepError(cause);
            		if(cause != null) {
            			// Only these two causes set flags; any other cause is only recorded in the
            			// list. Because elements are applied in order, a later INFO_ConvertRep
            			// with a positive count sets hasTriangles back to true.
            			if("ERROR_NO_TRIANGLES_EXTRACTED".equals(cause)) {
            				report.setHasTriangles(false);
            			} else if("ERROR_IS_OUT_OF_SCALE".equals(cause)) {
            				report.setOutOfScaleError();
            			}
            		}
            		break;
            	case "WARNING_ConvertRep" :
            		break;
            	default :
            		
            	}
            	
            }
            
            return report;
            
		} catch (Throwable e) {
			
			// Every failure ends here, Errors included since Throwable is caught, and the method
			// returns null; nothing is logged when errorLogger is null.
			if(errorLogger != null) {
				errorLogger.error("[OctreeReport] OCTREEXMLPARSING ERROR", e);
			}
		}
		return null;
	}
	
}
