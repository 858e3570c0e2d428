/*
 * Captures the currentVersion attribute of a master:ApplyConfigurationResponse element during a
 * SAX parse, and getCurrentVersion returns it afterwards, or "-1" if no such element was seen.
 */
package com.calnera.search.index.parser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XLApplyConfigDfltHandler extends DefaultHandler {
	
	private static final String TAG_MASTER_RESPONSE_ROOT = "master:ApplyConfigurationResponse";
	
	private static final String ATTR_CurrrentVersion = "currentVersion";
	
	private String currentVersion = "-1";
	
	@Override
	public void startElement(String uri, String localName,
			String qName, Attributes attributes) throws SAXException {
		
		if (TAG_MASTER_RESPONSE_ROOT.equalsIgnoreCase(qName.trim())){
			// qName is trimmed and compared ignoring case, a later matching element overwrites an
			// earlier value, and an absent attribute yields null.
			currentVersion = attributes.getValue(ATTR_CurrrentVersion);
		}
		
	}
	
	public String getCurrentVersion(){
		return currentVersion;
	}

}
