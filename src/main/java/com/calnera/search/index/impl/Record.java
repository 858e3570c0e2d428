package com.calnera.search.index.impl;

import com.lanvebex.search.index.processor.clazz.RuleProcessorUtil;
import com.calnera.jdl.bosSelectArraySt;
import com.calnera.search.index.helper.StructureGraph;

import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.util.StringList;

/**
 * This abstract class stores information related to a document to index
 */
public abstract class Record {
	private static final String KEY_VALUE_SUFFIX = ".value";

	/**
	 * {@link String} representing the object id of the record
	 */
	protected final String objectId;

	/**
	 * {@link Map} stores the (key/value) pair representing the data to index for a document
	 * 
	 */
	protected final Map<String, String> keyValues;

	/**
	 * Constructor
	 * @param objectId {@link String} representing the object id of the record
	 * @param keyValues {@link Map} the mapping of the field names to index for the document representing the record
	 */
	protected Record(final String objectId, final Map<String, String> keyValues) {
		this.objectId = objectId;
		this.keyValues = Collections.unmodifiableMap(keyValues);
	}

	/**
	 * Getter method for the objectId class attribute
	 * @return
	 */
	public String getObjectId() {
		return this.objectId;
	}

	/**
	 * Getter method for the entries of the keyValues
	 * @return
	 */
	public Set<Map.Entry<String, String>> getEntries() {
		return keyValues.entrySet();
	}

	/**
	 * Getter method returning {@link String} representing the underlying data stored at the locator <tt>key</tt> 
	 * @param key {@link String} representing the key to retrieve associated data
	 * @return {@link String} representing the data associated to the key <tt>key</tt>.
	 * If no data is stored at the key <tt>key</tt>, it returns "" 
	 */
	public String getSelectData(final String key) {
		final String value = this.keyValues.get(stripValueSuffixFromKey(key));
		return value == null ? "" : value;
	}

	/**
	 * Getter method returning {@link StringList} representing the underlying data stored at the locator <tt>key</tt>
	 * @param key {@link String} representing the key to retrieve associated data
	 * @return {@link StringList} representing the data associated to the key <tt>key</tt>. 
	 * If no data is stored at the key <tt>key</tt>, it returns <tt>null</tt>
	 */
	public StringList getSelectDataList(final String key) {
		final String value = this.keyValues.get(stripValueSuffixFromKey(key));
		if (value == null) {
			return null;
		}

		final StringList sl = new StringList();
		int start = 0;
		int pos;
		while ((pos = value.indexOf("\u0007", start)) >= 0) {
			sl.addElement(value.substring(start, pos));
			start = pos + 1;
		}
		sl.addElement(start > 0 ? value.substring(start) : value);

		return sl;
	}

	/**
	 * Getter method returning the proper {@link StructureGraph.DocumentType} representing the type of the document represented by 
	 * this record 
	 * @return
	 */
	public abstract StructureGraph.DocumentType getDocumentType();

	/**
	 * Utility method removing the ".value" suffix from a key
	 * @param key {@link String} representing the key to clean up from the ".value" suffix
	 * @return {@link String} representing the key <tt>key</tt> stripped from ".value" suffix
	 */
	protected static final String stripValueSuffixFromKey(final String key) {
		// if ends with ".value", return the prefix
		return key.endsWith(KEY_VALUE_SUFFIX) ? key.substring(0, key.length() - KEY_VALUE_SUFFIX.length()) : key;
	}

	/**
	 * Abstract nested class representing a builder for {@link Record} class
	 * 
	 */
	public static abstract class Builder<T extends Record> {
		/**
		 * The {@link DateTimeFormatter} used to parse and convert date attributes,
		 * as a String, from mx_normal format to DATE_TIME_FORMAT_CV format.
		 */
		protected final DateTimeFormatter mxNormalDateFormatter;

		/**
		 * The mapping of the field names used to index the document with their associated values
		 */
		protected Map<String, String> keyValues;

		/**
		 * Constructor
		 */
		public Builder(final DateTimeFormatter mxNormalDateFormatter) {
			this.mxNormalDateFormatter = mxNormalDateFormatter;
			this.keyValues = new HashMap<>();
		}

		/**
		 * Builder method adding the field values for the backing {@link Map} used to index the document.
		 * The method handles the conversion of date values into DATE_TIME_FORMAT_CV format.
		 *
		 * @param results {@link bosSelectArraySt} containing the Selects data
		 * @param strings array of Java Strings required to retrieve proper data out of the previous parameter
		 * @return this builder
		 */
		public Builder<T> withKeyValues(bosSelectArraySt results, String[] strings) {
			for (int index = 0; index < results.array.length; index++) {
				final String key = strings[results.array[index].nameIndex];
				String value = strings[results.array[index].valueIndex];
				if (results.array[index].timeValue > 0 || "MODIFIED".equalsIgnoreCase(key)
						|| "ORIGINATED".equalsIgnoreCase(key)) {
					final String[] values = Builder.splitMultiValuedData(value);
					boolean first = true;
					final StringBuilder sb = new StringBuilder();
					for (final String v : values) {
						final String isoDate = IndexingUtils.convertDate(RuleProcessorUtil.DATE_TIME_FORMATTER_CV,
								mxNormalDateFormatter, v, key, false);
						if (!first) {
							sb.append("\u0007");
						}
						first = false;
						sb.append(isoDate);
					}
					value = sb.toString();
				}

				withKeyValue(key, value);
			}

			return this;
		}

		/**
		 * Recycling method putting the instance in a mutable state to allow it to be reused in
		 * case of object pool.
		 * @return this instance
		 */
		public Builder<T> recycle() {
			this.keyValues = new HashMap<>();
			return this;
		}

		/**
		 * Method to implement to build the desired instance of type <T>
		 * @param id {@link String} representing the object id to use to build the desired {@link Record} object (type <T>)
		 * @return the object of type <T>
		 */
		public abstract T build(String id);

		/**
		 * Builder method adding the <tt>field</tt> name used to index the document and its associated
		 * value <tt>value</tt>.
		 * Note: If the key or the value is null or blank, the method ignores the (key/pair) 
		 * @param key {@link String} representing the field name used to index the document
		 * @param value {@link String} representing the value associated with the field name 
		 * @return this builder
		 */
		private Builder<T> withKeyValue(final String key, final String value) {
			if (key == null || value == null) {
				return this;
			}
			String k = key.trim();
			if (k.isEmpty()) {
				return this;
			}
			String v = value.trim();
			if (v.isEmpty()) {
				return this;
			}

			if (k.endsWith(KEY_VALUE_SUFFIX)) {
				k = k.substring(0, k.length() - KEY_VALUE_SUFFIX.length());
			}

			this.keyValues.put(k, v);

			return this;
		}

		/**
		 * Utility method to split a multi-valued String into a multi-valued Java {@link String} array
		 * @param data {@link String} representing the String containing the multi-valued data
		 * @return A multi-valued Java String {@link String} array containing all the data contained into the
		 * {@link String} passed as parameter
		 */
		private static String[] splitMultiValuedData(final String data) {
			final List<String> values = new LinkedList<>();
			if (data != null && !data.isEmpty()) {
				final String[] splittedString = data.split("\u0007");
				if (splittedString != null) {
					for (final String value : splittedString) {
						values.add(value);
					}
				}
			}
			return values.toArray(new String[values.size()]);
		}
	}
}
