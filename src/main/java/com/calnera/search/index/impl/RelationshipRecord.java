package com.calnera.search.index.impl;

import com.calnera.search.index.helper.StructureGraph;

import java.time.format.DateTimeFormatter;
import java.util.Map;

/**
 * This class is an implementation of a {@link Record} backing a Relationship
 * document.
 *
 */
public class RelationshipRecord extends Record {

	/**
	 * Private constructor using the <tt>objectId</tt> and the <tt>keyValues</tt>
	 * used to populate the backing Relationship document.
	 *
	 * @param objectId {@link String} representing the object id of the Relationship document
	 * @param keyValues {@link Map} containing the mapping field values used to populate the backing
	 * Relationship document.
	 */
	private RelationshipRecord(final String objectId, final Map<String, String> keyValues) {
		super(objectId, keyValues);
	}

	/*
	 * (non-Javadoc)
	 * @see com.calnera.search.index.impl.Record#getDocumentType()
	 */
	@Override
	public StructureGraph.DocumentType getDocumentType() {
		// The REL type routes this record to the relationship document.
		return StructureGraph.DocumentType.REL;
	}

	/**
	 * Nested class representing the builder for the class {@link RelationshipRecord}
	 *
	 */
	public final static class Builder extends Record.Builder<RelationshipRecord> {

		/**
		 * Constructor
		 */
		public Builder(final DateTimeFormatter mxNormalDateFormatter) {
			super(mxNormalDateFormatter);
		}

		/*
		 * (non-Javadoc)
		 * @see com.calnera.search.index.impl.Record.Builder#build(java.lang.String)
		 */
		@Override
		public RelationshipRecord build(final String objectId) {
			// Record wraps this map without copying it. Call recycle() before adding keys for
			// another record, or those keys would show up in this one.
			return new RelationshipRecord(objectId, keyValues);
		}
	}

}
