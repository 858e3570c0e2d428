/*
 * Reads two JSON payload shapes with the streaming jakarta.json parser. SimpleLineageAnswerParser
 * turns a top-level array into a list of lineage strings. parse walks an object whose
 * vocabularyInfo key holds an array of vocabulary objects and collects each non-empty top-level
 * name into one shared list. All helpers advance the same parser, so each must be called right
 * after the event it expects has been consumed. Structure that does not match raises
 * ParsingWSException.
 */
package com.calnera.search.index.impl;

import jakarta.json.Json;
import jakarta.json.stream.JsonParser;
import jakarta.json.stream.JsonParser.Event;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class VocabulariesAndLineageAnswerParser {
	public static final String VOCAB_INFO_MAIN_ARRAY_KEY = "vocabularyInfo";
	
	private static final String NAME_KEY 								= "name";
	private static final String NAMESPACE_KEY 							= "namespace";
	private static final String NLSNAME_KEY 							= "nlsName";
	private static final String PREQ_ARRAY_KEY 							= "prereq";
	
	public static class SimpleLineageAnswerParser {
		
		/**
		 * @param payload
		 * @return list of string representing lineage of all predicate 
		 * @throws ParsingWSException
		 */
		public static final List<String> getLineageListFromJSONPayload(final String payload) throws ParsingWSException {
			// A null or empty payload returns this empty list without creating a parser.
			List<String> list = new ArrayList<String>();
			if(payload == null || payload.isEmpty())
				return list;
			
		  	JsonParser parser = null;
		  	try{  		
		  		parser = Json.createParser(new StringReader(payload));
				Event current_event = null;
				
				/*1st level : Parse array */
				if(!parser.hasNext())
					throw new ParsingWSException("No event at beginning");
				current_event = parser.next();
				// The first event must open an array; an object or scalar at the top throws.
				if(current_event != Event.START_ARRAY)
					throw new ParsingWSException("Expected only one jsonArray from Lineage WS answer!");
				
				/*2nd level : Parse lineages keyString inside array*/
				while(parser.hasNext() && current_event != Event.END_ARRAY) {
					current_event = parser.next();
					if (current_event == Event.VALUE_STRING) {
						final String lineage = parser.getString();
						if (lineage != null) {
							list.add(lineage);
						}
					}
				}				
		  	} finally {
		  		if(parser != null)
		  			parser.close();
		  	}  	
			return list;
		}
	}	
	/**
	 * Returns the vocabulary names found under vocabularyInfo; if the payload does not start with
	 * an object, the event is logged and ParsingWSException is thrown.
	 */
	public static final List<String> parse(final String payload, final Logger LOGGER) throws ParsingWSException{
		List<String> urls = new ArrayList<String>();
		
	  	JsonParser parser = null;
	  	try{

	  		parser = Json.createParser(new StringReader(payload));
			Event current_event = null;
			
			/*1st level : Parse global object */
			if (parser.hasNext() && (current_event = parser.next()) == Event.START_OBJECT) {
				String keyName				= null;
				// Set once the mandatory key is met; if it is still false after the key loop,
				// ParsingWSException is thrown.
				boolean seenVocabInfoKey 	= false;
				while (parser.hasNext() && (current_event = parser.next()) == Event.KEY_NAME){
					keyName = parser.getString();
					if(keyName == null) continue;
					switch (keyName) {
					case VOCAB_INFO_MAIN_ARRAY_KEY:
						seenVocabInfoKey = true;	
						parseMainArrayOfVocabularies(parser, urls, LOGGER);
						break;
					default:
						break;
					}
				}
				
				/* Check if the mandatory key was seen */
				if(!seenVocabInfoKey)
					throw new ParsingWSException("Failed to retrieve main key : " + VOCAB_INFO_MAIN_ARRAY_KEY);				
				
			} else {
				LOGGER.error("Failed to parse json answer, no main object start, event is : {}", current_event);
				throw new ParsingWSException("Vocabulary parsing failed : no main object start");
			}
	  	} finally {
	  		if(parser != null)
	  			parser.close();
	  	}
		
		return urls;
	}
	/**
	 * Expects the KEY_NAME event just read, advances to its value and yields the string only when
	 * that value event is VALUE_STRING.
	 */
	private static String parseString(final JsonParser parser, final Event current_event, final Logger LOGGER) throws ParsingWSException{
		
		if(current_event != Event.KEY_NAME)
			throw new ParsingWSException("Expected KEY_NAME, got : " + current_event);
		Event current_event_value 	= parser.next();
		String value = null;
		String tmpValue = parser.getString();
		if(current_event_value== Event.VALUE_STRING)
			value = tmpValue;

		return value;
	}
	/**
	 * Called after the entry's START_OBJECT was consumed, so depth 0 is the entry's own level. For
	 * {"name":"a","prereq":[{"name":"b"}]}, a is added, the array and inner object lift depth to 2
	 * so b is ignored, and the entry's END_OBJECT drops depth to -1, ending the loop.
	 */
	public static void parseVocabularyObjectEntry(final JsonParser parser, final List<String> urls, final Logger LOGGER) throws ParsingWSException {
		if(!parser.hasNext())
			throw new ParsingWSException("No more event at beginning of entry");
	
		Event current_event = null;
		String name			= null;
		int depth			= 0;
		
		while (parser.hasNext()) {
			current_event = parser.next();
			switch(current_event) {
				case START_OBJECT:
				case START_ARRAY:
					depth++;
					break;
				case END_OBJECT:
				case END_ARRAY:
					depth--;
					break;
				case KEY_NAME:
					if(depth > 0) break;
					final String keyName = parser.getString();
					if(keyName == null) continue;
					switch (keyName) {
						case NAME_KEY:
							name = parseString(parser, current_event, LOGGER);
							if(name != null && !name.isEmpty()) 
								urls.add(name);
							break;
						case NAMESPACE_KEY:
							parseString(parser, current_event, LOGGER);
							break;
						case NLSNAME_KEY:
							parseString(parser, current_event, LOGGER);
							break;
						default:
							break;
					} break;
				default:
					break;
			} 															
			if(depth < 0) break;
		}
		
		// Leaving the loop on any event other than the entry's closing END_OBJECT, such as when
		// events run out, means the object was cut short.
		if(current_event != Event.END_OBJECT) { 
			throw new ParsingWSException("Malformed vocabulary entry");
		} 
	}
	
	/**
	 * Expects the next event to open the array; each START_OBJECT element is consumed through its
	 * END_OBJECT by parseVocabularyObjectEntry, and other elements are skipped.
	 */
	public static void parseMainArrayOfVocabularies(final JsonParser parser, final List<String> urls, final Logger LOGGER) throws ParsingWSException {
		if(!parser.hasNext())
			throw new ParsingWSException("No event left at start of " + VOCAB_INFO_MAIN_ARRAY_KEY);
		Event current_event = parser.next();
		if(current_event != Event.START_ARRAY)
			throw new ParsingWSException("Not an array at start of keyvalue : " + VOCAB_INFO_MAIN_ARRAY_KEY);	
		
		/*Stream events from a single array*/
		while (parser.hasNext() && current_event != Event.END_ARRAY){
			current_event = parser.next(); 
			if(current_event == Event.START_OBJECT) {
				parseVocabularyObjectEntry(parser, urls, LOGGER);
			}
		}
	}
	
	/**
	 * Checked exception for payloads whose structure does not match what these parsers expect.
	 */
	public static class ParsingWSException extends Exception {
		/** For serialization */
		private static final long serialVersionUID = 1L;
		public ParsingWSException(String str){
			super(str);
		}
	}
}
