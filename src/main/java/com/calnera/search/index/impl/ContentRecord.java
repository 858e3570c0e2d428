/*
 * Base for content records and their builders: a builder gathers trimmed pairs into a map, a
 * subclass's build hands that map to a new record, and recycle starts a fresh map.
 */
package com.calnera.search.index.impl;

import java.util.HashMap;
import java.util.Map;

public abstract class ContentRecord extends Record {
	protected ContentRecord(final String id, final Map<String, String> keyValue) {
		super(id, keyValue);
	}

	public abstract static class ContentBuilder<T extends ContentRecord> {
		protected Map<String, String> keyValues;

		public ContentBuilder() {
			keyValues = new HashMap<>();
		}

		public ContentBuilder<T> withKeyValue(final String key, final String value) {
			// Null keys or values, and those empty after trimming, are dropped silently; a
			// repeated key keeps its last value.
			if ((key == null) || (value == null)) {
				return this;
			}

			final String k = key.trim();
			if (!k.isEmpty()) {
				final String v = value.trim();
				if (!v.isEmpty()) {
					keyValues.put(k, v);
				}
			}

			return this;
		}

		public ContentBuilder<T> recycle() {
			keyValues = new HashMap<>();
			return this;
		}

		public abstract T build(final String id);
	}
}
