package com.calnera.search.index.impl;

import com.calnera.search.index.helper.StructureGraph;

import java.util.Map;

/**
 * This class is an implementation of a {@link ContentRecord} backing a relationship
 * document
 * 
 */
public class RelationshipContentRecord extends ContentRecord {

	/**
	 * Private constructor using the <tt>objectId</tt> and the <tt>keyValues</tt> used
	 * to populate the backing Content document.
	 * 
	 * @param objectId {@link String} representing the object id of the Content document
	 * @param keyValues {@link Map} containing the mapping field values used to populate the backing
	 * Content document.
	 */
	private RelationshipContentRecord(final String objectId, final Map<String, String> keyValues) {
		super(objectId, keyValues);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.calnera.search.index.impl.Record#getDocumentType()
	 */
	@Override
	public StructureGraph.DocumentType getDocumentType() {
		// Marks this record as relationship content (RELCID), as distinct from plain relationship
		// documents (REL).
		return StructureGraph.DocumentType.RELCID;
	}

	/**
	 * Nested class representing the builder for the class {@link RelationshipContentRecord}
	 * 
	 */
	public final static class Builder extends ContentBuilder<RelationshipContentRecord> {

		/**
		 * Constructor
		 */
		public Builder() {
		}

		/* (non-Javadoc)
		 * @see com.calnera.search.index.impl.Record.Builder#build(java.lang.String)
		 */
		@Override
		public RelationshipContentRecord build(String id) {
			// The constructor is private, so records of this type can only be created through this
			// builder.
			return new RelationshipContentRecord(id, keyValues);
		}
	}
	
}
