/*
 * Content record for a business object, tagged with the BOCID document type and created only
 * through its nested builder from the key-value pairs collected so far.
 */
package com.calnera.search.index.impl;

import com.calnera.search.index.helper.StructureGraph;

import java.util.Map;

public class BusinessObjectContentRecord extends ContentRecord {
	/**
	 * Private, so instances come only from Builder.build.
	 */
	private BusinessObjectContentRecord(final String id, final Map<String, String> keyValue) {
		super(id, keyValue);
	}

	@Override
	public StructureGraph.DocumentType getDocumentType() {
		return StructureGraph.DocumentType.BOCID;
	}

	public static final class Builder extends ContentBuilder<BusinessObjectContentRecord> {
		@Override
		public BusinessObjectContentRecord build(final String id) {
			return new BusinessObjectContentRecord(id, keyValues);
		}
	}
}
