/*
 * Collects the value attributes of StringValue elements nested directly inside a ConvertAddresses
 * element, accepting the unprefixed, ns2, convert and bee prefixed forms. A stack tracks the
 * accepted open elements. startElement pushes a ConvertAddresses only when the stack is empty, and
 * a StringValue only when a ConvertAddresses is on top. endElement pops only when the closing name
 * matches the top, and getConvertUrls returns the collected list after parsing.
 */
package com.calnera.search.index.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XLConvertConfigDfltHandler extends DefaultHandler {
	
	private static final String TAG_CONVERT_ADDRESSES = "ConvertAddresses";
	private static final String TAG_CONVERT_CONVERT_ADDRESSES = "convert:ConvertAddresses";
	private static final String TAG_NS2_CONVERT_ADDRESSES = "ns2:ConvertAddresses";
	private static final String TAG_STRING_VALUE = "StringValue";
	private static final String TAG_BEE_STRING_VALUE = "bee:StringValue";
	private static final String TAG_NS2_STRING_VALUE = "ns2:StringValue";
	
	private static final String ATTR_VALUE = "value";
	
	/**
	 * Membership here is an exact, case-sensitive match, so names that differ only in case are
	 * skipped before the case-insensitive checks below are reached.
	 */
	private final ArrayList<String> VALID_TAGS = new ArrayList<String>(Arrays.asList(TAG_CONVERT_ADDRESSES, 
			TAG_NS2_CONVERT_ADDRESSES, TAG_CONVERT_CONVERT_ADDRESSES, TAG_STRING_VALUE, TAG_NS2_STRING_VALUE, TAG_BEE_STRING_VALUE));
	
	/**
	 * Holds only accepted elements, so wrapper or sibling elements outside the list never disturb
	 * the nesting check.
	 */
	private Stack<String> tagHierarchy = new Stack<String>();
	
	private ArrayList<String> convertUrls = new ArrayList<String>();

	@Override
	public void startElement(String uri, String localName,
			String qName, Attributes attributes) throws SAXException {
		
		String tagName = qName.trim();
		
		if (VALID_TAGS.contains(tagName)) {
			
			// Only the outermost ConvertAddresses opens the stack, and another one seen while the
			// stack is non-empty is ignored.
			if (tagHierarchy.isEmpty() && 
					(TAG_NS2_CONVERT_ADDRESSES.equalsIgnoreCase(tagName) || 
							TAG_CONVERT_ADDRESSES.equalsIgnoreCase(tagName) ||
							TAG_CONVERT_CONVERT_ADDRESSES.equalsIgnoreCase(tagName))) {
				
				tagHierarchy.add(tagName);
				
			} else if ((TAG_NS2_STRING_VALUE.equalsIgnoreCase(tagName) || 
						TAG_STRING_VALUE.equalsIgnoreCase(tagName) || 
						TAG_BEE_STRING_VALUE.equalsIgnoreCase(tagName)) &&
							(TAG_CONVERT_ADDRESSES.equalsIgnoreCase(tagHierarchy.peek()) || 
							TAG_NS2_CONVERT_ADDRESSES.equalsIgnoreCase(tagHierarchy.peek()) ||
							TAG_CONVERT_CONVERT_ADDRESSES.equalsIgnoreCase(tagHierarchy.peek()))) {
				
				tagHierarchy.add(tagName);
				// Each qualifying StringValue adds one entry in document order, duplicates are
				// kept, and an absent value attribute adds null.
				convertUrls.add(attributes.getValue(ATTR_VALUE));
			}
			
		}
		
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		
		String tagName = qName.trim();
		
		if (VALID_TAGS.contains(tagName)) {
			
			// Pops only when the closing tag equals the stack top. For example, closing
			// ns2:StringValue with ns2:StringValue on top pops it and leaves ConvertAddresses on
			// top, while a StringValue ignored on open is not on top and leaves the stack
			// unchanged.
			if ((TAG_NS2_STRING_VALUE.equalsIgnoreCase(tagName) && TAG_NS2_STRING_VALUE.equalsIgnoreCase(tagHierarchy.peek())) ||
					(TAG_STRING_VALUE.equalsIgnoreCase(tagName) && TAG_STRING_VALUE.equalsIgnoreCase(tagHierarchy.peek()) || 
					(TAG_BEE_STRING_VALUE.equalsIgnoreCase(tagName) && TAG_BEE_STRING_VALUE.equalsIgnoreCase(tagHierarchy.peek()) ||
					(TAG_NS2_CONVERT_ADDRESSES.equalsIgnoreCase(tagName)  && TAG_NS2_CONVERT_ADDRESSES.equalsIgnoreCase(tagHierarchy.peek()) ||
					(TAG_CONVERT_ADDRESSES.equalsIgnoreCase(tagName)  && TAG_CONVERT_ADDRESSES.equalsIgnoreCase(tagHierarchy.peek()) ||
					(TAG_CONVERT_CONVERT_ADDRESSES.equalsIgnoreCase(tagName) && TAG_CONVERT_CONVERT_ADDRESSES.equalsIgnoreCase(tagHierarchy.peek())))
					)))) {
				
				tagHierarchy.pop();
				
			}
			
		}
		 
	}
	
	
	/**
	 * Returns the handler's own list, which is never cleared, so a second parse with the same
	 * handler appends to it.
	 */
	public ArrayList<String> getConvertUrls(){
		return convertUrls;
	}

}
