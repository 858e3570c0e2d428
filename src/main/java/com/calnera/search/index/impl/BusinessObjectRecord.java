/*
 * Plain record for a business object, tagged with the BO document type. Its builder takes a
 * date-time formatter, hands it to the shared record builder, and builds the record from the pairs
 * that builder collected.
 */
package com.calnera.search.index.impl;

import com.calnera.search.index.helper.StructureGraph;

import java.time.format.DateTimeFormatter;
import java.util.Map;

public class BusinessObjectRecord extends Record {
	private BusinessObjectRecord(final String id, final Map<String, String> keyValue) {
		super(id, keyValue);
	}

	@Override
	public StructureGraph.DocumentType getDocumentType() {
		return StructureGraph.DocumentType.BO;
	}

	public static final class Builder extends Record.Builder<BusinessObjectRecord> {
		public Builder(final DateTimeFormatter dateTimeFormatter) {
			super(dateTimeFormatter);
		}

		@Override
		public BusinessObjectRecord build(final String id) {
			return new BusinessObjectRecord(id, keyValues);
		}
	}
}
